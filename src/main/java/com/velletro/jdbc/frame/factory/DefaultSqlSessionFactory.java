/*
 * Builds SqlSession objects from a DataSource configured in the classpath resource
 * datasource.properties. The constructor loads the properties and looks up a JNDI source named by
 * dataSourceJNDI. It then instantiates the class named by dataSourceClass, if set, and copies
 * matching property values onto that class's bean setters. When both keys are present, the custom
 * class replaces the JNDI source. getSqlSession opens a connection from the chosen source with
 * auto-commit off and wraps it in a DefaultSqlSession, leaving commit and rollback to the session.
 */
package com.velletro.jdbc.frame.factory;

import com.velletro.jdbc.frame.session.DefaultSqlSession;
import com.velletro.jdbc.frame.session.SqlSession;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

//默认的工厂
public class DefaultSqlSessionFactory extends SqlSessionFactory{
    private static String resource = "datasource.properties";
    /**
     * Set by one of the two parse methods; if neither key is present it is left null.
     */
    private DataSource dataSource;

    public DefaultSqlSessionFactory(){
        Properties properties = new Properties();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // The stream is opened through the context class loader and closed by try-with-resources.
        // An IOException is only printed, so the properties stay empty and no data source gets
        // configured.
        try (InputStream inputStream = loader.getResourceAsStream(resource)) {
            properties.load(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        //获取其中自定义的参数值
        parseJNDIDataSource(properties);
        // Runs after the JNDI lookup, so a configured custom class overwrites any JNDI source.
        parseCustomDataSource(properties);
    }

    //解析自定义数据源
    private void parseCustomDataSource(Properties properties) {
        //解析自定义的数据源
        //获取自定义数据源类名
        String dataSourceClass = properties.getProperty("dataSourceClass");
        if(dataSourceClass != null && dataSourceClass.length() > 0){
            //说明配置了自定义的公共数据源类

            //实例化数据源
            try {
                // The trimmed class name must name a DataSource with a public no-argument
                // constructor.
                this.dataSource = (DataSource) Class.forName(dataSourceClass.trim()).newInstance();//基于类名实例化
                BeanInfo beanInfo = Introspector.getBeanInfo(this.dataSource.getClass());
                PropertyDescriptor[] pds = beanInfo.getPropertyDescriptors();
                for(PropertyDescriptor pd:pds) {
                    // Only bean properties whose name equals a key are set, e.g. key url feeds
                    // setUrl; keys with no matching property are ignored.
                    if(properties.containsKey(pd.getName())){
                        //如果数据源中包含了properties文件中的配置项
                        String value = properties.getProperty(pd.getName());
                        if(value != null){
                            value = value.trim();
                        }
                        Method method = pd.getWriteMethod();
                        Class<?> pdClass = pd.getPropertyType();//属性的类型
                        Object realValue = value;
                        // Only int, long, double, float and boolean types, primitive or boxed, are
                        // converted; any other property type receives the trimmed string, e.g.
                        // url. An unparsable number throws, and the catch below then fails the
                        // factory.
                        if( int.class == pdClass || Integer.class.isAssignableFrom(pdClass)){
                            realValue = Integer.parseInt(value);
                        }else if(long.class == pdClass || Long.class.isAssignableFrom(pdClass) ){
                            realValue = Long.parseLong(value);
                        }else if(double.class == pdClass || Double.class.isAssignableFrom(pdClass)){
                            realValue = Double.parseDouble(value);
                        }else if(float.class == pdClass || Float.class.isAssignableFrom(pdClass)){
                            realValue = Float.parseFloat(value);
                        }else if(boolean.class == pdClass || Boolean.class.isAssignableFrom(pdClass)){
                            realValue = Boolean.parseBoolean(value);
                        }
                        // The setter is called reflectively with the converted value, e.g.
                        // "maxActive= 20 " is trimmed and parsed to 20 for an int property.
                        method.invoke(this.dataSource,realValue);
                    }
                }
            } catch (Exception e) {
                // Any failure during creation or setting is wrapped, so the constructor itself
                // fails.
                throw new RuntimeException("创建数据源失败！原因："+e.getMessage(),e);
            }
        }
    }

    //解析JNDI数据源
    private void parseJNDIDataSource(Properties properties) {
        String jndi = properties.getProperty("dataSourceJNDI");//获取
        if(jndi != null && jndi.length() > 0){
            //配置了JNDI，说明用户配置了JNDI数据源
            try {
                Context context = new InitialContext();
                // The name is resolved under the java:comp/env/ prefix, e.g.
                // dataSourceJNDI=jdbc/app looks up java:comp/env/jdbc/app.
                this.dataSource = (DataSource) context.lookup("java:comp/env/"+jndi.trim());
            } catch (NamingException e) {
                // A naming failure is only printed, leaving the data source unset unless a custom
                // class follows.
                e.printStackTrace();
            }
        }
    }


    @Override
    public SqlSession getSqlSession() {
        try {
            Connection connection = dataSource.getConnection();//获取数据库连接
            // With auto-commit off, every statement run on this session joins one transaction
            // until the session commits or rolls back.
            connection.setAutoCommit(false);//手动事务管理
            return new DefaultSqlSession(connection);
        } catch (SQLException e) {
            throw new RuntimeException("从数据源获取连接失败！原因："+e.getMessage(),e);
        }
    }
}
