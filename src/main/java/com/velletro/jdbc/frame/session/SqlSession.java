package com.velletro.jdbc.frame.session;

import java.sql.Connection;

/**
 * 描述 : SqlSession接口
 */
public interface SqlSession {

    /**
     * 作用是返回 Connection 对象的。让外界访问 Connection 对象的一个入口
     */
    Connection getConnection();

    /**
     * 作用是提交事务
     */
    void commit();

    /**
     * 作用是回滚事务
     */
    void rollback();

    /**
     * 作用是关闭当前会话，释放数据库连接
     */
    void closeSession();

    /**
     * 作用是创建一个 Dao 接口的代理类对象
     */
    public <T> T getMapper(Class<T> mapperClass);
}
