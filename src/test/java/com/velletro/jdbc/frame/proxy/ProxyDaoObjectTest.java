/*
 * Runs CustomerDao and a small TallyDao through a session's proxy against the customer table,
 * checking affected-row counts, row-to-object mapping, numeric conversion and how database errors
 * are wrapped. openSession gives each test a new session and an empty table, and closeSession ends
 * it. The last test captures standard output to check what ProxyDaoObject.main prints.
 */
package com.velletro.jdbc.frame.proxy;

import com.velletro.jdbc.frame.annotation.ColName;
import com.velletro.jdbc.frame.annotation.SQL;
import com.velletro.jdbc.frame.example.Customer;
import com.velletro.jdbc.frame.example.CustomerDao;
import com.velletro.jdbc.frame.factory.SqlSessionFactory;
import com.velletro.jdbc.frame.session.SqlSession;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ProxyDaoObjectTest {

    //COUNT(*) 返回 Long，写入 int 属性；note 的列名为空，不赋值
    public static class Tally {
        @ColName("total")
        private int total;
        @ColName(" ")
        private String note;

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public String getNote() {
            return note;
        }

        public void setNote(String note) {
            this.note = note;
        }
    }

    public interface TallyDao {
        /**
         * The database does return 'set' for note, so a null note shows the blank column name is
         * skipped rather than matched.
         */
        @SQL(value = "select count(*) as total, 'set' as note from customer", resultType = Tally.class)
        Tally tally();

        //COUNT(*) 返回 Long，按 int 返回
        @SQL("select count(*) from customer")
        int total();

        //小数不能写入 int 属性，整行失败
        @SQL(value = "select 2.5 as total", resultType = Tally.class)
        Tally decimalTally();
    }

    private SqlSession session;
    private CustomerDao dao;

    @BeforeEach
    void openSession() throws SQLException {
        session = SqlSessionFactory.newInstance().getSqlSession();
        dao = session.getMapper(CustomerDao.class);
        // The table must exist before the raw delete, which clears rows left by earlier tests so
        // that counts such as 2L start from zero.
        dao.createTable();
        try (Statement statement = session.getConnection().createStatement()) {
            statement.executeUpdate("delete from customer");
        }
    }

    @AfterEach
    void closeSession() {
        session.closeSession();
    }

    @Test
    void updatesReturnAffectedRows() {
        assertEquals(1, dao.insert(new Customer(1, "张三", "北京")));
        Map<String, Object> lisi = new HashMap<>();
        lisi.put("id", 2);
        lisi.put("name", "李四");
        lisi.put("address", "上海");
        assertEquals(1, dao.insertMap(lisi));
        assertEquals(1, dao.updateAddress(1, "广州"));
        // A missing id is not an error: the update reports 0 rows, as does deleting id 1 a second
        // time.
        assertEquals(0, dao.updateAddress(9, "广州"));
        assertEquals(1, dao.delete(1));
        assertEquals(0, dao.delete(1));

        // Only the Map-inserted row is left, and its name and address show that the Map keys were
        // read.
        List<Customer> rest = dao.findAll();
        assertEquals(1, rest.size());
        assertEquals("李四", rest.get(0).getName());
        assertEquals("上海", rest.get(0).getAddress());
    }

    @Test
    void selectsMapRowsAndValues() {
        dao.insert(new Customer(1, "张三", "北京"));
        dao.insert(new Customer(2, "李四", "上海"));

        List<Customer> all = dao.findAll();
        assertEquals(2, all.size());
        // findAll sorts by id, so index 1 is id 2.
        assertEquals(2, all.get(1).getId());
        assertEquals("李四", all.get(1).getName());
        assertEquals("北京", dao.findById(1).getAddress());
        // A single-row query that matches nothing gives null, not an exception.
        assertNull(dao.findById(3));
        assertEquals(2L, dao.count());

        TallyDao tallyDao = session.getMapper(TallyDao.class);
        Tally tally = tallyDao.tally();
        assertEquals(2, tally.getTotal());
        assertNull(tally.getNote());
        assertEquals(2, tallyDao.total());
        assertThrows(RuntimeException.class, tallyDao::decimalTally);
    }

    @Test
    void rejectedStatementCarriesDatabaseMessage() {
        dao.insert(new Customer(1, "张三", "北京"));
        // Reusing id 1 breaks the primary key; the wrapper keeps the SQLException as its cause and
        // includes its message.
        RuntimeException e = assertThrows(RuntimeException.class, () -> dao.insert(new Customer(1, "张三", "北京")));
        assertTrue(e.getCause() instanceof SQLException);
        assertTrue(e.getMessage().contains(e.getCause().getMessage()));
    }

    @Test
    void mainPrintsPlaceholdersAndNames() {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output goes to an auto-flushing buffer, and System.out is restored in finally even if
        // main throws.
        System.setOut(new PrintStream(out, true));
        try {
            ProxyDaoObject.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        // trim drops the final line break and \R splits on any line ending, giving six lines that
        // alternate placeholder and bare name in column order.
        assertEquals(Arrays.asList("#{id}", "id", "#{name}", "name", "#{address}", "address"),
                Arrays.asList(out.toString().trim().split("\\R")));
    }
}
