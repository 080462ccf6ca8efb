package com.obrifen.jdbc.jpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obrifen.jdbc.DBFactory;
import com.obrifen.jdbc.JdbcHandler;
import com.obrifen.jdbc.annotation.ColumnMap;
import com.obrifen.jdbc.annotation.Id;
import com.obrifen.jdbc.annotation.PK;
import com.obrifen.jdbc.annotation.Table;

import java.sql.SQLException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class EntityMethodsTest {

    /**
     * The table has no columns for the static or the transient field, so saving depends on both
     * being left out.
     */
    @Table("jpa_account")
    public static class Account {
        static int instances;
        @Id(generator = IdGeneratorType.AUTO)
        Long id;
        @ColumnMap(alias = "owner_name")
        String owner;
        Integer balance;
        transient String note = "not a column";

        public Account() {
        }

        Account(String owner, Integer balance) {
            this.owner = owner;
            this.balance = balance;
        }
    }

    /**
     * Counter rows share the id series with Account, and the primitive long id still receives the
     * generated key.
     */
    @Table("jpa_account")
    public static class Counter {
        @Id(generator = IdGeneratorType.AUTO)
        long id;
        @ColumnMap(alias = "owner_name")
        String owner = "counter";
    }

    /**
     * With no Table annotation, its rows go to a table named ticket, which the sequence test
     * creates.
     */
    public static class Ticket {
        @Id(generator = IdGeneratorType.SEQUENCE, sequence = "ticket_no")
        Long id;
        String title;
    }

    public static class Tag {
        /**
         * The key has no generator, so save must choose between insert and update by itself.
         */
        @PK
        String code;
        String label;
    }

    public static class Keyless {
        String value;
    }

    private JdbcHandler db;

    @Before
    public void setUp() throws SQLException {
        db = DBFactory.create("jpa", "jdbc:h2:mem:jpa;DB_CLOSE_DELAY=-1", "sa", "");
        db.executeUpdate("drop table if exists jpa_account");
        // Recreating the table restarts auto_increment, so the id checks below can expect 1, 2 and
        // 3.
        db.executeUpdate("create table jpa_account (id bigint auto_increment primary key, owner_name varchar(20), balance int)");
        db.executeUpdate("drop table if exists tag");
        db.executeUpdate("create table tag (code varchar(10) primary key, label varchar(20))");
    }

    @Test
    public void saveInsertsWithGeneratedKeyThenUpdatesAnExistingRow() {
        Account ann = new Account("ann", 10);
        // save returns the same object and writes the generated key into it, so the first row gets
        // id 1.
        assertSame(ann, db.save(ann));
        assertEquals(Long.valueOf(1), ann.id);
        ann.balance = 15;
        // With the id now set, this save updates the row instead of inserting one, and the count
        // stays at 1.
        db.save(ann);
        Account found = db.findById(Account.class, 1L);
        assertEquals("ann", found.owner);
        assertEquals(Integer.valueOf(15), found.balance);
        assertEquals(Long.valueOf(1), db.countAll(Account.class));
        Counter first = new Counter();
        Counter second = new Counter();
        db.save(first);
        db.save(second);
        // The two Counter rows take ids 2 and 3, after ann's row in the shared table.
        assertEquals(3, second.id);
        assertEquals(Long.valueOf(3), db.countAll(Account.class));

        Tag tag = new Tag();
        tag.code = "t1";
        db.save(tag);
        tag.label = "first";
        // A second save with the same code updates the label instead of inserting a duplicate key.
        db.save(tag);
        assertEquals("first", db.findById(Tag.class, "t1").label);
    }

    @Test
    public void saveDrawsTheKeyFromTheSequence() throws SQLException {
        JdbcHandler seqDb = DBFactory.create("seq_ds");
        // The sequence table is keyed by sequence name, and the first value drawn for ticket_no is
        // expected to be 1.
        seqDb.executeUpdate("create table if not exists gdk_sequences (seq_name varchar(50) primary key, seq_value bigint)");
        seqDb.executeUpdate("create table if not exists ticket (id bigint primary key, title varchar(20))");
        Ticket ticket = new Ticket();
        ticket.title = "first";
        seqDb.save(ticket);
        assertEquals(Long.valueOf(1), ticket.id);
        assertEquals("first", seqDb.findById(Ticket.class, 1L).title);
    }

    @Test
    public void updateSetsTheNonNullFieldsOfTheRow() {
        Account ann = db.save(new Account("ann", 10));
        // owner is null, so update leaves owner_name as 'ann' and changes only balance, to 20.
        Account change = new Account(null, 20);
        change.id = ann.id;
        assertEquals(1, db.update(change));
        Account found = db.findById(Account.class, ann.id);
        assertEquals("ann", found.owner);
        assertEquals(Integer.valueOf(20), found.balance);
    }

    @Test
    public void deleteTakesAWhereWithOrWithoutKeywordOrAWholeStatement() {
        // Rows p1 to p5 get ids and balances 1 to 5. The four deletes remove ids 1 to 4, which
        // leaves p5 as the one row counted and then removed by deleteAll.
        for (int i = 1; i <= 5; i++) {
            db.save(new Account("p" + i, i));
        }
        assertEquals(1, db.deleteById(Account.class, 1L));
        assertEquals(1, db.delete(Account.class, "balance = ?", 2));
        assertEquals(1, db.delete(Account.class, "where owner_name = ?", "p3"));
        assertEquals(1, db.delete(Account.class, "delete from jpa_account where balance = ?", 4));
        assertEquals(Long.valueOf(1), db.count(Account.class, "balance > ?", 0));
        assertEquals(1, db.deleteAll(Account.class));
    }

    @Test
    public void findQueriesRunLazilyAndMapColumns() {
        db.save(new Account("ann", 10));
        // All three lists exist before bob is saved, yet the checks see bob, so each query runs on
        // first access.
        List<Account> all = db.findAll(Account.class);
        List<Account> rich = db.find(Account.class, "where balance >= ?", 20);
        List<Account> bySql = db.findBySQL(Account.class, "select * from jpa_account where owner_name like ?", "b%");
        db.save(new Account("bob", 20));
        assertEquals(2, all.size());
        assertEquals("bob", rich.get(0).owner);
        assertEquals(1, bySql.size());
        assertEquals("ann", db.findOne(Account.class, "balance < ?", 15).owner);
        // When no row matches, findOne gives null.
        assertNull(db.findOne(Account.class, "balance > ?", 100));
        assertEquals(Long.valueOf(1), db.count(Account.class, "where owner_name = ?", "ann"));
    }

    @Test
    public void brokenStatementsAndKeylessEntitiesFailWithJpaException() {
        try {
            // The bad column fails only when size() forces the lazy query, while delete fails at
            // once.
            db.find(Account.class, "no_such_column = 1").size();
            fail();
        } catch (JpaException expected) {
        }
        try {
            db.delete(Account.class, "no_such_column = 1");
            fail();
        } catch (JpaException expected) {
        }
        try {
            // An entity with no Id or PK field fails with a message that names its class.
            db.findById(Keyless.class, 1);
            fail();
        } catch (JpaException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(Keyless.class.getName()));
        }
    }
}
