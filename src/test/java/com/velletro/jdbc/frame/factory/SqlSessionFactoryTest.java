/*
 * Checks where a factory's sessions get their connections: from the default configuration, from a
 * JNDI name read from datasource.properties, and from a factory subclass picked by class name.
 */
package com.velletro.jdbc.frame.factory;

import com.velletro.jdbc.frame.session.SqlSession;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

import javax.naming.InitialContext;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;

import static org.junit.jupiter.api.Assertions.*;

class SqlSessionFactoryTest {

    //按类名创建的子类工厂
    public static class ShopFactory extends DefaultSqlSessionFactory {
    }

    @Test
    void dataSourceClassGivesConnectionWithAutoCommitOff() throws Exception {
        SqlSession session = SqlSessionFactory.newInstance().getSqlSession();
        try {
            Connection connection = session.getConnection();
            DatabaseMetaData metaData = connection.getMetaData();
            assertEquals("jdbc:h2:mem:shop", metaData.getURL());
            //user 在 loginTimeout 之后设置，数字转换失败时不会设置
            assertEquals("SA", metaData.getUserName());
            // Auto-commit being off is what lets commit and rollback in other tests publish or
            // undo work.
            assertFalse(connection.getAutoCommit());
        } finally {
            session.closeSession();
        }
    }

    @Test
    void dataSourceJndiIsLookedUpUnderCompEnv() throws Exception {
        JdbcDataSource jndiSource = new JdbcDataSource();
        jndiSource.setURL("jdbc:h2:mem:jndi");
        // The properties give only jdbc/shop, so the URL check passes only if the factory adds the
        // java:comp/env/ prefix before the lookup.
        new InitialContext().bind("java:comp/env/jdbc/shop", jndiSource);
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        // This loader answers datasource.properties with one line and passes every other resource
        // to the parent loader.
        thread.setContextClassLoader(new ClassLoader(old) {
            @Override
            public InputStream getResourceAsStream(String name) {
                if ("datasource.properties".equals(name)) {
                    return new ByteArrayInputStream("dataSourceJNDI=jdbc/shop".getBytes());
                }
                return super.getResourceAsStream(name);
            }
        });
        SqlSession session = null;
        try {
            session = new DefaultSqlSessionFactory().getSqlSession();
            assertEquals("jdbc:h2:mem:jndi", session.getConnection().getMetaData().getURL());
        } finally {
            // Restoring the loader keeps later tests on the normal datasource.properties.
            thread.setContextClassLoader(old);
            if (session != null) {
                session.closeSession();
            }
        }
    }

    @Test
    void newInstanceByNameNeedsSubclass() {
        // ShopFactory is public and static, so it needs no enclosing instance to be created by
        // name. String is not a factory and the last name resolves to no class; both end in
        // RuntimeException.
        assertTrue(SqlSessionFactory.newInstance(ShopFactory.class.getName()) instanceof ShopFactory);
        assertThrows(RuntimeException.class, () -> SqlSessionFactory.newInstance("java.lang.String"));
        assertThrows(RuntimeException.class, () -> SqlSessionFactory.newInstance("com.velletro.NoSuchFactory"));
    }
}
