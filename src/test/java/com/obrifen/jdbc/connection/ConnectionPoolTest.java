/*
 * Checks each supported pool provider. A named datasource is opened through DBFactory, its master
 * DataSource is fetched from the ConnectionPoolManager singleton, and the result is cast to the
 * provider's class to compare settings; shutdown must then stop it serving connections. Further
 * tests cover SQLite and non-pooling providers, the default provider choice, autocommit after
 * batches and transactions, and master-slave routing of reads and writes.
 */
package com.obrifen.jdbc.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.druid.pool.DruidDataSource;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.obrifen.jdbc.DBFactory;
import com.obrifen.jdbc.JdbcHandler;
import com.obrifen.jdbc.transaction.TransactionTemplate;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Test;

public class ConnectionPoolTest {

    /**
     * Runs one query first, so the pool exists and works before the manager is asked for its
     * master DataSource.
     */
    private static DataSource pool(String name) throws SQLException {
        assertEquals(Integer.valueOf(1), DBFactory.create(name).queryForInteger("select 1"));
        return ConnectionPoolManager.getManager().getMasterDataSource(name);
    }

    /**
     * After shutdown, any connection request must fail. Either a SQLException or a runtime
     * exception counts as closed, while getting a connection fails the test.
     */
    private static void assertClosedByShutdown(String name, DataSource ds) {
        DBFactory.shutdown(name);
        try (Connection conn = ds.getConnection()) {
            fail(name + " still serves connections");
        } catch (SQLException | RuntimeException expected) {
        }
    }

    @Test
    public void hikariTakesTheSettingsAndCustomizeItems() throws SQLException {
        HikariDataSource ds = (HikariDataSource) pool("pool_hikari");
        // Each pool test expects a maximum size of 3; the other checks compare provider settings
        // and customize items.
        assertEquals(3, ds.getMaximumPoolSize());
        assertEquals(5000, ds.getConnectionTimeout());
        assertEquals(5000, ds.getLeakDetectionThreshold());
        assertClosedByShutdown("pool_hikari", ds);
    }

    @Test
    public void druidTakesTheSettingsAndCustomizeItems() throws SQLException {
        DruidDataSource ds = (DruidDataSource) pool("pool_druid");
        assertEquals(3, ds.getMaxActive());
        assertEquals("select 1 from dual", ds.getValidationQuery());
        assertEquals(Integer.valueOf(Connection.TRANSACTION_SERIALIZABLE), ds.getDefaultTransactionIsolation());
        assertClosedByShutdown("pool_druid", ds);
    }

    @Test
    public void tomcatTakesTheSettingsAndCustomizeItems() throws SQLException {
        org.apache.tomcat.jdbc.pool.DataSource ds = (org.apache.tomcat.jdbc.pool.DataSource) pool("pool_tomcat");
        assertEquals(3, ds.getPoolProperties().getMaxActive());
        assertEquals("select 1 from dual", ds.getPoolProperties().getValidationQuery());
        assertEquals(60000, ds.getPoolProperties().getMaxAge());
        // The pool is taken before shutdown, since its closed state is what the check reads.
        org.apache.tomcat.jdbc.pool.ConnectionPool running = ds.getPool();
        DBFactory.shutdown("pool_tomcat");
        assertTrue(running.isClosed());
    }

    @Test
    public void tomcatWritesCommitByThemselvesAfterABatchAndATransaction() throws SQLException {
        JdbcHandler db = DBFactory.create("pool_tomcat_single");
        db.executeUpdate("create table if not exists t (id int)");
        db.batchUpdate(new String[] { "insert into t values (1)" }, 1);
        db.executeUpdate("insert into t values (2)");
        // committedRows reads through its own DriverManager connection, so it counts only
        // committed rows. It expects 2 after the batch and a plain insert, then 4 after the
        // transaction and one more plain insert; an insert left uncommitted would not be counted.
        assertEquals(2, committedRows());
        TransactionTemplate.execute(() -> db.executeUpdate("insert into t values (3)"));
        db.executeUpdate("insert into t values (4)");
        assertEquals(4, committedRows());
    }

    private static int committedRows() throws SQLException {
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:pool_tomcat_single;DB_CLOSE_DELAY=-1", "sa", "")) {
            ResultSet rs = conn.createStatement().executeQuery("select count(*) from t");
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    public void dbcpPoolsTakeTheSettings() throws SQLException {
        org.apache.commons.dbcp.BasicDataSource dbcp = (org.apache.commons.dbcp.BasicDataSource) pool("pool_dbcp");
        assertEquals(3, dbcp.getMaxActive());
        assertEquals("select 1 from dual", dbcp.getValidationQuery());
        assertClosedByShutdown("pool_dbcp", dbcp);

        org.apache.commons.dbcp2.BasicDataSource dbcp2 = (org.apache.commons.dbcp2.BasicDataSource) pool("pool_dbcp2");
        assertEquals(3, dbcp2.getMaxTotal());
        assertEquals("select 1 from dual", dbcp2.getValidationQuery());
        assertClosedByShutdown("pool_dbcp2", dbcp2);
    }

    @Test
    public void c3p0TakesTheSettingsAndCustomizeItems() throws SQLException {
        ComboPooledDataSource ds = (ComboPooledDataSource) pool("pool_c3p0");
        assertEquals(3, ds.getMaxPoolSize());
        assertEquals(7, ds.getMaxStatements());
        assertClosedByShutdown("pool_c3p0", ds);
    }

    @Test
    public void sqliteAndNonPoolingProvidersServeConnections() throws SQLException {
        JdbcHandler sqlite = DBFactory.create("pool_sqlite");
        assertEquals(Integer.valueOf(1), sqlite.queryForInteger("pragma foreign_keys"));
        sqlite.executeUpdate("create table if not exists t (id int)");
        // The table is found by its lower-case name.
        assertTrue(sqlite.isTableExists("t"));
        assertEquals(Integer.valueOf(1), DBFactory.create("pool_none").queryForInteger("select 1"));
        DBFactory.shutdown("pool_sqlite");
        DBFactory.shutdown("pool_none");
    }

    @Test
    public void withoutAProviderTheFirstAvailableAutoStarterWins() throws SQLException {
        // With no provider named for pool_auto, Hikari is the one expected.
        assertTrue(pool("pool_auto") instanceof HikariDataSource);
    }

    @Test
    public void masterSlaveSendsWritesToTheMasterAndReadsToSlavesByWeight() throws SQLException {
        // Each node database holds a single row naming itself, so a read's result shows which node
        // served it. The delete keeps it to one row however often this runs.
        for (String node : new String[] { "master", "slave1", "slave2" }) {
            try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:ms_reads_" + node + ";DB_CLOSE_DELAY=-1", "sa", "")) {
                conn.createStatement().execute("create table if not exists node (name varchar(10))");
                conn.createStatement().execute("delete from node");
                conn.createStatement().execute("insert into node values ('" + node + "')");
            }
        }
        JdbcHandler db = DBFactory.create("ms_reads");
        Map<String, Integer> reads = new HashMap<>();
        // The 30 reads must split exactly 20 to slave1 and 10 to slave2, a 2:1 ratio; since 20 +
        // 10 = 30, none reaches the master.
        for (int i = 0; i < 30; i++) {
            reads.merge((String) db.queryForObject("select name from node"), 1, Integer::sum);
        }
        assertEquals(Integer.valueOf(20), reads.get("slave1"));
        assertEquals(Integer.valueOf(10), reads.get("slave2"));
        assertEquals("master", db.queryForObject("/*master*/ select name from node"));
        assertEquals("master", TransactionTemplate.execute(() -> db.queryForObject("select name from node")));

        db.executeUpdate("insert into node values ('written')");
        // The write went to the master, which now holds its own row plus 'written'.
        assertEquals(Long.valueOf(2), db.queryForLong("/*master*/ select count(*) from node"));
    }
}
