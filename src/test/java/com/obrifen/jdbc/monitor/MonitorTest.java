/*
 * Checks that the monitor tracks open connections and statements only while they are in use, and
 * keeps SQL reports only for statements that were slower than Monitor.longQueryTime or that
 * failed. setUp resets the static Monitor state before each test so reports from one test cannot
 * leak into the next. Some tests drive a real handler built from the "monitored" configuration.
 * Others feed Monitor directly with stub StatementProxy objects. The last test starts an embedded
 * Jetty server and reads the same reports back as JSON over HTTP.
 */
package com.obrifen.jdbc.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obrifen.jdbc.DBFactory;
import com.obrifen.jdbc.JdbcHandler;
import com.obrifen.jdbc.proxy.StatementProxy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ajax.JSON;
import org.junit.Before;
import org.junit.Test;

public class MonitorTest {

    /** Called by the H2 alias SLEEP_MS. */
    public static int sleep(int millis) throws InterruptedException {
        Thread.sleep(millis);
        return millis;
    }

    private JdbcHandler db;

    @Before
    public void setUp() throws SQLException {
        db = DBFactory.create("monitored");
        // The alias binds SQL SLEEP_MS to the static sleep method by its full class name; "if not
        // exists" keeps a repeated setUp from failing on an alias that is already defined.
        db.executeUpdate("create alias if not exists SLEEP_MS for \"" + MonitorTest.class.getName() + ".sleep\"");
        db.executeUpdate("drop table if exists item");
        db.executeUpdate("create table item (id int primary key)");
        // Slow-query threshold for every test: the 100 ms sleeps below exceed it, while plain
        // inserts and counts on a tiny table stay under it.
        Monitor.longQueryTime = 50;
        // Monitor holds its reports in static state shared by all tests, so all three lists are
        // emptied here.
        Monitor.clearConnectionReports();
        Monitor.clearStatementReports();
        Monitor.clearSQLReports();
    }

    /**
     * Finds a report by exact SQL text with a linear scan. It returns null when nothing matches,
     * which the tests use to show that a fast statement left no report.
     */
    private static SQLReport sqlReport(String sql) {
        for (SQLReport report : Monitor.getSQLReports()) {
            if (report.getSql().equals(sql)) {
                return report;
            }
        }
        return null;
    }

    @Test
    public void monitoredHandlerReportsOpenResourcesAndSlowOrFailedSql() throws SQLException {
        // Rows 1, 2 and 3 go in by one update and a two-row batch, so the count below is 3.
        assertEquals(1, db.executeUpdate("insert into item values (1)"));
        assertEquals(2, db.batchUpdate("insert into item values (?)", Arrays.asList(new Object[] { 2 }, new Object[] { 3 }), 10).length);
        assertEquals(Long.valueOf(3), db.queryForLong("select count(*) from item"));
        assertTrue(db.execute((java.sql.Connection conn) -> {
            try (Statement stmt = conn.createStatement()) {
                // While the callback runs, exactly one connection and one statement are open, so
                // each report list has one entry.
                return Monitor.getConnectionReports().size() == 1 && Monitor.getStatementReports().size() == 1;
            }
        }));
        // Once the callback returns, its connection and statement are closed and both lists are
        // empty again.
        assertTrue(Monitor.getConnectionReports().isEmpty());
        assertTrue(Monitor.getStatementReports().isEmpty());
        assertNull(sqlReport("select count(*) from item"));

        // A 100 ms sleep is over the 50 ms threshold, so this query gets a report whose elapsed
        // time is at least 100.
        db.queryForObject("select SLEEP_MS(100)");
        assertTrue(sqlReport("select SLEEP_MS(100)").getElapsedTime() >= 100);
        // The callable form is timed too: output parameter 1 is registered as INTEGER and input 2
        // is 100, so the call returns 100 after sleeping that long.
        assertEquals(Integer.valueOf(100), db.callProcedure("{? = call SLEEP_MS(?)}", cs -> {
            cs.registerOutParameter(1, java.sql.Types.INTEGER);
            cs.setInt(2, 100);
            cs.execute();
            return cs.getInt(1);
        }));
        assertTrue(sqlReport("{? = call SLEEP_MS(?)}").getElapsedTime() >= 100);

        try {
            // Key 1 already exists, so this fast insert fails and its report must still be flagged
            // as an error.
            db.executeUpdate("insert into item values (1)");
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage().contains("PRIMARY KEY"));
        }
        assertTrue(sqlReport("insert into item values (1)").isOccurredError());
        try {
            db.executeUpdate("insert into nowhere values (1)");
            fail();
        } catch (SQLException e) {
            // SQLSTATE class 42 covers syntax errors and access rule violations, which includes a
            // reference to a missing table.
            assertTrue(e.getSQLState().startsWith("42"));
        }
    }

    @Test
    public void fastBatchesAndRepeatedExecutesLeaveNoReportOnceClosed() throws SQLException {
        // Three two-row batches insert ids 0 to 5; i = 2, for example, inserts 4 and 5.
        for (int i = 0; i < 3; i++) {
            db.batchUpdate("insert into item values (?)", Arrays.asList(new Object[] { 2 * i }, new Object[] { 2 * i + 1 }), 10);
        }
        // One prepared statement runs twice with different parameters; the second update matches
        // id 2, so one row is returned.
        assertEquals(Integer.valueOf(1), db.execute("update item set id = -id where id = ?", ps -> {
            ps.setInt(1, 1);
            ps.executeUpdate();
            ps.setInt(1, 2);
            return ps.executeUpdate();
        }));
        // None of these statements was slow or failed, so no SQL report remains.
        assertTrue(Monitor.getSQLReports().isEmpty());
    }

    private static StatementProxy proxy(String id) {
        // Stub statement whose fixed id is the only thing that tells two stubs apart; its start
        // and end times are constants.
        return new StatementProxy() {
            public String id() {
                return id;
            }

            public long startTime() {
                return 1;
            }

            public long endTime() {
                return 2;
            }
        };
    }

    @Test
    public void sameSqlOnTwoStatementsAtOnceIsTimedForEach() throws InterruptedException {
        StatementProxy slow = proxy("slow#STMT.1");
        StatementProxy fast = proxy("fast#STMT.2");
        // The test passes -1 when a statement begins and the current time when it ends. The slow
        // stub starts, the fast one starts 100 ms later and finishes first, then the slow one
        // finishes. The report must still show at least 100 ms, so each statement keeps its own
        // start time.
        Monitor.addSQLExecuteStatus("select 2", slow, -1, null);
        Thread.sleep(100);
        Monitor.addSQLExecuteStatus("select 2", fast, -1, null);
        Monitor.addSQLExecuteStatus("select 2", fast, System.currentTimeMillis(), null);
        Monitor.addSQLExecuteStatus("select 2", slow, System.currentTimeMillis(), null);
        assertTrue(sqlReport("select 2").getElapsedTime() >= 100);
    }

    @Test
    public void reportsClearedBeforeAFailureTakeItAgain() {
        StatementProxy proxy = proxy("cleared#STMT.1");
        // The statement is registered and then its report is cleared. Closing it with an error
        // afterwards is expected to bring back a statement report marked as failed.
        Monitor.addStatementProxy(proxy, null);
        Monitor.clearStatementReports();
        Monitor.removeStatementProxy(proxy, new SQLException("close failed"));
        assertTrue(Monitor.getStatementReports().iterator().next().isOccurredError());
    }

    private static String get(int port, String path) throws Exception {
        // getInputStream throws for error status codes, so a failing servlet request fails the
        // test instead of returning a body.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/monitor" + path).openConnection();
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the body in 4096-byte chunks until read returns -1, then decodes it as UTF-8.
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object[] reports(int port, String name) throws Exception {
        // Fetches "/<name>_info.json" and returns the array stored under that same key. The cast
        // expects Jetty's JSON parser to turn arrays into Object[].
        return (Object[]) ((Map<String, Object>) JSON.parse(get(port, "/" + name + "_info.json"))).get(name);
    }

    @Test
    public void servletServesReportsAsJsonAndThePage() throws Exception {
        Server server = new Server();
        // The connector binds only to loopback. No port is set, so the actual port is read back
        // after start.
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder holder = context.addServlet(MonitorServlet.class, "/monitor/*");
        // Gives the servlet its own long_query_time of 50 ms through an init parameter.
        holder.setInitParameter("long_query_time", "50");
        server.setHandler(context);
        server.start();
        try {
            int port = connector.getLocalPort();
            assertTrue(get(port, "/").contains("GDK-DB Monitor"));
            // The cfgs object is keyed by configuration name, so the "monitored" configuration
            // used by db must appear in it.
            assertTrue(((Map<?, ?>) ((Map<?, ?>) JSON.parse(get(port, "/cfgs_info.json"))).get("cfgs")).containsKey("monitored"));

            // Only the 100 ms query is slow, so exactly one SQL report is expected, and its text
            // keeps the embedded newline and quotes unchanged.
            db.queryForObject("select SLEEP_MS(1) as \"fast\"");
            db.queryForObject("select SLEEP_MS(100) as \"slow\"\nfrom dual");
            Object[] sqls = reports(port, "sqls");
            assertEquals(1, sqls.length);
            assertEquals("select SLEEP_MS(100) as \"slow\"\nfrom dual", ((Map<?, ?>) sqls[0]).get("sql"));
            get(port, "/clear_sqls.json");
            assertEquals(0, reports(port, "sqls").length);

            db.execute((java.sql.Connection conn) -> {
                try (Statement stmt = conn.createStatement()) {
                    // Inside the callback, the servlet lists the one open connection and
                    // statement; the clear endpoints empty both lists while they are still open.
                    assertEquals(1, reports(port, "conns").length);
                    assertEquals(1, reports(port, "stmts").length);
                    get(port, "/clear_conns.json");
                    get(port, "/clear_stmts.json");
                    assertEquals(0, reports(port, "conns").length);
                    assertEquals(0, reports(port, "stmts").length);
                } catch (Exception e) {
                    // The callback may throw only SQLException, so checked exceptions from the
                    // HTTP helpers are wrapped.
                    throw new SQLException(e);
                }
                return null;
            });
            // An unknown JSON path must not return the SQL report payload.
            assertFalse(get(port, "/nothing.json").contains("\"sqls\""));
        } finally {
            // Stops the server in finally so the port is released even when an assertion fails.
            server.stop();
        }
    }
}
