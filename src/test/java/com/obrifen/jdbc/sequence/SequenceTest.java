/*
 * Checks sequence numbers served from a table of name and value rows. Values are handed out from a
 * bank reserved in the table, so the stored value runs ahead of the values already returned. Each
 * test builds a handler from a named configuration, or uses a SequenceGenerator directly on a
 * plain connection. The tests cover configured start values, defaults for unlisted names, survival
 * across a new handler, and the error raised when no sequencer is configured.
 */
package com.obrifen.jdbc.sequence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obrifen.jdbc.DBFactory;
import com.obrifen.jdbc.JdbcHandler;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Test;

public class SequenceTest {

    private static JdbcHandler withTable(String name) throws SQLException {
        JdbcHandler db = DBFactory.create(name);
        // The table is created only if absent, and seq_name is its primary key, so each sequence
        // has one row.
        db.executeUpdate("create table if not exists gdk_sequences (seq_name varchar(50) primary key, seq_value bigint)");
        return db;
    }

    @Test
    public void configuredSequencesRiseInBanksAndSurviveANewHandler() throws SQLException {
        JdbcHandler db = withTable("seq_ds");
        // order_no starts at 100. After four values the table already holds 106, ahead of the last
        // value returned, because values come from a reserved bank rather than from one row update
        // per call.
        assertEquals(100, db.getNextSequenceValue("order_no"));
        assertEquals(101, db.getNextSequenceValue("order_no"));
        assertEquals(102, db.getNextSequenceValue("order_no"));
        assertEquals(103, db.getNextSequenceValue("order_no"));
        assertEquals(Long.valueOf(106), db.queryForLong("select seq_value from gdk_sequences where seq_name = 'order_no'"));
        assertEquals(1000, db.getNextSequenceValue("invoice_no"));
        // A name without configuration starts at 1 and reserves DEF_BANK_CAPACITY values, so the
        // stored value is 1 plus that capacity.
        assertEquals(1, db.getNextSequenceValue("not_listed"));
        assertEquals(Long.valueOf(1 + SeqConstant.DEF_BANK_CAPACITY), db.queryForLong("select seq_value from gdk_sequences where seq_name = 'not_listed'"));

        // Shutting down discards the in-memory bank, so a new handler must continue from the
        // stored value and never repeat 100 to 103.
        DBFactory.shutdown("seq_ds");
        assertTrue(DBFactory.create("seq_ds").getNextSequenceValue("order_no") > 103);
    }

    @Test
    public void sequencerInsideAMasterServesTheDatasource() throws SQLException {
        // The expected start value, 7, comes from the seq_ms configuration.
        assertEquals(7, withTable("seq_ms").getNextSequenceValue("ms_no"));
    }

    @Test
    public void datasourceMergedIntoAnIdenticalOneKeepsItsSequencer() throws SQLException {
        assertEquals(500, withTable("seq_merged").getNextSequenceValue("merged_no"));
    }

    @Test
    public void datasourceWithoutSequencerAsksForOne() {
        try {
            // This handler is built from a URL alone, with no sequencer configured, so the call
            // must fail with a message naming the <sequencer/> element.
            DBFactory.create("seq_none", "jdbc:h2:mem:seq_none;DB_CLOSE_DELAY=-1", "sa", "").getNextSequenceValue("x");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("<sequencer/>"));
        }
    }

    @Test
    public void generatorUsedDirectly() throws SQLException {
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:seq_direct;DB_CLOSE_DELAY=-1", "sa", "")) {
            conn.createStatement().execute("create table seqs (n varchar(20), v bigint)");
            // Rows go into table seqs, with the name in column n and the value in column v.
            SequenceGenerator generator = new SequenceGenerator("seqs", "n", "v");
            // With start 50, stagger 1 and a bank of 2, the first bank yields 50 and 51. The third
            // call, 52, needs a second bank to be read from the table.
            generator.addSeqInfo(new SeqInfo.Builder("direct").startValue(50).stagger(1).bankCapacity(2).build());
            assertEquals(Long.valueOf(50), generator.getNextSequenceValue(conn, "direct"));
            assertEquals(Long.valueOf(51), generator.getNextSequenceValue(conn, "direct"));
            assertEquals(Long.valueOf(52), generator.getNextSequenceValue(conn, "direct"));
        }
    }
}
