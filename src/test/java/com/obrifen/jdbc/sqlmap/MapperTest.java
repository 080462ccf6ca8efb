/*
 * Checks mapper interfaces returned by db.getMapper. The tests cover the annotated UserMapper, the
 * XML-backed FileUserMapper and LocatedMapper with its script and file location. Each test
 * rebuilds the users table and registers H2 aliases whose result sets carry procedure OUT values
 * in a fixed column. The proxies are expected to run every kind of method, including batches in
 * three argument forms. They also answer toString, equals and hashCode themselves. The last test
 * shows that a file catalogue is read again after its file changes.
 */
package com.obrifen.jdbc.sqlmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obrifen.jdbc.DBFactory;
import com.obrifen.jdbc.JdbcHandler;
import com.obrifen.jdbc.sqlmap.UserMapper.User;
import com.obrifen.jdbc.util.PageBounds;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.h2.tools.SimpleResultSet;
import org.junit.Before;
import org.junit.Test;

public class MapperTest {

    /** The H2 procedure USER_AGE_PLUS(age, out): its second column is the OUT value. */
    public static ResultSet agePlus(int age, Integer out) {
        // Returns one row holding the input age and age + 10 in RESULT, so an input of 42 gives
        // 52.
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("AGE", Types.INTEGER, 10, 0);
        rs.addColumn("RESULT", Types.INTEGER, 10, 0);
        rs.addRow(age, age + 10);
        return rs;
    }

    /** The H2 procedure USER_LABEL(name, age, out): its third column is the OUT value. */
    public static ResultSet label(String name, Integer age, String out) {
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("NAME", Types.VARCHAR, 50, 0);
        rs.addColumn("AGE", Types.INTEGER, 10, 0);
        rs.addColumn("RESULT", Types.VARCHAR, 50, 0);
        // Nulls print as "-", so a call with no name and no age gives "-/-".
        rs.addRow(name, age, (name == null ? "-" : name) + "/" + (age == null ? "-" : age));
        return rs;
    }

    private JdbcHandler db;

    @Before
    public void setUp() throws SQLException {
        db = DBFactory.create("mapper", "jdbc:h2:mem:mapper;DB_CLOSE_DELAY=-1", "sa", "");
        db.executeUpdate("drop table if exists users");
        // The table is recreated for each test, so ids start at 1 and row counts start at zero.
        db.executeUpdate("create table users (id bigint auto_increment primary key, name varchar(50), age int)");
        db.executeUpdate("create alias if not exists USER_AGE_PLUS for \"" + MapperTest.class.getName() + ".agePlus\"");
        db.executeUpdate("create alias if not exists USER_LABEL for \"" + MapperTest.class.getName() + ".label\"");
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    public void annotatedMapperRunsEachKindOfMethod() {
        UserMapper m = db.getMapper(UserMapper.class);
        assertEquals(1, m.add(new User("ann", 30)));
        m.addByPosition("bob", 40);
        assertEquals(1, m.setAge(map("name", "bob", "age", 41)));
        assertEquals(2L, m.count());
        assertEquals(41, m.byName("bob").age);
        assertEquals("ann", m.mapByName("ann").get("name"));
        assertArrayEquals(new Object[] { "bob", 41 }, m.rowByName("bob"));
        assertEquals(Integer.valueOf(30), m.firstAge()[0]);
        // Expects a page holding only the second user, bob.
        assertEquals("bob", m.all(new PageBounds(2, 1)).get(0).name);
        // Only bob, now 41, is older than 35. With null the condition is dropped and both users
        // return.
        assertEquals(1, m.maps(35).size());
        assertEquals(2, m.maps(null).size());
        assertEquals(Arrays.asList("ann", "bob"), m.names());
        assertEquals(41, m.rows().get(1)[1]);
        assertEquals(52, m.agePlus(42));
        assertEquals("-/-", m.label(null, null));
        assertEquals(1, m.remove("ann"));
        // After ann is removed, one user remains.
        assertEquals("users: 1", m.describe());
        // A static interface method runs directly, not through the proxy.
        assertEquals("static", UserMapper.unmapped());
    }

    @Test
    public void batchMapperMethodsTakeEachArgumentForm() {
        UserMapper m = db.getMapper(UserMapper.class);
        assertEquals(2, m.addSqls(new String[] { "insert into users (name) values ('s1')", "insert into users (name) values ('s2')" }).length);
        assertEquals(3, m.addRows(Arrays.asList(new Object[] { "r1", 1 }, new Object[] { "r2", 2 }, new Object[] { "r3", 3 })).length);
        m.addUsers(Arrays.asList(new User("u1", 1), new User("u2", 2)), (ps, u) -> {
            ps.setString(1, u.name);
            ps.setInt(2, u.age);
        });
        // Two SQL strings, three parameter rows and two beans make seven rows.
        assertEquals(7L, m.count());
    }

    @Test
    public void proxyAnswersObjectMethodsItself() {
        UserMapper m = db.getMapper(UserMapper.class);
        assertTrue(m.toString().contains(UserMapper.class.getName()));
        assertEquals(m, m);
        // Each getMapper call gives a new proxy, and equals compares by identity.
        assertNotEquals(m, db.getMapper(UserMapper.class));
        assertEquals(System.identityHashCode(m), m.hashCode());
    }

    @Test
    public void xmlMapperFileBesideTheInterfaceNameSuppliesTheStatements() {
        FileUserMapper m = db.getMapper(FileUserMapper.class);
        assertEquals(1, m.add(map("name", "ann", "age", 30)));
        // ann took id 1, so bob's generated key is 2.
        assertEquals(2L, m.addReturningKey(map("name", "bob", "age", 40)));
        assertEquals(2, m.addRows(Arrays.asList(new Object[] { "c", 1 }, new Object[] { "d", 2 })).length);
        assertEquals(Arrays.asList("ann", "bob"), m.names(map("min", 10)));
        // After c and d there are four rows; an empty map drops the filter and returns all of
        // them.
        assertEquals(4, m.names(Collections.<String, Object> emptyMap()).size());
    }

    @Test
    public void scriptNamesChooseTheEngine() {
        LocatedMapper m = db.getMapper(LocatedMapper.class);
        assertEquals(Integer.valueOf(1), m.one());
        try {
            // one() comes from the located XML file and succeeds. two() uses an inline @Select and
            // must fail with a message naming nashorn.
            m.two();
            fail();
        } catch (MapperSQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("nashorn"));
        }
    }

    @Test
    public void sqlCatalogueIsReadAgainWhenItsFileChanges() throws Exception {
        assertTrue(SQLMapper.getMapperSQLS(FileUserMapper.class).getSQL("add").startsWith("insert into users ( name, age )"));

        File file = File.createTempFile("catalogue", ".xml");
        Files.write(file.toPath(), "<mapper><select id=\"q\">select 1</select></mapper>".getBytes());
        String location = "file:" + file.getPath();
        assertEquals(Integer.valueOf(1), db.queryForInteger(SQLMapper.getMapperSQLS(location).getSQL("q"), map()));
        Files.write(file.toPath(), "<mapper><select id=\"q\">select :n</select></mapper>".getBytes());
        // Moving the modification time forward by 2000 ms makes the rewrite visible even where
        // file times have coarse resolution; the next lookup must then parse select :n and return
        // 5.
        assertTrue(file.setLastModified(file.lastModified() + 2000));
        assertEquals(Integer.valueOf(5), db.queryForInteger(SQLMapper.getMapperSQLS(location).getSQL("q"), map("n", 5)));
    }
}
