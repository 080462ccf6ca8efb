/*
 * Declares SQL statements through annotations on interface methods: inserts, updates, deletes,
 * selects with several result shapes, batches and stored-procedure calls against a users table.
 * Parameters are bound in several ways: by @Param name with dotted field access, by position as :0
 * and :1, from a Map's keys, or as ? placeholders in batch statements. Three members carry no SQL
 * annotation: describe builds text on count(), unmapped is static, and notMappable returns a
 * Runnable.
 */
package com.obrifen.jdbc.sqlmap;

import com.obrifen.jdbc.BatchPreparedStatementSetter;
import com.obrifen.jdbc.annotation.Call;
import com.obrifen.jdbc.annotation.Delete;
import com.obrifen.jdbc.annotation.Insert;
import com.obrifen.jdbc.annotation.Param;
import com.obrifen.jdbc.annotation.Select;
import com.obrifen.jdbc.annotation.Update;
import com.obrifen.jdbc.util.PageBounds;

import java.util.List;
import java.util.Map;

public interface UserMapper {

    /**
     * Holds one users row in public fields; the two-argument constructor leaves id null, and add
     * inserts only name and age.
     */
    class User {
        public Long id;
        public String name;
        public int age;

        public User() {
        }

        public User(String name, int age) {
            this.name = name;
            this.age = age;
        }
    }

    /**
     * :u.name and :u.age read fields of the argument named u, and returnGeneratedKey is set while
     * the insert supplies no id column.
     */
    @Insert(value = "insert into users (name, age) values (:u.name, :u.age)", returnGeneratedKey = true)
    int add(@Param("u") User user);

    @Insert("insert into users (name, age) values (:0, :1)")
    void addByPosition(String name, int age);

    @Update("update users set age = :age where name = :name")
    int setAge(Map<String, Object> params);

    @Delete("delete from users where name = :n")
    int remove(@Param("n") String name);

    /**
     * The query casts the count to int while the method returns long.
     */
    @Select("select cast(count(*) as int) from users")
    long count();

    @Select("select * from users where name = :n")
    User byName(@Param("n") String name);

    @Select("select * from users where name = :n")
    Map<String, Object> mapByName(@Param("n") String name);

    @Select("select name, age from users where name = :n")
    Object[] rowByName(@Param("n") String name);

    @Select("select age from users order by id")
    Integer[] firstAge();

    @Select("select * from users order by id")
    List<User> all(PageBounds page);

    @Select("select * from users where 1 = 1 [and age >= :min] order by id")
    List<Map<String, Object>> maps(@Param("min") Integer min);

    @Select("select name from users order by id")
    List<String> names();

    @Select("select name, age from users order by id")
    List<Object[]> rows();

    @Insert(value = "insert into users (name, age) values ('batch', 1)", batch = true)
    int[] addSqls(String[] sqls);

    @Insert(value = "insert into users (name, age) values (?, ?)", batch = true, batchSize = 2)
    int[] addRows(List<Object[]> rows);

    @Insert(value = "insert into users (name, age) values (?, ?)", batch = true)
    int[] addUsers(List<User> users, BatchPreparedStatementSetter<User> setter);

    /**
     * The call has two placeholders for one int argument.
     */
    @Call("{call USER_AGE_PLUS(?, ?)}")
    int agePlus(int age);

    /**
     * Three placeholders stand against two arguments.
     */
    @Call("{call USER_LABEL(?, ?, ?)}")
    String label(String name, Integer age);

    default String describe() {
        return "users: " + count();
    }

    static String unmapped() {
        return "static";
    }

    default Runnable notMappable() {
        return null;
    }
}
