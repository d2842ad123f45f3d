/*
 * Checks session transactions. With two sessions from one factory, rollback discards uncommitted
 * rows and commit makes them visible to the other session. The thread-bound helpers give one
 * session per thread and a new one after close. Each test first deletes its own id and removes it
 * again at the end, so reruns start clean.
 */
package com.velletro.jdbc.frame.session;

import com.velletro.jdbc.frame.example.Customer;
import com.velletro.jdbc.frame.example.CustomerDao;
import com.velletro.jdbc.frame.factory.SqlSessionFactory;
import com.velletro.jdbc.frame.factory.SqlSessionFactoryUits;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SqlSessionTest {

    @Test
    void rollbackUndoesAndCommitPublishes() {
        SqlSessionFactory factory = SqlSessionFactory.newInstance();
        SqlSession first = factory.getSqlSession();
        SqlSession second = factory.getSqlSession();
        try {
            CustomerDao dao = first.getMapper(CustomerDao.class);
            dao.createTable();
            dao.delete(10);
            dao.insert(new Customer(10, "王五", "深圳"));
            first.rollback();
            assertNull(dao.findById(10));

            dao.insert(new Customer(10, "王五", "深圳"));
            first.commit();
            // The row is read through the other session, which sees it only after first commits.
            assertEquals("王五", second.getMapper(CustomerDao.class).findById(10).getName());
            dao.delete(10);
            first.commit();
        } finally {
            first.closeSession();
            second.closeSession();
        }
        // A closed session rejects commit with a RuntimeException.
        assertThrows(RuntimeException.class, first::commit);
    }

    @Test
    void currentSessionIsOnePerThread() throws Exception {
        //没有会话时什么也不做
        SqlSessionFactoryUits.commit();
        SqlSessionFactoryUits.rollback();
        SqlSessionFactoryUits.closeCurrentSession();

        SqlSession mine = SqlSessionFactoryUits.getCurrentSqlSession();
        assertSame(mine, SqlSessionFactoryUits.getCurrentSqlSession());
        SqlSession[] other = new SqlSession[1];
        Thread thread = new Thread(() -> {
            other[0] = SqlSessionFactoryUits.getCurrentSqlSession();
            // The worker closes its session from inside its own thread.
            SqlSessionFactoryUits.closeCurrentSession();
        });
        thread.start();
        // join waits for the worker and makes its write to other[0] visible here.
        thread.join();
        assertNotNull(other[0]);
        assertNotSame(mine, other[0]);

        CustomerDao dao = SqlSessionFactoryUits.getCurrentMapper(CustomerDao.class);
        dao.createTable();
        dao.delete(20);
        dao.insert(new Customer(20, "赵六", "杭州"));
        SqlSessionFactoryUits.rollback();
        assertNull(dao.findById(20));
        dao.insert(new Customer(20, "赵六", "杭州"));
        SqlSessionFactoryUits.commit();
        SqlSessionFactoryUits.closeCurrentSession();

        // After close, the same thread gets a new session, and a new mapper is fetched for it. The
        // delete returning 1 proves the committed row outlived the old session.
        assertNotSame(mine, SqlSessionFactoryUits.getCurrentSqlSession());
        dao = SqlSessionFactoryUits.getCurrentMapper(CustomerDao.class);
        assertEquals(1, dao.delete(20));
        SqlSessionFactoryUits.commit();
        SqlSessionFactoryUits.closeCurrentSession();
    }
}
