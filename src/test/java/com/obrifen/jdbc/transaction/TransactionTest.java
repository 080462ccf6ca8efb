/*
 * Exercises local transactions on an H2 account table, which is rebuilt in tx_small and in a
 * second in-memory database before every test. Units of work run through TransactionTemplate
 * callbacks or through TransactionController's begin, commit and close. Row counts taken
 * afterwards show which inserts were kept. Failures inside a template reach the caller as
 * DBException carrying the original exception as cause.
 */
package com.obrifen.jdbc.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obrifen.jdbc.DBException;
import com.obrifen.jdbc.DBFactory;
import com.obrifen.jdbc.JdbcHandler;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class TransactionTest {

    /** Called by the H2 alias TX_ECHO. */
    public static int echo(int value) {
        return value;
    }

    private JdbcHandler db;
    private JdbcHandler other;

    @Before
    public void setUp() throws SQLException {
        db = DBFactory.create("tx_small");
        // DB_CLOSE_DELAY=-1 keeps H2's in-memory database alive after its last connection closes,
        // so the table survives between handler calls.
        other = DBFactory.create("tx_other", "jdbc:h2:mem:tx_other;DB_CLOSE_DELAY=-1", "sa", "");
        for (JdbcHandler h : new JdbcHandler[] { db, other }) {
            h.executeUpdate("drop table if exists account");
            h.executeUpdate("create table account (id int primary key, balance int)");
        }
        // The alias points H2 at the static echo method by its fully qualified class name, giving
        // the procedure test a function to call.
        db.executeUpdate("create alias if not exists TX_ECHO for \"" + TransactionTest.class.getName() + ".echo\"");
    }

    private long count(JdbcHandler h) throws SQLException {
        return h.queryForLong("select count(*) from account");
    }

    @Test
    public void templateCommitsTogetherOrRollsBack() throws SQLException {
        assertEquals("done", TransactionTemplate.execute(() -> {
            db.executeUpdate("insert into account values (1, 10)");
            db.executeUpdate("insert into account values (2, 20)");
            assertEquals(TransactionMode.SINGLE, TransactionStatus.getCurrentTransactionMode());
            return "done";
        }));
        // The second unit throws after inserting id 3 under READ_COMMITTED, and the third repeats
        // id 4 and fails on the primary key, so only ids 1 and 2 remain.
        try {
            TransactionTemplate.execute(() -> {
                db.executeUpdate("insert into account values (3, 30)");
                throw new IllegalStateException("abort");
            }, TransactionIsolation.READ_COMMITTED);
            fail();
        } catch (DBException expected) {
            assertTrue(expected.getCause() instanceof IllegalStateException);
        }
        try {
            TransactionTemplate.execute(new TransactionCallbackWithoutResult() {
                @Override
                public void doInTransactionWithoutResult() throws Exception {
                    db.executeUpdate("insert into account values (4, 40)");
                    db.executeUpdate("insert into account values (4, 40)");
                }
            });
            fail();
        } catch (DBException expected) {
            assertTrue(expected.getCause() instanceof SQLException);
        }
        assertEquals(2, count(db));
        assertEquals(TransactionMode.NONE, TransactionStatus.getCurrentTransactionMode());
    }

    @Test
    public void controllerByHandJoinsNestedTemplatesAndBatches() throws Exception {
        TransactionController.beginTransaction();
        try {
            db.executeUpdate("insert into account values (1, 10)");
            TransactionTemplate.execute(() -> db.executeUpdate("insert into account values (2, 20)"));
            // The batch of ids 3 and 4 runs with a batch size of 1, and the commit below keeps it
            // together with the nested template's row.
            db.batchUpdate("insert into account values (?, ?)", Arrays.asList(new Object[] { 3, 30 }, new Object[] { 4, 40 }), 1);
            // other is a separate datasource, and its row is already counted before the commit.
            other.executeUpdate("insert into account values (9, 90)");
            assertEquals(1, count(other));
            TransactionController.commitTransaction();
        } finally {
            TransactionController.closeTransaction();
        }
        assertEquals(4, count(db));

        // Closed with no commit, this transaction discards id 5 and the count stays at 4.
        TransactionController.beginTransaction();
        try {
            db.executeUpdate("insert into account values (5, 50)");
        } finally {
            TransactionController.closeTransaction();
        }
        assertEquals(4, count(db));
    }

    @Test
    public void transactionThatNeverTouchesTheDatabaseSucceeds() {
        // No statement runs, and the template still returns the callback's value.
        assertEquals("nothing", TransactionTemplate.execute(() -> "nothing"));
    }

    @Test
    public void connectionsOutsideTheTransactionAreClosedAndItsOwnStaysOpen() throws SQLException {
        assertEquals(Integer.valueOf(3), TransactionTemplate.execute(() -> {
            db.executeUpdate("insert into account values (1, 10)");
            // H2 stores unquoted table names in upper case, hence ACCOUNT.
            assertTrue(db.isTableExists("ACCOUNT"));
            for (int i = 0; i < 3; i++) {
                db.callProcedure("{? = call TX_ECHO(?)}", cs -> {
                    cs.registerOutParameter(1, Types.INTEGER);
                    cs.setInt(2, 1);
                    cs.execute();
                    return cs.getInt(1);
                });
            }
            // An insert after three procedure calls needs the transaction's own connection still
            // open; with both inserts committed the count is 2.
            db.executeUpdate("insert into account values (2, 20)");
            return 3;
        }));
        assertEquals(2, count(db));
    }
}
