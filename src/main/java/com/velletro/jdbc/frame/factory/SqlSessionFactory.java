/*
 * Abstract source of SqlSession objects that subclasses supply through getSqlSession. One static
 * creator returns a DefaultSqlSessionFactory. The other instantiates a named class by reflection
 * after checking that it extends this type.
 */
package com.velletro.jdbc.frame.factory;

import com.velletro.jdbc.frame.session.SqlSession;

//SqlSession 工厂类
public abstract class SqlSessionFactory {

    //创建SqlSession的工厂 返回默认的工厂
    public static SqlSessionFactory newInstance(){
        return new DefaultSqlSessionFactory();
    }

    /**
     * 根据SqlSessionFactory 实现类完全限定名创建工厂类
     * @param factoryClassName 完全限定名 必须继承SqlSessionFactory
     * @return 工厂
     */
    public static SqlSessionFactory newInstance(String factoryClassName){
        try {
            //创建默认的
            SqlSessionFactory s = DefaultSqlSessionFactory.class.newInstance();
            Class<?> factoryClass = Class.forName(factoryClassName);
            // A class outside this hierarchy is rejected before any instance of it is made.
            boolean isExtended = SqlSessionFactory.class.isAssignableFrom(factoryClass);
            if (isExtended){
                // The named class needs an accessible no-argument constructor; lookup and
                // reflective failures are rethrown as RuntimeException.
                return (SqlSessionFactory) factoryClass.newInstance();
            }else{
                throw new RuntimeException("创建工厂失败！原因："+factoryClassName+" 必须继承 "+SqlSessionFactory.class);
            }
        } catch (ClassNotFoundException|InstantiationException | IllegalAccessException e) {
            throw new RuntimeException("创建工厂失败！原因："+e.getMessage(),e);
        }
    }

    /**
     * 获取一个SqlSession
     * @return sqlSession
     */
    public abstract SqlSession getSqlSession();

}
