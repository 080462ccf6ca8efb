/*
 * Runs the handler against an in-memory H2 database. setUp drops and recreates the person table
 * before each test. Each test writes rows through one group of handler methods and reads them back
 * through another to see what reached the table. Person and Place are mapping targets whose fields
 * are filled from result columns, by alias and by dotted nested labels. addOne is a static method
 * that H2 calls through an alias. Every test registers the same name, "core", and
 * DB_CLOSE_DELAY=-1 keeps the database alive between connections, so rows stay until the table is
 * dropped.
 */
package com.obrifen.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obrifen.jdbc.annotation.ColumnMap;

import java.io.StringReader;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class JdbcHandlerTest {

    public enum Level {
        LOW, HIGH
    }

    public static class Person {
        private Long id;
        /**
         * The alias ties column person_name to this field; beans read with select * rely on it to
         * fill name.
         */
        @ColumnMap(alias = "person_name")
        private String name;
        /**
         * The column is a varchar, and the bean tests expect the text HIGH or LOW to become the
         * matching enum constant.
         */
        private Level level;
        private Date created;
    }

    public static class Place {
        private String name;
        /**
         * With no alias given, the tests expect dotted column labels such as in.name and
         * in.in.name to build a chain of nested Place objects, one per dotted segment.
         */
        @ColumnMap
        private Place in;
    }

    /** Called by the H2 alias ADD_ONE. */
    public static int addOne(int value) {
        return value + 1;
    }

    /**
     * setUp assigns a new handler before every test, always under the same registered name.
     */
    private JdbcHandler db;

    @Before
    public void setUp() throws SQLException {
        // Registering under "core" lets later code look the datasource up by that name alone.
        db = DBFactory.create("core", "org.h2.Driver", "jdbc:h2:mem:core;DB_CLOSE_DELAY=-1", "sa", "");
        // Dropping first clears rows left by an earlier test, since the database outlives each
        // handler.
        db.executeUpdate("drop table if exists person");
        db.executeUpdate("create table person (id bigint auto_increment primary key, person_name varchar(50),"
                + " level varchar(10), created timestamp)");
    }

    /**
     * Builds a parameter map from alternating key and value arguments: map("n", "d") yields {n=d}.
     * An odd count fails on kv[i + 1] with an index error, a non-String key fails the cast, and a
     * repeated key keeps its last value.
     */
    private Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    public void writesInEveryFormReachTheTable() throws SQLException {
        assertEquals(1, db.executeUpdate("insert into person (person_name) values ('a')"));
        assertEquals(1, db.executeUpdate("insert into person (person_name) values (?)", new Object[] { "b" }));
        assertEquals(1, db.executeUpdate("insert into person (person_name) values (?)", Arrays.<Object> asList("c")));
        // The named parameter :n takes its value from the map by key.
        assertEquals(1, db.executeUpdate("insert into person (person_name) values (:n)", map("n", "d")));
        assertEquals(1, db.executeUpdate("insert into person (person_name) values (?)", ps -> ps.setString(1, "e")));
        // With the trailing true the result is the generated id rather than a row count. Rows a to
        // e took ids 1 to 5, so f gets 6, then g gets 7 and h gets 8.
        assertEquals(6, db.executeUpdate("insert into person (person_name) values (?)", new Object[] { "f" }, true));
        assertEquals(7, db.executeUpdate("insert into person (person_name) values (:n)", map("n", "g"), true));
        assertEquals(8, db.executeUpdate("insert into person (person_name) values ('h')", true));
        assertEquals(1, db.insert("person").values("person_name", "i").executeUpdate());
        assertEquals(1, db.update("person").set("level", "HIGH").where("person_name = ?", "i").executeUpdate());
        // Nine rows inserted minus the one deleted leaves the count of 8 checked below.
        assertEquals(1, db.delete("person").where("person_name = ?", "a").executeUpdate());
        assertEquals(Long.valueOf(8), db.queryForLong("select count(*) from person"));
        assertEquals("HIGH", db.queryForObject("select level from person where person_name = 'i'"));
    }

    @Test
    public void batchesInEveryFormReachTheTable() throws SQLException {
        // Three statements sent in chunks of two still give one count per statement, so the counts
        // of all chunks are joined in order.
        assertArrayEquals(new int[] { 1, 1, 1 }, db.batchUpdate(new String[] { "insert into person (person_name) values ('a')",
                "insert into person (person_name) values ('b')", "insert into person (person_name) values ('c')" }, 2));
        db.batchUpdate(Arrays.asList("insert into person (person_name) values ('d')"), 10);
        db.batchUpdate("insert into person (person_name) values (?)", Arrays.asList(new Object[] { "e" }, new Object[] { "f" }), 1);
        db.batchUpdate("insert into person (person_name) values (?)", new Object[][] { { "g" } }, 10);
        db.batchUpdate("insert into person (person_name) values (?)", Arrays.asList("h", "i"), (ps, item) -> ps.setString(1, item), 10);
        // The calls add 3, 1, 2, 1 and 2 rows, so 9 in all.
        assertEquals(Long.valueOf(9), db.queryForLong("select count(*) from person"));
    }

    @Test
    public void failedBatchNamesTheStatementByItsIndexInTheWholeList() throws SQLException {
        // The unique constraint makes the second 'a' fail.
        db.executeUpdate("alter table person add constraint uq_name unique (person_name)");
        try {
            // With chunks of two, the sets split into [a, b] and [c, a]. The duplicate is fourth
            // in the whole list and second in its chunk, so the message must show [a] and not [c],
            // the other set in that chunk.
            db.batchUpdate("insert into person (person_name) values (?)",
                    Arrays.asList(new Object[] { "a" }, new Object[] { "b" }, new Object[] { "c" }, new Object[] { "a" }), 2);
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("[a]"));
            assertFalse(e.getMessage(), e.getMessage().contains("[c]"));
        }
    }

    @Test
    public void readsMapRowsToScalarsArraysMapsAndBeans() throws SQLException {
        Timestamp created = Timestamp.valueOf("2024-05-06 07:08:09");
        db.executeUpdate("insert into person (person_name, level, created) values (?, ?, ?)", new Object[] { "ann", "HIGH", created });
        db.executeUpdate("insert into person (person_name, level) values (?, ?)", new Object[] { "bob", "LOW" });

        assertEquals(Integer.valueOf(2), db.queryForInteger("select count(*) from person"));
        assertEquals("ann", db.queryForArray("select person_name from person order by id")[0]);
        assertEquals(2, db.queryForListArray("select * from person").size());
        // Both the upper-case and the lower-case key find the column, so map lookups ignore case.
        assertEquals("bob", db.queryForMap("select * from person where id = ?", new Object[] { 2 }).get("PERSON_NAME"));
        assertEquals("bob", db.queryForMap("select * from person where id = 2").get("person_name"));
        assertEquals(2, db.queryForListMap("select * from person").size());
        // A query that matches no row gives null rather than an empty map.
        assertNull(db.queryForMap("select * from person where id = 99"));

        Person ann = db.queryForBean(Person.class, "select * from person where person_name = :n", map("n", "ann"));
        assertEquals("ann", ann.name);
        assertEquals(Level.HIGH, ann.level);
        // The timestamp column arrives in the Date field with the same instant.
        assertEquals(created.getTime(), ann.created.getTime());
        // A single column read into an enum class yields the constant itself, not a bean.
        assertEquals(Level.LOW, db.queryForBean(Level.class, "select level from person where id = 2"));
        assertEquals(Arrays.asList("ann", "bob"), db.queryForList(String.class, "select person_name from person order by id"));
        assertEquals(2, db.queryForList(Person.class, "select * from person").size());
        // Each dotted label descends one more in field, so 'town' lands three Place objects below
        // the root.
        assertEquals("town", db.queryForBean(Place.class, "select 'room' as name, 'house' as \"in.name\","
                + " 'street' as \"in.in.name\", 'town' as \"in.in.in.name\"").in.in.in.name);
        // The two-argument callback maps each row and the results are collected into a list. The
        // one-argument form below gets the whole result set, and its parameters come after the
        // callback.
        assertEquals(Arrays.asList("ann", "bob"), db.query("select person_name from person order by id", (rs, n) -> rs.getString(1)));
        assertEquals("bob", db.query("select person_name from person where id = ?", rs -> rs.next() ? rs.getString(1) : null, new Object[] { 2 }));
    }

    @Test
    public void pagedQueriesUseTheDialect() throws SQLException {
        for (String n : new String[] { "a", "b", "c", "d", "e" }) {
            db.executeUpdate("insert into person (person_name) values (?)", new Object[] { n });
        }
        // Pages count from 1. Page 2 of size 2 skips two of ids 1 to 5 and returns c and d; page 3
        // of size 2 returns only e.
        assertEquals(Arrays.asList("c", "d"), db.queryForList(String.class, "select person_name from person order by id", 2, 2));
        assertEquals("e", db.queryForListMap("select * from person order by id", 3, 2).get(0).get("person_name"));
        assertEquals("b", db.queryForListArray("select person_name from person where id > ? order by id", new Object[] { 0 }, 2, 1).get(0)[0]);
        // Ids 4 and 5 match, and page 2 of size 1 holds just one of them.
        assertEquals(1, db.queryForListArray("select * from person where id > :id order by id", map("id", 3), 2, 1).size());
        assertEquals(Arrays.asList("a"), db.query("select person_name from person order by id", (rs, n) -> rs.getString(1), 1, 1));
    }

    @Test
    public void namedParametersDropDynamicSectionsWithoutValues() throws SQLException {
        db.executeUpdate("insert into person (person_name, level) values ('a', 'LOW')");
        db.executeUpdate("insert into person (person_name, level) values ('b', 'HIGH')");
        String sql = "select person_name from person where 1 = 1 [and level = :level] [and person_name in (:names)] order by id";
        // Each bracketed section is dropped when its parameter is missing, so the empty map reads
        // both rows. A list value fills the in clause, and 'x' matches nothing.
        assertEquals(2, db.queryForList(String.class, sql, map()).size());
        assertEquals(Arrays.asList("b"), db.queryForList(String.class, sql, map("level", "HIGH")));
        assertEquals(Arrays.asList("a"), db.queryForList(String.class, sql, map("names", Arrays.asList("a", "x"))));
    }

    @Test
    public void statementSettingsApplyToTheNextStatementOnly() throws SQLException {
        for (int i = 0; i < 5; i++) {
            db.executeUpdate("insert into person (person_name) values (?)", new Object[] { "p" + i });
        }
        // These settings hold for the next statement only: the cap of 2 rows shows on the first
        // read and is gone on the second.
        db.setMaxRows(2);
        db.setFetchSize(1);
        db.setQueryTimeout(5);
        assertEquals(2, db.queryForListMap("select * from person").size());
        assertEquals(5, db.queryForListMap("select * from person").size());
    }

    @Test
    public void streamQueryHandsOverRowByRowThenTheEnd() throws SQLException {
        db.executeUpdate("insert into person (person_name) values ('a')");
        db.executeUpdate("insert into person (person_name) values ('b')");
        List<String> seen = new ArrayList<>();
        // The callback runs once per row, then once more with the last flag set. The expected list
        // shows that final call carrying 2 after two rows and 1 after the single bean row, and
        // fetch sizes 1 and 10 leave the result unchanged.
        db.streamQuery("select * from person order by id", (row, n, last) -> seen.add(last ? "end" + n : (String) row.get("person_name")), 1);
        db.streamQuery(Person.class, "select * from person where id = ?", new Object[] { 2 },
                (p, n, last) -> seen.add(last ? "end" + n : p.name), 10);
        assertEquals(Arrays.asList("a", "b", "end2", "b", "end1"), seen);
    }

    @Test
    public void callbacksAndProceduresRunOnTheDatasource() throws SQLException {
        // Registers the static addOne so the procedure call below can reach it; 41 comes back as
        // 42.
        db.executeUpdate("create alias if not exists ADD_ONE for \"" + JdbcHandlerTest.class.getName() + ".addOne\"");
        // Each callback form receives its JDBC object from the datasource, and its return value is
        // passed back unchanged.
        assertTrue(db.execute((java.sql.Connection conn) -> conn.isValid(1)));
        assertEquals(Integer.valueOf(1), db.execute((Statement stmt) -> stmt.executeUpdate("insert into person (person_name) values ('a')")));
        assertEquals("a", db.execute("select person_name from person", ps -> {
            java.sql.ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }));
        assertEquals(Integer.valueOf(42), db.callProcedure("{? = call ADD_ONE(?)}", cs -> {
            cs.registerOutParameter(1, Types.INTEGER);
            cs.setInt(2, 41);
            cs.execute();
            return cs.getInt(1);
        }));
    }

    @Test
    public void runSQLScriptSplitsStatementsOutsideQuotesAndComments() throws SQLException {
        // The expected names show that a semicolon or a double dash inside quotes neither splits a
        // statement nor starts a comment.
        db.runSQLScript("classpath:scripts/people.sql");
        assertEquals(Arrays.asList("semi;colon", "dash--dash"), db.queryForList(String.class, "select person_name from person order by id"));
        // A single statement without a trailing semicolon still runs.
        db.runSQLScript(new StringReader("insert into person (person_name) values ('x')"));
        try {
            // The failing first statement stops the script, so 'y' is never inserted and the count
            // stays at 3.
            db.runSQLScript(new StringReader("insert into nowhere values (1); insert into person (person_name) values ('y')"));
            fail();
        } catch (SQLException expected) {
            assertEquals(Long.valueOf(3), db.queryForLong("select count(*) from person"));
        }
        // With false and GO as the delimiter, the same failure does not stop the second statement,
        // which raises the count to 4.
        db.runSQLScript(new StringReader("insert into nowhere values (1) GO insert into person (person_name) values ('y')"), false, "GO");
        assertEquals(Long.valueOf(4), db.queryForLong("select count(*) from person"));
    }

    @Test
    public void tableExistsReachabilityReconnectAndShutdown() throws SQLException {
        assertTrue(db.isTableExists("PERSON"));
        assertFalse(db.isTableExists("NOWHERE"));
        assertTrue(db.isConnectReachable());
        db.reconnect();
        db.executeUpdate("insert into person (person_name) values ('after reconnect')");
        // After shutdown, looking the name up again reaches the same in-memory database, so the
        // row written after reconnect is still counted. The same holds after shutdownAll.
        DBFactory.shutdown("core");
        JdbcHandler again = DBFactory.create("core");
        assertEquals(Long.valueOf(1), again.queryForLong("select count(*) from person"));
        DBFactory.shutdownAll();
        assertEquals(Long.valueOf(1), DBFactory.create("core").queryForLong("select count(*) from person"));
        // IFEXISTS=TRUE makes H2 refuse to create the missing database, and the check returns
        // false rather than throwing.
        assertFalse(DBFactory.create("down", "jdbc:h2:mem:none;IFEXISTS=TRUE", "sa", "").isConnectReachable());
    }
}
