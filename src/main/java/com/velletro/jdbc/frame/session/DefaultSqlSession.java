/*
 * Wraps one JDBC Connection as a session: commit, rollback and close delegate to it and rethrow
 * any SQLException as a RuntimeException keeping the cause, while getMapper builds a JDK dynamic
 * proxy for a mapper interface whose calls go to a ProxyDaoObject holding this session.
 */
package com.velletro.jdbc.frame.session;

import com.velletro.jdbc.frame.proxy.ProxyDaoObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * 描述 : SqlSession接口实现类
 */
public class DefaultSqlSession implements SqlSession{

    private Connection connection;

    public DefaultSqlSession(Connection connection) {
        this.connection = connection;
    }

    @Override
    public Connection getConnection() {
        return this.connection;
    }

    @Override
    public void commit() {
        try {
            connection.commit();
        } catch (SQLException e) {
            throw new RuntimeException("事务提交失败！原因：" + e.getMessage(), e);
        }
    }

    @Override
    public void rollback() {
        try {
            connection.rollback();
        } catch (SQLException e) {
            throw new RuntimeException("事务回滚失败！原因：" + e.getMessage(), e);
        }

    }

    @Override
    public void closeSession() {
        try {
            connection.close();
        } catch (SQLException e) {
            throw new RuntimeException("连接关闭失败！原因：" + e.getMessage(), e);
        }

    }

    @Override
    public <T> T getMapper(Class<T> mapperClass) {
        //创建代理类对象
        ClassLoader loader = getClass().getClassLoader();
        Class<?>[] interfaces = {mapperClass};
        // Each proxy's handler gets this same session, so all its mappers share one connection.
        InvocationHandler handler = new ProxyDaoObject(this);
        // mapperClass must be an interface, or Proxy.newProxyInstance throws
        // IllegalArgumentException.
        return (T)Proxy.newProxyInstance(loader, interfaces, handler);
    }
}
