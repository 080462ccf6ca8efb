/*
 * Checks how SQLType.getSQLType classifies statement text and whether the result counts as a read,
 * and that unrecognised text throws SQLException.
 */
package com.obrifen.jdbc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.SQLException;

import org.junit.Test;

public class SQLTypeTest {

    @Test
    public void keywordsFollowedByAnyWhitespaceAreRecognised() throws SQLException {
        assertEquals(SQLType.SELECT, SQLType.getSQLType("SELECT\n* FROM t"));
        assertEquals(SQLType.UPDATE, SQLType.getSQLType("update\tt set a = 1"));
        // A trailing for update, even after newlines, gives SELECT_FOR_UPDATE, which isRead
        // reports as false, while show counts as a read.
        assertEquals(SQLType.SELECT_FOR_UPDATE, SQLType.getSQLType("select *\nfrom t\nwhere id = 1\nfor update"));
        // A leading block comment is skipped before the select keyword is found.
        assertEquals(SQLType.SELECT, SQLType.getSQLType("/* hint */ select 1"));
        assertTrue(SQLType.getSQLType("show tables").isRead());
        assertFalse(SQLType.getSQLType("select * from t for update").isRead());
    }

    @Test(expected = SQLException.class)
    public void unknownStatementIsRefused() throws SQLException {
        SQLType.getSQLType("merge into t");
    }
}
