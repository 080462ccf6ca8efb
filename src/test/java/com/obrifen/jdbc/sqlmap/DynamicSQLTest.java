/*
 * Checks dynamic SQL. Named parameters such as :min become ? placeholders, and each bracketed
 * section is kept only when its parameters have values. setUp rebuilds users with ann 20, bob 30
 * and cid 40. One test runs every map-taking JdbcHandler overload on the same filtered query.
 * Others parse SQL through SQLMapper.parseSQL and compare the generated text and values. They
 * cover nested sections, collection expansion, dotted names read from beans and maps, text
 * placeholders, escapes and an unmatched bracket.
 */
package com.obrifen.jdbc.sqlmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obrifen.jdbc.DBFactory;
import com.obrifen.jdbc.JdbcHandler;
import com.obrifen.jdbc.sqlmap.UserMapper.User;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class DynamicSQLTest {

    /**
     * With min 25 and skip cid, the outer section keeps bob and cid, the inner one removes cid,
     * and the names section drops because names is unset; only bob remains.
     */
    private static final String WHERE = " from users where 1 = 1 [and age > :min [and name <> :skip]] [and name in (:names)]";

    private JdbcHandler db;

    @Before
    public void setUp() throws SQLException {
        db = DBFactory.create("dynamic", "jdbc:h2:mem:dynamic;DB_CLOSE_DELAY=-1", "sa", "");
        db.executeUpdate("drop table if exists users");
        db.executeUpdate("create table users (id bigint auto_increment primary key, name varchar(50), age int)");
        for (Object[] row : new Object[][] { { "ann", 20 }, { "bob", 30 }, { "cid", 40 } }) {
            // Binds :0 and :1 from the row, so the first insert stores ann with age 20.
            db.executeUpdate("insert into users (name, age) values (:0, :1)", params("0", row[0], "1", row[1]));
        }
    }

    /**
     * Builds a map from alternating keys and values. Keys must be Strings, and an odd count fails
     * on the missing last value.
     */
    private static Map<String, Object> params(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static PreparedSQL parse(String sql, Map<String, Object> params) {
        return SQLMapper.getMapper().parseSQL(sql, params);
    }

    @Test
    public void everyMapOverloadBindsAndDropsSections() throws SQLException {
        Map<String, Object> p = params("min", 25, "skip", "cid");
        String count = "select count(*)" + WHERE;
        String names = "select name" + WHERE + " order by id";
        assertEquals(Long.valueOf(1), db.queryForLong(count, p));
        assertEquals(Integer.valueOf(1), db.queryForInteger(count, p));
        // count(*) comes back from H2 as a bigint, so queryForObject yields 1L.
        assertEquals(1L, db.queryForObject(count, p));
        assertEquals("bob", db.queryForArray(names, p)[0]);
        assertEquals(1, db.queryForListArray(names, p).size());
        assertEquals(1, db.queryForListArray(names, p, 1, 10).size());
        assertEquals("bob", db.queryForMap(names, p).get("name"));
        assertEquals(1, db.queryForListMap(names, p).size());
        assertEquals(1, db.queryForListMap(names, p, 1, 10).size());
        assertEquals("bob", db.queryForBean(String.class, names, p));
        assertEquals(Arrays.asList("bob"), db.queryForList(String.class, names, p));
        assertEquals(Arrays.asList("bob"), db.queryForList(String.class, names, p, 1, 10));
        assertEquals(Arrays.asList("bob"), db.query(names, (rs, n) -> rs.getString(1), p));
        assertEquals(Arrays.asList("bob"), db.query(names, (rs, n) -> rs.getString(1), p, 1, 10));
        assertEquals("bob", db.query(names, rs -> rs.next() ? rs.getString(1) : null, p));
        assertEquals("bob", db.query(names, rs -> rs.next() ? rs.getString(1) : null, p, 1, 10));
        List<Object> streamed = new ArrayList<>();
        // Each stream call gets bob first. The final call, flagged last, adds n, which is 1 here,
        // so the list ends as bob, 1, bob, 1.
        db.streamQuery(names, p, (row, n, last) -> streamed.add(last ? n : row.get("name")), 10);
        db.streamQuery(String.class, names, p, (name, n, last) -> streamed.add(last ? n : name), 10);
        assertEquals(Arrays.<Object> asList("bob", 1, "bob", 1), streamed);
        assertEquals(1, db.executeUpdate("update users set age = :age where name = :name", params("age", 31, "name", "bob")));
        // Three rows exist, so the generated key returned for dan is 4.
        assertEquals(4, db.executeUpdate("insert into users (name) values (:name)", params("name", "dan"), true));
    }

    @Test
    public void nestedSectionsDropTheirOwnValues() {
        // Only b has a value, but the outer section needs a. The whole outer section is dropped
        // together with its inner one, leaving no parameters.
        PreparedSQL onlyInner = parse("select 1 where 1 = 1 [ and a = :a [ and b = :b ] ]", params("b", 2));
        assertEquals("select 1 where 1 = 1 ", onlyInner.getPreparedStatementSQL());
        assertEquals(0, onlyInner.getPreparedStatementParameterValues().length);

        // Only a has a value, so the inner section drops and the outer one keeps its text. The
        // brackets vanish, but their surrounding spaces stay in the output.
        PreparedSQL onlyOuter = parse("select 1 where 1 = 1 [ and a = :a [ and b = :b ] ]", params("a", 1));
        assertEquals("select 1 where 1 = 1  and a = ?  ", onlyOuter.getPreparedStatementSQL());
        assertArrayEquals(new Object[] { 1 }, onlyOuter.getPreparedStatementParameterValues());
    }

    @Test
    public void collectionsExpandAndNestedNamesReadBeansAndMaps() throws SQLException {
        // The list expands into one placeholder per element; the int array on the next line
        // expands the same way.
        assertEquals(Long.valueOf(2), db.queryForLong("select count(*) from users where name in (:names)", params("names", Arrays.asList("ann", "bob"))));
        assertEquals(Long.valueOf(2), db.queryForLong("select count(*) from users where age in (:ages)", params("ages", new int[] { 20, 40 })));
        // :u.age reads age from the User bean, which is 30 and matches bob; :m.age reads the age
        // key of a nested map, which is 40 and matches cid.
        assertEquals("bob", db.queryForObject("select name from users where age = :u.age", params("u", new User("x", 30))));
        assertEquals("cid", db.queryForObject("select name from users where age = :m.age", params("m", params("age", 40))));
    }

    @Test
    public void placeholdersAreTextAndEscapesStayLiteral() {
        // #{...} and ${...} are replaced by their values as plain text, not bound as parameters.
        assertEquals("select * from users order by age", parse("select * from #{table} order by ${col}", params("table", "users", "col", "age")).getPreparedStatementSQL());
        // Backslashes keep [ ] and : literal. The quoted ':x' stays as text too, since it is not
        // turned into a placeholder.
        assertEquals("select ':x', a [1] from t where b = :b", parse("select ':x', a \\[1\\] from t where b = \\:b", params()).getPreparedStatementSQL());
        // A parameter outside any section stays in the SQL and is bound as null when it has no
        // value.
        assertNull(parse("select :a", params()).getPreparedStatementParameterValues()[0]);
    }

    @Test(expected = DynamicSQLSyntaxException.class)
    public void unmatchedBracketIsASyntaxError() {
        parse("select 1 [ and a = :a", params("a", 1));
    }
}
