/*
 * Runs a short session against the "example" datasource: gets a handler, creates and fills a
 * table, prints one page of rows and a filtered list, then closes every pool.
 */
package example;

import com.obrifen.jdbc.DBFactory;
import com.obrifen.jdbc.JdbcHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates a table on the in-memory H2 datasource of gdk-db.xml, inserts rows, then pages and filters them.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // DBFactory keeps one handler per real datasource name, so calling create("example") again
        // returns the same instance.
        JdbcHandler db = DBFactory.create("example");
        db.executeUpdate("create table book (id int auto_increment primary key, title varchar(100), published int)");
        db.executeUpdate("insert into book (title, published) values (?, ?)", new Object[] { "Dune", 1965 });
        db.executeUpdate("insert into book (title, published) values (?, ?)", new Object[] { "Neuromancer", 1984 });
        db.executeUpdate("insert into book (title, published) values (?, ?)", new Object[] { "Hyperion", 1989 });

        System.out.println("Page 2 (2 rows a page): " + db.queryForListMap("select * from book order by id", 2, 2));

        // Only "since" is put in the map, while the second bracketed condition names :title, which
        // has no entry here.
        Map<String, Object> params = new HashMap<>();
        params.put("since", 1980);
        System.out.println("Since 1980: "
                + db.queryForListMap("select title, published from book where 1 = 1 [and published >= :since] [and title = :title] order by published", params));

        // Closes every connection pool and clears the factory's handler cache, so a later create
        // builds a fresh handler.
        DBFactory.shutdownAll();
    }
}
