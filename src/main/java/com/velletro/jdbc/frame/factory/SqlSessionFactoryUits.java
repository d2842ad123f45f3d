/*
 * Binds one SqlSession per thread through a ThreadLocal, created lazily from a shared default
 * factory. Callers fetch the session or a mapper, then commit or roll back, and finally close it.
 * Commit and rollback do nothing when the thread holds no session.
 */
package com.velletro.jdbc.frame.factory;

import com.velletro.jdbc.frame.session.SqlSession;

//从当前线程得到一个SqlSession会话
public final class SqlSessionFactoryUits {
    //创建一个与本线程绑定的变量
    private static final ThreadLocal<SqlSession> THREAD_LOCAL = new ThreadLocal<>();
    /**
     * Created during class initialization, so a data source configuration failure surfaces on
     * first use of this class.
     */
    private static SqlSessionFactory factory = SqlSessionFactory.newInstance();
    private SqlSessionFactoryUits(){}

    public static SqlSession getCurrentSqlSession(){
        //从ThreadLocal中获取
        SqlSession sqlSession = THREAD_LOCAL.get();
        // The first call on a thread opens a connection; later calls on that thread reuse it until
        // closeCurrentSession.
        if (sqlSession == null){
            //当本线程中还没有session对象时，就新建
            sqlSession = factory.getSqlSession();//创建一个会话
            THREAD_LOCAL.set(sqlSession);//将连接设置到本线程中
        }
        return sqlSession;
    }

    public static <T> T getCurrentMapper(Class<T> mapperClass){
        SqlSession sqlSession = getCurrentSqlSession();
        // The mapper runs on this thread's session, so its statements share the thread's
        // transaction.
        return sqlSession.getMapper(mapperClass);
    }

    public static void closeCurrentSession(){
        SqlSession sqlSession = THREAD_LOCAL.get();
        if(sqlSession != null){
            // Removed before closing, so the thread gets a new session next time even if closing
            // throws.
            THREAD_LOCAL.remove();//移除关联session
            sqlSession.closeSession();//关闭连接session
        }
    }

    public static void commit(){
        SqlSession sqlSession = THREAD_LOCAL.get();
        if(sqlSession != null){
            sqlSession.commit();//提交事务
        }
    }

    public static void rollback(){
        SqlSession sqlSession = THREAD_LOCAL.get();
        if(sqlSession != null){
            sqlSession.rollback();//回滚事务
        }
    }
}
