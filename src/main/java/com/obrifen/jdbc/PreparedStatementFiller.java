package com.obrifen.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * 
 * PreparedStatement callback.
 * 
 */
public interface PreparedStatementFiller {
    /**
     * Fill the parameters of {@code ps}.
     * 
     * @param ps
     *            PreparedStatement
     * @throws SQLException
     *             SQLException
     */
    void fillParams(PreparedStatement ps) throws SQLException;
}
