/*
 * Checks datasources declared in XML configuration: lookup by name and alias, the parsed master
 * settings, password decryption, included files, failure on a bad file, and SQL logging. The tests
 * read through DBFactory and the singleton ConfigurationManager, so they share one configured
 * state.
 */
package com.obrifen.jdbc.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obrifen.jdbc.DBFactory;
import com.obrifen.jdbc.JdbcHandler;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Test;

public class XmlConfigurationTest {

    @Test
    public void datasourceFromXmlIsReachedByNameAndAlias() throws SQLException {
        JdbcHandler db = DBFactory.create("config_ds");
        db.executeUpdate("create table if not exists config_t (id int)");
        // The alias reaches the same database: the table just created under config_ds is visible
        // through it.
        assertEquals(Long.valueOf(0), DBFactory.create("alias").queryForLong("select count(*) from config_t"));

        DatabaseConfiguration cfg = ConfigurationManager.getManager().getCompositeConfiguration("alias").getMasterConfiguration();
        assertEquals("jdbc:h2:mem:config;DB_CLOSE_DELAY=-1", cfg.getDriverUrl());
        assertEquals("org.h2.Driver", cfg.getDriverClass());
        assertEquals("sa", cfg.getUser());
        assertEquals(4, cfg.getMaxConnectionSize());
        assertEquals("from-constant", cfg.getCustomize().get("hikari.poolName"));
        // toString renders JSON text with the password masked.
        assertTrue(cfg.toString().contains("\"password\":\"******\""));
        // Alias lookup ignores case: ALIAS resolves to config_ds.
        assertEquals("config_ds", ConfigurationManager.getManager().getRealDataSourceName("ALIAS"));
        assertNull(ConfigurationManager.getManager().getCompositeConfiguration("nowhere"));
    }

    @Test
    public void passwordsAreDecryptedOnDatasourcesAndMasters() throws SQLException {
        DBFactory.create("config_ds").queryForObject("select 1");
        // A direct login with the plain password works only if the database was created with it,
        // which shows the configured value was decrypted. The second direct login shows the same
        // for the master of ms_decrypt.
        DriverManager.getConnection("jdbc:h2:mem:config", "sa", "secret").close();
        DBFactory.create("ms_decrypt").executeUpdate("create table if not exists decrypted (id int)");
        DriverManager.getConnection("jdbc:h2:mem:ms_decrypt_master", "sa", "secret").close();
    }

    @Test
    public void includedFilesListedWithSpacesAreParsed() throws SQLException {
        assertEquals(1, DBFactory.create("included_a").queryForInteger("select 1").intValue());
        assertEquals(1, DBFactory.create("included_b").queryForInteger("select 1").intValue());
        // shared is an alias that resolves to included_a.
        assertEquals("included_a", ConfigurationManager.getManager().getRealDataSourceName("shared"));
    }

    @Test
    public void invalidFileFailsWithConfigurationException() {
        try {
            // Parsing must fail with a ConfigurationException that wraps the underlying cause.
            new XmlConfigurationParser(getClass().getResource("/config/bad.xml")).parseConfigure(null);
            fail();
        } catch (ConfigurationException expected) {
            assertNotNull(expected.getCause());
        }
    }

    @Test
    public void showSqlLogsTheStatementThroughSlf4j() throws SQLException {
        // Standard error is captured so the logged SQL can be checked, and the finally restores it
        // even if the query throws.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            DBFactory.create("config_ds").queryForObject("select 'logged-sql'");
        } finally {
            System.setErr(err);
        }
        assertTrue(out.toString(), out.toString().contains("select 'logged-sql'"));
    }
}
