/*
 * Checks how a Dialect is chosen from a driver class and a JDBC URL, the paging SQL each dialect
 * appends to or wraps around a query, and how a dialect's test query reaches
 * DatabaseConfiguration. Paging takes a page number and a page size, and pages count from 1.
 */
package com.obrifen.jdbc.dialect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.obrifen.jdbc.config.DatabaseConfiguration;

import org.junit.Test;

public class DialectTest {

    private static final String SQL = "select * from t";

    @Test
    public void dialectIsChosenByDriverClassOrUrl() {
        // A known driver class decides even when the URL is unknown, as for MySQL. A known URL
        // prefix decides when the driver class is unknown, as for Oracle, Vertica, Hive, Sybase
        // and SQL Server 2005.
        assertEquals(MySQLDialect.class, Dialect.getDialect("com.mysql.jdbc.Driver", "jdbc:x").getClass());
        assertEquals(MariaDBDialect.class, Dialect.getDialect("org.mariadb.jdbc.Driver", "jdbc:mariadb://h/db").getClass());
        assertEquals(OracleDialect.class, Dialect.getDialect("x", "jdbc:oracle:thin:@h:1521:db").getClass());
        assertEquals(PostgreSQLDialect.class, Dialect.getDialect("org.postgresql.Driver", "jdbc:postgresql://h/db").getClass());
        assertEquals(GreenplumDialect.class, Dialect.getDialect("com.pivotal.jdbc.GreenplumDriver", "jdbc:pivotal:greenplum://h").getClass());
        assertEquals(VerticaDialect.class, Dialect.getDialect("x", "jdbc:vertica://h/db").getClass());
        assertEquals(HiveDialect.class, Dialect.getDialect("x", "jdbc:hive2://h/db").getClass());
        assertEquals(SQLiteDialect.class, Dialect.getDialect("org.sqlite.JDBC", "jdbc:sqlite:a.db").getClass());
        assertEquals(AvaticaDialect.class, Dialect.getDialect("org.apache.calcite.avatica.remote.Driver", "jdbc:avatica:remote:url=x").getClass());
        assertEquals(DB2Dialect.class, Dialect.getDialect("com.ibm.db2.jcc.DB2Driver", "jdbc:db2://h/db").getClass());
        assertEquals(SybaseDialect.class, Dialect.getDialect("x", "jdbc:sybase:Tds:h:5000").getClass());
        assertEquals(H2Dialect.class, Dialect.getDialect("org.h2.Driver", "jdbc:h2:mem:x").getClass());
        assertEquals(HSQLDialect.class, Dialect.getDialect("org.hsqldb.jdbc.JDBCDriver", "jdbc:hsqldb:mem:x").getClass());
        // The older SQL Server driver class selects the 2000 dialect, while a jdbc:sqlserver URL
        // selects 2005.
        assertEquals(SQLServer2000Dialect.class, Dialect.getDialect("com.microsoft.jdbc.sqlserver.SQLServerDriver", "jdbc:x").getClass());
        assertEquals(SQLServer2005Dialect.class, Dialect.getDialect("x", "jdbc:sqlserver://h").getClass());
        assertEquals(UnSupportedDialect.class, Dialect.getDialect("x", "jdbc:unknown:x").getClass());
        // A null driver class gives the unsupported dialect even with an H2 URL.
        assertEquals(UnSupportedDialect.class, Dialect.getDialect(null, "jdbc:h2:mem:x").getClass());
    }

    @Test
    public void eachDialectPagesInItsOwnSyntax() {
        // Page 3 of size 10 starts after (3 - 1) * 10 = 20 rows, and MySQL writes the offset
        // before the count.
        assertEquals(SQL + " LIMIT 20, 10", new MySQLDialect().getPaginationSQL(SQL, 3, 10));
        assertEquals(SQL + " LIMIT 10 OFFSET 20", new PostgreSQLDialect().getPaginationSQL(SQL, 3, 10));
        // Page 0 still yields offset 0, not -10.
        assertEquals(SQL + " LIMIT 10 OFFSET 0", new H2Dialect().getPaginationSQL(SQL, 0, 10));
        assertEquals(SQL + " LIMIT 10 OFFSET 20", new SQLiteDialect().getPaginationSQL(SQL, 3, 10));
        assertEquals(SQL + " LIMIT 10 OFFSET 20", new HSQLDialect().getPaginationSQL(SQL, 3, 10));
        assertEquals(SQL + " LIMIT 10 OFFSET 20", new VerticaDialect().getPaginationSQL(SQL, 3, 10));
        assertEquals(SQL + " LIMIT 10 OFFSET 20", new GreenplumDialect().getPaginationSQL(SQL, 3, 10));
        assertEquals(SQL + " LIMIT 20, 10", new HiveDialect().getPaginationSQL(SQL, 3, 10));
        assertEquals(SQL + " OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY", new AvaticaDialect().getPaginationSQL(SQL, 3, 10));
        // DB2 numbers the rows instead, so page 3 of size 10 keeps row numbers 21 to 30.
        assertEquals("SELECT * FROM (SELECT TMP_.*, ROWNUMBER() OVER() AS RN_ FROM (" + SQL
                + ") AS TMP_) AS TB_TMP_ WHERE TB_TMP_.RN_ > 20 AND TB_TMP_.RN_ <= 30", new DB2Dialect().getPaginationSQL(SQL, 3, 10));
        try {
            // The unsupported dialect refuses to page and throws.
            new UnSupportedDialect().getPaginationSQL(SQL, 1, 10);
            fail();
        } catch (UnSupportedDialectException expected) {
        }
    }

    @Test
    public void dialectsWithoutTestSqlLeaveThePoolWithoutOne() {
        // An empty test query from the dialect becomes null in the configuration. For H2, the
        // four-argument form with no driver class still yields select 1.
        assertEquals("", new SybaseDialect().getTestSQL());
        assertNull(new DatabaseConfiguration("sybase", "x.Driver", "jdbc:sybase:Tds:h:5000", "u", "p").getTestSQL());
        assertEquals("select 1", new DatabaseConfiguration("h2", "jdbc:h2:mem:x", "u", "p").getTestSQL());
    }
}
