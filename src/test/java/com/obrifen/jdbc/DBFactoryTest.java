/*
 * Checks DBFactory's per-name registry of JdbcHandlers against in-memory H2 databases: repeat
 * lookups, replacement on re-create, case-insensitive names, shutdown by alias and unknown names.
 */
package com.obrifen.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obrifen.jdbc.config.DatabaseConfiguration;
import com.obrifen.jdbc.connection.ConnectionPoolManager;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.SQLException;

import org.junit.Test;

public class DBFactoryTest {

    @Test
    public void programmaticDatasourcesFindTheirDriver() throws SQLException {
        // No driver class is passed, so the driver has to be found from the URL; DB_CLOSE_DELAY=-1
        // keeps the in-memory database alive between connections.
        JdbcHandler db = DBFactory.create("prog", "jdbc:h2:mem:prog;DB_CLOSE_DELAY=-1", "sa", "");
        assertEquals(Integer.valueOf(1), db.queryForInteger("select 1"));
        assertSame(db, DBFactory.create("prog"));
    }

    @Test
    public void createWithAKnownNameReplacesTheConfigurationAndHandler() throws SQLException {
        JdbcHandler first = DBFactory.create("replaced", "jdbc:h2:mem:replaced_1;DB_CLOSE_DELAY=-1", "sa", "");
        first.executeUpdate("create table only_in_first (id int)");
        JdbcHandler second = DBFactory.create(new DatabaseConfiguration("replaced", "jdbc:h2:mem:replaced_2;DB_CLOSE_DELAY=-1", "sa", ""));
        assertNotSame(first, second);
        // H2 stores unquoted names in upper case; the table exists only in replaced_1, so finding
        // none shows the handler now reaches replaced_2.
        assertFalse(DBFactory.create("replaced").isTableExists("ONLY_IN_FIRST"));
    }

    @Test
    public void shutdownByAliasDropsTheHandlerOfTheRealName() {
        JdbcHandler before = DBFactory.create("config_ds");
        // Relies on alias naming the same datasource as config_ds.
        DBFactory.shutdown("alias");
        assertNotSame(before, DBFactory.create("config_ds"));
    }

    @Test
    public void everySpellingOfANameReachesTheOneHandlerAndPool() throws SQLException {
        JdbcHandler db = DBFactory.create("Mixed", "jdbc:h2:mem:mixed;DB_CLOSE_DELAY=-1", "sa", "");
        assertSame(db, DBFactory.create("mixed"));
        // The pool is registered under the spelling first used; shutting it down with another
        // spelling must still close it.
        HikariDataSource pool = (HikariDataSource) ConnectionPoolManager.getManager().getMasterDataSource("Mixed");
        DBFactory.shutdown("mixed");
        assertTrue(pool.isClosed());
    }

    @Test
    public void unknownDatasourceFailsWithDBException() {
        try {
            DBFactory.create("no_such_datasource");
            fail();
        } catch (DBException expected) {
        }
    }
}
