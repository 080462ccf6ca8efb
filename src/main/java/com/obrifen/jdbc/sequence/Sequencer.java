package com.obrifen.jdbc.sequence;

import com.obrifen.jdbc.DBException;
import com.obrifen.jdbc.util.Assert;
import com.obrifen.jdbc.util.JdbcUtils;
import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class manages generation of "sequences" using a persistent data store
 * (eg the database). A sequence is a series of ever increasing long values which
 * should never repeat. The caller nominates the "sequence name" when asking the
 * Sequencer to return the next value, thus there can be n number sequences, each
 * with their own sequence name.
 */
class Sequencer {

    private static final Logger LOGGER = LoggerFactory.getLogger(Sequencer.class);

    private final ConcurrentHashMap<String, SequenceBank> cachedSequences = new ConcurrentHashMap<String, SequenceBank>(50);

    //The table holding the sequences in the database.
    private String seqTableName;

    //The name of the column in the DB table that holds the sequence names.
    private String seqNameColName;

    //The name of the column in the DB table that holds the sequence values.
    private String seqValColName;

    /**
     * Default constructor, requires the table to use for storing the sequence data.
     *
     * @param seqTableName    The name of the table holding the sequence data in the database.
     * @param seqNameColName  The name of the column used to store the names of the sequences.
     * @param seqValColName   The name of the column used to store the values of the sequences.
     */
    public Sequencer(String seqTableName, String seqNameColName, String seqValColName) {

        Assert.notEmpty(seqTableName, "The table name of Sequencer is required!");
        Assert.notEmpty(seqNameColName, "The sequence name column of Sequencer is required!");
        Assert.notEmpty(seqValColName, "The sequence value column of Sequencer is required!");

        this.seqTableName = JdbcUtils.cleanSQLField(seqTableName);
        this.seqNameColName = JdbcUtils.cleanSQLField(seqNameColName);
        this.seqValColName = JdbcUtils.cleanSQLField(seqValColName);
    }

    /**
     * Gets the next value in sequence for the nominated sequence name from the
     * data store. If the sequence does not yet exist in the DB, it will be added.
     *
     * @param conn  The Connection to use to get the next sequence value.
     * @param seqInfo  The SeqInfo to use for to get the next value from the given sequence,
     * @return the next value from the given sequence, or null if it could not be obtained.
     */
    public Long getNextSequenceValue(Connection conn, SeqInfo seqInfo) {
        SequenceBank bank = getBank(seqInfo);
        return bank.getNextSeqValue(conn, seqInfo.getStagger());
    }

    /**
     * Forces the nominated sequence bank to discard its remaining values
     * and refill itself from the data store. Does nothing if the bank
     * has not been created yet.
     *
     * @param conn  The Connection to use to refill the bank.
     * @param seqInfo  The SeqInfo of the sequence to refresh.
     */
    public void forceBankRefresh(Connection conn, SeqInfo seqInfo) {
        SequenceBank bank = cachedSequences.get(seqInfo.getName());
        if (bank == null) return;
        bank.refresh(conn, seqInfo.getStagger());
    }

    private SequenceBank getBank(SeqInfo seqInfo) {
        String seqName = seqInfo.getName();

        SequenceBank bank = cachedSequences.get(seqName);
        if (bank == null) {
            SequenceBank newBank = new SequenceBank(seqName, seqInfo.getStartValue(), seqInfo.getBankCapacity());
            // put succeeded and return previous value if it already exists
            bank = cachedSequences.putIfAbsent(seqName, newBank);
            if (bank == null) {
                bank = newBank;
            }
        }

        return bank;
    }

    /**
     * The sequence banking for one sequence. Used to store a range of
     * sequence values taken from the DB. Falls back to DB calls when the
     * values run out.
     */
    private class SequenceBank {

        private final String seqName;
        private final long startSeqVal;
        private final int bankSize;
        private final String selectSeqStatement;
        private final String updateForLockStatement;

        // The next value to return from this bank.
        private long curSeqVal;

        // The maximum value allowed from this bank.
        private long maxSeqVal;

        //sequence bank default constructor
        private SequenceBank(String sequenceName, long startValue, int bankSize) {

            this.seqName = JdbcUtils.cleanSQLField(sequenceName);
            this.startSeqVal = startValue;
            this.bankSize = bankSize;
            this.curSeqVal = 0;
            this.maxSeqVal = 0;

            this.selectSeqStatement = "SELECT " + seqValColName + " FROM " + seqTableName + " WHERE " + seqNameColName + "='" + this.seqName + "'";
            this.updateForLockStatement = "UPDATE " + seqTableName + " SET " + seqValColName + "=" + seqValColName + " WHERE " + seqNameColName + "='" + this.seqName + "'";
        }

        /**
         * Returns the next value from this bank, advancing by a random step
         * of at most the given stagger, and refills the bank from the data
         * store when it runs out. Returns null if the refill failed.
         */
        private Long getNextSeqValue(Connection conn, int stagger) {

            int staggerNum = 1;

            if (stagger > 1) {
                staggerNum = Double.valueOf(Math.ceil(Math.random() * stagger)).intValue();
                if (staggerNum == 0) staggerNum = 1;
            }

            synchronized (this) {
                if ((curSeqVal + staggerNum) <= this.maxSeqVal) {
                    final long retSeqVal = curSeqVal;
                    curSeqVal += staggerNum;
                    return retSeqVal;
                }

                fillBank(conn, staggerNum);

                if ((curSeqVal + staggerNum) <= this.maxSeqVal) {
                    final long retSeqVal = curSeqVal;
                    curSeqVal += staggerNum;
                    return retSeqVal;
                }
            }

            LOGGER.error("Sequencer fill sequence bank failed, returning null.");
            return null;
        }

        private synchronized void refresh(Connection conn, int staggerMax) {
            this.curSeqVal = this.maxSeqVal;
            fillBank(conn, staggerMax);
        }

        private void fillBank(Connection conn, int staggerNum) {
            if ((curSeqVal + staggerNum) <= this.maxSeqVal) {
                return;
            }

            int actBankSize = bankSize;
            if (staggerNum > 1) {
                actBankSize = staggerNum * bankSize;
            }

            if (actBankSize > SeqConstant.MAX_BANK_CAPACITY) {
                actBankSize = SeqConstant.MAX_BANK_CAPACITY;
            }

            Statement stmt = null;
            ResultSet rs = null;

            try {
                if (conn == null) {
                    throw new DBException("The argument `Connection` must not be null.");
                }

                stmt = conn.createStatement();
                String sql = null;

                //Update the table which holds the counters to get a lock.
                int rowcount = stmt.executeUpdate(updateForLockStatement);

                //Insert new record if necessary.
                if (rowcount <= 0) {
                    sql = "INSERT INTO " + seqTableName + "(" + seqNameColName + "," + seqValColName + ") VALUES('" + seqName + "', " + startSeqVal + ")";
                    try {
                        stmt.executeUpdate(sql);
                    } catch (SQLException e1) {
                        //Insert failed, retry the lock update.
                        rowcount = stmt.executeUpdate(updateForLockStatement);
                        if (rowcount <= 0) {
                            throw new DBException("No rows changed when trying insert new sequence: " + seqName);
                        }
                    }
                }

                //Select the current sequence value.
                rs = stmt.executeQuery(selectSeqStatement);
                boolean found = rs.next();
                if (found) {
                    this.curSeqVal = rs.getLong(seqValColName);
                }
                rs.close();

                if (!found) {
                    throw new DBException("Failed to find the sequence record for sequence: " + seqName);
                }

                //Update the counter in the table.
                sql = "UPDATE " + seqTableName + " SET " + seqValColName + "=" + seqValColName + " + " + actBankSize + " WHERE " + seqNameColName + "='" + seqName + "'";
                rowcount = stmt.executeUpdate(sql);
                if (rowcount > 0) {
                    this.maxSeqVal = curSeqVal + actBankSize;
                } else {
                    throw new DBException("Update sequence failed, no rows changes for sequence: " + seqName);
                }
            } catch (SQLException e) {
                LOGGER.warn("Sequencer SQL Exception: " + e.getMessage());
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException ignore) {
                        LOGGER.warn("Error closing resultset in Sequencer for sequence: " + seqName, ignore);
                    }
                }
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (SQLException ignore) {
                        LOGGER.warn("Error closing statement in Sequencer for sequence: " + seqName, ignore);
                    }
                }
            }
        }
    }

}
