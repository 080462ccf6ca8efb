/*
 * Checks that connections taken from an XADataSource take part in a JTA transaction begun by
 * JTATransactionTemplate, and that a datasource's slave side can be reached through it.
 */
package com.obrifen.jdbc.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obrifen.jdbc.DBException;
import com.obrifen.jdbc.JdbcHandler;
import com.obrifen.jdbc.XADataSource;

import java.sql.Connection;
import java.sql.SQLException;

import org.junit.Before;
import org.junit.Test;

/** The XA side of a datasource as a javax.sql.DataSource, with Atomikos. */
public class XADataSourceTest {

    private JdbcHandler a;
    private JdbcHandler b;

    @Before
    public void setUp() throws SQLException {
        a = JtaTransactionTest.withEmptyEntryTable("xa_a");
        b = JtaTransactionTest.withEmptyEntryTable("xa_b");
    }

    @Test
    public void xaDataSourceConnectionsTakePartInTheTransaction() throws SQLException {
        XADataSource xa = new XADataSource("xa_b");
        try {
            // Rows go into a directly and into xa_b through the XA connection, and then the unit
            // throws; both tables end empty only if the XA connection's insert rolls back with
            // a's.
            JTATransactionTemplate.execute(() -> {
                a.executeUpdate("insert into entry values (1)");
                try (Connection conn = xa.getConnection()) {
                    conn.createStatement().executeUpdate("insert into entry values (1)");
                }
                throw new IllegalStateException("roll back both");
            });
            fail();
        } catch (DBException expected) {
        }
        assertEquals(0, JtaTransactionTest.count(a));
        assertEquals(0, JtaTransactionTest.count(b));
        // ms_reads is a separate datasource, and the URL of its slave connection must contain
        // ms_reads_slave.
        try (Connection slave = new XADataSource("ms_reads").getSlaveBasicDataSource().getConnection()) {
            assertTrue(slave.getMetaData().getURL().contains("ms_reads_slave"));
        }
    }
}
