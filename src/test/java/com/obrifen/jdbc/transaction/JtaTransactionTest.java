/*
 * Runs transactions across two H2 datasources, xa_a and xa_b, and each test starts with an empty
 * entry table in both. Units of work commit through JTATransactionTemplate, or are begun,
 * committed and closed by hand through JTATransactionController. Row counts are read after the
 * transaction to see what was kept. A failed unit surfaces as DBException from the template and as
 * TransactionException from the controller, and closing without a commit leaves none of its rows.
 */
package com.obrifen.jdbc.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.obrifen.jdbc.DBException;
import com.obrifen.jdbc.DBFactory;
import com.obrifen.jdbc.JdbcHandler;
import com.obrifen.jdbc.transaction.jta.UserTransactionFactory;

import java.sql.SQLException;
import java.sql.Types;

import org.junit.Before;
import org.junit.Test;

/** JTA across two H2 databases; run with Atomikos, and again in its own execution with JOTM and XAPool. */
public class JtaTransactionTest {

    private JdbcHandler a;
    private JdbcHandler b;

    /** The datasource's handler, on an empty table `entry`. */
    static JdbcHandler withEmptyEntryTable(String datasource) throws SQLException {
        // Dropping before creating copes with a table left from an earlier test, and package
        // visibility lets XADataSourceTest reuse this reset.
        JdbcHandler h = DBFactory.create(datasource);
        h.executeUpdate("drop table if exists entry");
        h.executeUpdate("create table entry (id int primary key)");
        return h;
    }

    static long count(JdbcHandler h) throws SQLException {
        return h.queryForLong("select count(*) from entry");
    }

    @Before
    public void setUp() throws SQLException {
        a = withEmptyEntryTable("xa_a");
        b = withEmptyEntryTable("xa_b");
    }

    @Test
    public void templateCommitsBothDatasourcesOrNeither() throws SQLException {
        assertEquals("ok", JTATransactionTemplate.execute(() -> {
            a.executeUpdate("insert into entry values (1)");
            b.executeUpdate("insert into entry values (1)");
            assertEquals(TransactionMode.JTA, TransactionStatus.getCurrentTransactionMode());
            return "ok";
        }));
        // The first unit inserted id 1 on both sides; this one inserts 2 into a, then hits b's
        // primary key on 1, so a's row 2 must roll back too and each table ends with one row.
        try {
            JTATransactionTemplate.execute(() -> {
                a.executeUpdate("insert into entry values (2)");
                b.executeUpdate("insert into entry values (1)");
                return "duplicate";
            });
            fail();
        } catch (DBException expected) {
        }
        assertEquals(1, count(a));
        assertEquals(1, count(b));
    }

    @Test
    public void controllerByHandAndItsDeprecatedAlias() throws Exception {
        JTATransactionController.beginTransaction();
        try {
            a.executeUpdate("insert into entry values (1)");
            // The template opened inside the JTA transaction does not commit on its own, and b's
            // row is kept with a's by the commit below.
            TransactionTemplate.execute(() -> b.executeUpdate("insert into entry values (1)"));
            JTATransactionController.commitTransaction();
        } finally {
            JTATransactionController.closeTransaction();
        }
        // This transaction is closed without a commit, so both rows with id 2 are discarded and
        // the counts stay at 1; afterwards the current mode is back to NONE.
        MultiTransactionController.beginTransaction();
        try {
            a.executeUpdate("insert into entry values (2)");
            b.executeUpdate("insert into entry values (2)");
        } finally {
            MultiTransactionController.closeTransaction();
        }
        assertEquals(1, count(a));
        assertEquals(1, count(b));
        assertEquals(TransactionMode.NONE, TransactionStatus.getCurrentTransactionMode());
    }

    @Test
    public void moreTransactionsInARowThanThePoolHoldsConnections() throws SQLException {
        // Five transactions run one after another on a, and each has to hand its connection back
        // for the later ones to get one.
        for (int i = 1; i <= 5; i++) {
            final int id = i;
            JTATransactionTemplate.execute(() -> a.executeUpdate("insert into entry values (" + id + ")"));
        }
        assertEquals(5, count(a));
    }

    @Test
    public void proceduresInATransactionGiveTheirConnectionsBack() {
        assertEquals(Integer.valueOf(3), JTATransactionTemplate.execute(() -> {
            for (int i = 0; i < 3; i++) {
                // ABS(-1) yields 1; three calls in one transaction must each give their connection
                // back before the template returns 3.
                a.callProcedure("{? = call ABS(?)}", cs -> {
                    cs.registerOutParameter(1, Types.INTEGER);
                    cs.setInt(2, -1);
                    cs.execute();
                    return cs.getInt(1);
                });
            }
            return 3;
        }));
    }

    @Test
    public void jtaInsideALocalTransactionIsRefused() throws Exception {
        // A local transaction is open, so beginning JTA on top must throw TransactionException;
        // the finally closes the local one either way.
        TransactionController.beginTransaction();
        try {
            JTATransactionController.beginTransaction();
            fail();
        } catch (TransactionException expected) {
        } finally {
            TransactionController.closeTransaction();
        }
    }

    @Test
    public void failedCommitIsReportedAsTransactionException() throws Exception {
        JTATransactionController.beginTransaction();
        try {
            a.executeUpdate("insert into entry values (1)");
            // Marking the user transaction rollback-only makes the commit fail, and the insert of
            // id 1 is gone afterwards, leaving a count of 0.
            UserTransactionFactory.getCurrentUserTransaction().setRollbackOnly();
            JTATransactionController.commitTransaction();
            fail();
        } catch (TransactionException expected) {
        } finally {
            JTATransactionController.closeTransaction();
        }
        assertEquals(0, count(a));
    }
}
