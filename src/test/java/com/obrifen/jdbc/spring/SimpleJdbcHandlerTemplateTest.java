/*
 * Checks SimpleJdbcHandlerTemplate running on a Spring DataSource. setUp rebuilds the note table
 * and the SPRING_TWICE alias in an H2 in-memory database before each test. The tests run each kind
 * of update, query, callback and procedure call through a bean configured with setDataSource and
 * afterPropertiesSet. Other tests show that writes join a Spring TransactionTemplate and roll back
 * with it, and that a failed batch names the single failing statement. The last test shows that
 * initialization without a data source is rejected.
 */
package com.obrifen.jdbc.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.support.TransactionTemplate;

public class SimpleJdbcHandlerTemplateTest {

    /** Called by the H2 alias SPRING_TWICE. */
    public static int twice(int value) {
        return value * 2;
    }

    private DriverManagerDataSource dataSource;
    private SimpleJdbcHandlerTemplate template;

    @Before
    public void setUp() throws SQLException {
        // DriverManagerDataSource opens a new connection each time. DB_CLOSE_DELAY=-1 keeps the
        // in-memory database alive between connections, so tables survive from one call to the
        // next.
        dataSource = new DriverManagerDataSource("jdbc:h2:mem:spring;DB_CLOSE_DELAY=-1", "sa", "");
        template = new SimpleJdbcHandlerTemplate(dataSource);
        template.executeUpdate("drop table if exists note");
        // The table is dropped and recreated so every test starts empty, with auto-increment ids
        // beginning at 1.
        template.executeUpdate("create table note (id int auto_increment primary key, text varchar(20))");
        template.executeUpdate("create alias if not exists SPRING_TWICE for \"" + SimpleJdbcHandlerTemplateTest.class.getName() + ".twice\"");
    }

    @Test
    public void templateRunsUpdatesQueriesAndCallbacksOnTheDataSource() throws Exception {
        SimpleJdbcHandlerTemplate bean = new SimpleJdbcHandlerTemplate();
        bean.setDataSource(dataSource);
        // Bean lifecycle: the data source is set first and afterPropertiesSet runs after it;
        // without a data source that call throws, as the last test shows.
        bean.afterPropertiesSet();

        assertEquals(1, bean.executeUpdate("insert into note (text) values (?)", new Object[] { "a" }));
        // Binds the named parameter :t, and the true flag returns the generated key: "b" gets id
        // 2.
        assertEquals(2, bean.executeUpdate("insert into note (text) values (:t)", Collections.<String, Object> singletonMap("t", "b"), true));
        // "c" and "d" get ids 3 and 4, and the literal insert below gives "e" id 5, making five
        // rows.
        assertEquals(2, bean.batchUpdate("insert into note (text) values (?)", Arrays.asList(new Object[] { "c" }, new Object[] { "d" }), 10).length);
        assertEquals(1, bean.batchUpdate(new String[] { "insert into note (text) values ('e')" }, 10).length);

        assertEquals(Long.valueOf(5), bean.queryForLong("select count(*) from note"));
        assertEquals("b", bean.queryForObject("select text from note where id = :id", Collections.<String, Object> singletonMap("id", 2)));
        // The arguments act as page number and page size: page 2 of size 2 over a..e is c and d.
        // An offset reading would not fit the next line, where page 3 of size 2 starts at e, not
        // d.
        assertEquals(Arrays.asList("c", "d"), bean.queryForList(String.class, "select text from note order by id", 2, 2));
        assertEquals("e", bean.queryForListMap("select * from note order by id", 3, 2).get(0).get("TEXT"));
        assertEquals(5, bean.query("select text from note", (rs, n) -> rs.getString(1)).size());
        List<String> streamed = new ArrayList<>();
        // The callback is called once more at the end with last set to true, so rows are collected
        // only while last is false; the fetch size is 1.
        bean.streamQuery("select text from note where id < 3 order by id", (Map<String, Object> row, int n, boolean last) -> {
            if (!last) {
                streamed.add((String) row.get("text"));
            }
        }, 1);
        assertEquals(Arrays.asList("a", "b"), streamed);

        // Deletes "e" (id 5), one row, leaving four rows for the max-rows checks.
        assertEquals(Integer.valueOf(1), bean.execute((Statement stmt) -> stmt.executeUpdate("delete from note where id = 5")));
        assertTrue(bean.execute((java.sql.Connection conn) -> conn.isValid(1)));
        assertEquals(Integer.valueOf(8), bean.callProcedure("{? = call SPRING_TWICE(?)}", cs -> {
            cs.registerOutParameter(1, Types.INTEGER);
            cs.setInt(2, 4);
            cs.execute();
            return cs.getInt(1);
        }));
        // H2 stores unquoted table names in upper case, so the lookup uses "NOTE".
        assertTrue(bean.isTableExists("NOTE"));
        assertTrue(bean.isConnectReachable());

        // The limit affects only the next query: it returns one row, and the query after it
        // returns all four.
        bean.setMaxRows(1);
        assertEquals(1, bean.queryForListMap("select * from note").size());
        assertEquals(4, bean.queryForListMap("select * from note").size());
    }

    @Test
    public void writesJoinTheSpringTransaction() throws SQLException {
        // The transaction manager wraps the same dataSource, so the template's statements run on
        // the transaction's connection.
        TransactionTemplate tx = new TransactionTemplate(new DataSourceTransactionManager(dataSource));
        tx.execute(status -> {
            try {
                template.executeUpdate("insert into note (text) values ('kept')");
                assertTrue(template.isTableExists("NOTE"));
                template.executeUpdate("insert into note (text) values ('kept too')");
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            return null;
        });
        try {
            tx.execute(status -> {
                try {
                    template.executeUpdate("insert into note (text) values ('gone')");
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
                // TransactionTemplate rolls back when the callback throws a runtime exception and
                // then rethrows it, so the "gone" insert is undone.
                throw new IllegalStateException("roll back");
            });
            fail();
        } catch (IllegalStateException expected) {
        }
        // Only the two rows from the committed transaction remain.
        assertEquals(Long.valueOf(2), template.queryForLong("select count(*) from note"));
        assertNull(template.queryForObject("select text from note where text = 'gone'"));
        assertFalse(template.queryForListArray("select * from note").isEmpty());
    }

    @Test
    public void aFailedBatchNamesTheStatementThatFailedInTheWholeList() throws SQLException {
        // The table is created only if absent, so existing rows are deleted; the name column is a
        // varchar(5) primary key.
        template.executeUpdate("create table if not exists tag (name varchar(5) primary key)");
        template.executeUpdate("delete from tag");
        try {
            // With batch size 2 the duplicate 't2' is the third statement, in the second chunk.
            // The message must name only that statement, not every statement in its chunk.
            template.batchUpdate(new String[] { "insert into tag values ('t1')", "insert into tag values ('t2')",
                    "insert into tag values ('t2')", "insert into tag values ('t4')" }, 2);
            fail();
        } catch (SQLException e) {
            assertEquals("\nFailed to batch update sqls: \ninsert into tag values ('t2')\n", e.getMessage());
        }
        try {
            // For the parameterized form, the failing row's values are shown in brackets after the
            // SQL, here [t6].
            template.batchUpdate("insert into tag values (?)", Arrays.asList(new Object[] { "t5" }, new Object[] { "t6" },
                    new Object[] { "t6" }, new Object[] { "t8" }), 2);
            fail();
        } catch (SQLException e) {
            assertEquals("\nFailed to batch update sqls: \ninsert into tag values (?)[t6]\n", e.getMessage());
        }
    }

    @Test(expected = BeanInitializationException.class)
    public void afterPropertiesSetRequiresADataSource() throws Exception {
        new SimpleJdbcHandlerTemplate().afterPropertiesSet();
    }
}
