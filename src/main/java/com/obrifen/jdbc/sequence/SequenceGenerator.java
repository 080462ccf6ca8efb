package com.obrifen.jdbc.sequence;

import java.sql.Connection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SequenceGenerator
 * <p>
 * Each SequenceGenerator must be configured to use a table in the database
 * that will be used to hold the counters for the different sequences being
 * generated. This must be a pre-existing table.
 *
 */
public final class SequenceGenerator {

    private final ConcurrentHashMap<String, SeqInfo> cachedSequenceInfos = new ConcurrentHashMap<String, SeqInfo>(50);

    private final Sequencer sequencer;

    /**
     * creates a generator backed by the given sequence table and columns
     */
    public SequenceGenerator(String tableName, String seqNameCol, String seqValCol) {
        this.sequencer = new Sequencer(tableName, seqNameCol, seqValCol);
    }

    /**
     * put a new sequence info to sequence Generator
     */
    public SeqInfo addSeqInfo(SeqInfo seqInfo) {
        if (seqInfo == null) {
            return null;
        }

        SeqInfo seqInfoFromCache = cachedSequenceInfos.putIfAbsent(seqInfo.getName(), seqInfo);
        return (seqInfoFromCache != null) ? seqInfoFromCache : seqInfo;

    }

    /**
     * Get the next value from the given sequence, from the database, if possible.
     * If the sequence does not yet exist in the DB, it will be added.
     *
     * @param seqName Name of the sequence
     * @return The next value from the given sequence, if it could be obtained,
     * otherwise null.
     */
    public Long getNextSequenceValue(Connection conn, String seqName) {
        SeqInfo seqInfo = cachedSequenceInfos.get(seqName);
        if (seqInfo == null) {
            SeqInfo newSeqInfo = new SeqInfo.Builder(seqName).build();
            // put succeeded and return previous value if it already exists
            seqInfo = cachedSequenceInfos.putIfAbsent(seqName, newSeqInfo);
            if (seqInfo == null) {
                seqInfo = newSeqInfo;
            }
        }
        return sequencer.getNextSequenceValue(conn, seqInfo);
    }

}
