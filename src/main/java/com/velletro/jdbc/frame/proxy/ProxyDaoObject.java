/*
 * Executes SQL declared by @SQL on mapper interface methods that are called through a dynamic
 * proxy using this handler. invoke reads the annotation, collects the #{name} placeholder names in
 * order, replaces each with ?, and builds a positional argument array from the call's arguments. A
 * SELECT method that returns a Collection maps every row to resultType, one that returns a simple
 * type reads the first column of the first row, and any other SELECT maps one row. INSERT, UPDATE
 * and DELETE return the affected row count. Statements run on the session's connection and are
 * closed afterwards, while the connection stays open.
 */
package com.velletro.jdbc.frame.proxy;

import com.velletro.jdbc.frame.annotation.ColName;
import com.velletro.jdbc.frame.annotation.Param;
import com.velletro.jdbc.frame.annotation.SQL;
import com.velletro.jdbc.frame.annotation.SqlType;
import com.velletro.jdbc.frame.session.SqlSession;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProxyDaoObject implements InvocationHandler {
    /**
     * Supplies the connection for every statement this handler runs; transaction control stays
     * with the session.
     */
    private SqlSession sqlSession;
    public ProxyDaoObject(SqlSession sqlSession){
        this.sqlSession = sqlSession;//利用SqlSession执行数据操作
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Methods declared on Object run against this handler, except equals, which compares proxy
        // identity, e.g. proxy.equals(proxy) is true.
        if(method.getDeclaringClass() == Object.class){
            //toString、hashCode、equals 不执行SQL
            return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this,args);
        }
        // Every other proxied method is expected to carry @SQL.
        SQL sqlAnno = method.getAnnotation(SQL.class);//获取到方法上注解SQL属性设置信息
        String sql = sqlAnno.value();
        //获取SQL类型
        SqlType sqlType = sqlAnno.type();
        //返回类型信息
        Class<?> returnType = method.getReturnType();
        //获取结果类型
        Class<?> resultType = sqlAnno.resultType();

        //查询 sql获取
        String[] sqlNames = parseSqlNames(sql);
        // Names are read before the placeholders are replaced, so the i-th name matches the i-th
        // question mark, e.g. values(#{id},#{name}) gives [id, name] and values(?,?).
        sql = parseSql(sql);

        Object[] params = parseParams(method.getParameters(),args,sqlNames);

        // The declared return type, not resultType, chooses between list, single value and single
        // row.
        if(sqlType == SqlType.SELECT){
            //执行查询语句
            //根据不同的返回类型 调用不同的方法
            if(Collection.class.isAssignableFrom(returnType)){
                //说明返回值类型是一个集合类型
                return executeQuery(sql,resultType,params);
            }else{
                //返回单个的 原子类型和自定义类型
                if(isUnique(returnType)){
                    // Gives null when the query yields no row.
                    Object cell = executeQueryUnique(sql,params);
                    //COUNT(*) 等返回 Long，声明为 int 时转换
                    if(cell instanceof Long && (returnType == int.class || returnType == Integer.class)){
                        // A Long from the driver is narrowed for an int return, e.g. 3L becomes 3;
                        // a value beyond int range makes toIntExact throw ArithmeticException.
                        return Math.toIntExact((Long) cell);
                    }
                    return cell;
                }else{
                    // Maps only the first row into resultType; no row gives null.
                    return executeQuerySingle(sql,resultType,params);
                }
            }
        }else{
            //执行增、删、改
            return executeUpdate(sql,params);
        }
    }



    /**
     * Binds params by position starting at index 1, e.g. [5, "a"] sets index 1 to 5 and index 2 to
     * "a"; null or empty params leave the statement unbound.
     */
    private static PreparedStatement getPreparedStatement(Connection connection, String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);//预编译SQL
        if(params != null && params.length > 0){
            //有传参
            for(int i = 0;i < params.length;i++){
                //设置给预编译的语句中
                statement.setObject(i+1,params[i]);
            }
        }
        return statement;
    }

    /**
     * Closes the result set before its statement and swallows close errors, so a failing close
     * does not replace the method's result or its own exception.
     */
    private static void close(Statement statement, ResultSet resultSet){
        if(resultSet != null){
            try {
                resultSet.close();
            } catch (SQLException e) {}
        }

        if(statement != null){
            try {
                statement.close();
            } catch (SQLException e) {}
        }
    }

    /**
     * 执行更新操作
     * @param sql 可更新SQL
     * @param params 更新语句传递的参数
     * @return 受影响行数
     */
    public int executeUpdate(String sql,Object ...params) {
        Connection connection = null;//定义操作连接对象
        PreparedStatement statement = null;//预编译语句对象
        ResultSet resultSet = null;//结果集对象
        int row;

        // The connection is borrowed from the session and not closed here; only the statement is
        // released in finally.
        try {
            //1.获取连接
            connection = sqlSession.getConnection();
            //获取预编译语句对象
            statement = getPreparedStatement(connection,sql,params);
            //更新操作 返回操作行数
            row = statement.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("executeUpdate方法出错！原因："+e.getMessage(),e);
        }finally {
            //4.关闭资源
            close(statement,resultSet);
        }
        return row;
    }

    /**
     * 执行查询语句 返回一个集合（ResultSet）
     * @param sql 可执行的SQL
     * @param resultType SQL查询的结果封装的类型
     * @param params sql要传递的参数
     * @return 结果列表
     */
    public <T> List<T> executeQuery(String sql,Class<?> resultType, Object... params) {
        //存放结果
        List<T> list = new ArrayList<>();
        //定义操作连接对象
        Connection connection = null;//定义操作连接对象
        PreparedStatement statement = null;//预编译语句对象
        ResultSet resultSet = null;//结果集对象


        // Each row becomes a new resultType instance via mapper; an empty result gives an empty
        // list rather than null.
        try {
            //1.获取数据库连接
            connection = sqlSession.getConnection();
            //2.获取预编译语句
            statement = getPreparedStatement(connection,sql,params);
            //3.执行查询，封装结果集
            resultSet = statement.executeQuery();//得到结果集
            //遍历 获取数据
            while (resultSet.next()){
                list.add((T) mapper(resultSet,resultType));
            }
        } catch (Exception e) {
            throw new RuntimeException("executeQuery方法出错！原因："+e.getMessage(),e);
        }finally {
            //4.关闭资源
            close(statement,resultSet);
        }
        return list;
    }

    public <T> T executeQuerySingle(String sql,Class<?> resultType, Object... params) {
        //查询到的数据
        T row = null;
        Connection connection = null;//定义操作连接对象
        PreparedStatement statement = null;//预编译语句对象
        ResultSet resultSet = null;//结果集对象

        // Further rows after the first are not read.
        try {
            //1.获取连接
            connection = sqlSession.getConnection();
            //2.预编译
            statement = getPreparedStatement(connection,sql,params);
            //3.执行查询，封装结果集
            resultSet = statement.executeQuery();//得到结果集
            //取出一条数据
            if(resultSet.next()){
                //一行数据
                row = (T) mapper(resultSet,resultType);
            }

        } catch (Exception e) {
            throw new RuntimeException("executeQuerySingle方法出错！原因："+e.getMessage(),e);
        }finally {
            //4.关闭资源
            close(statement,resultSet);
        }
        return row;
    }

    public <T> T executeQueryUnique(String sql,Object... params){
        T cell = null;//某行中的列的值
        //定义操作连接对象
        Connection connection = null;//定义操作连接对象
        PreparedStatement statement = null;//预编译语句对象
        ResultSet resultSet = null;//结果集对象

        try {
            //1.获取连接
            connection = sqlSession.getConnection();
            //2.预编译
            statement = getPreparedStatement(connection,sql,params);
            //3.执行查询，封装结果集
            resultSet = statement.executeQuery();
            if(resultSet.next()){
                // The value comes back as the driver's getObject supplies it, which is why invoke
                // narrows a Long for int returns.
                cell = (T) resultSet.getObject(1);//获取结果集中第一列的值
            }
        } catch (Exception e) {
            throw new RuntimeException("executeQueryUnique方法出错！原因："+e.getMessage(),e);
        }finally {
            //4.关闭资源
            close(statement,resultSet);
        }
        return cell;
    }

    /**
     * Treats primitives, Number, Boolean, Character, String and java.util.Date subclasses such as
     * java.sql.Date and Timestamp as single values. The result decides both how a return is read
     * and how an argument supplies placeholder values.
     */
    private boolean isUnique(Class<?> returnType){
        //是否是原始类型
        if(returnType.isPrimitive()){
            return true;
        }else if(Number.class.isAssignableFrom(returnType)){
            return true;
        }else if(Boolean.class.isAssignableFrom(returnType)){
            return true;
        }else if(Character.class.isAssignableFrom(returnType)){
            return true;
        }else if(String.class.isAssignableFrom(returnType)){
            return true;
        }else if(Date.class.isAssignableFrom(returnType)){
            //sql.Date
            return true;
        }
        return false;
    }

    /**
     * 从结果集中读取数据值
     * @param resultSet 结果集对象
     * @param resultType 返回值类型
     * @return 返回的实体类型对象
     */
    private Object mapper(ResultSet resultSet,Class<?> resultType){
        // Creates resultType with its no-argument constructor, then, for each bean property other
        // than class, reads the column named by the matching field's @ColName and calls the
        // setter. Any failure is wrapped, so one bad column fails the whole query.
        try {
            //根据返回值类型 实例化
            Object row = resultType.newInstance();//创建对象
            //处理反射对象 获取类中的属性信息
            BeanInfo beanInfo = Introspector.getBeanInfo(resultType);//获取对象属性信息
            PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
            for(PropertyDescriptor property:propertyDescriptors){
                //获取写入值的方法
                Method method = property.getWriteMethod();
                //获取字段名
                String fieldName = property.getName();
                //类中的属性的类名为：class
                if(!fieldName.equals("class")) {
                    // The field must be declared directly in resultType; an inherited property
                    // makes getDeclaredField throw.
                    Field field = resultType.getDeclaredField(fieldName);
                    if(field != null) {
                        String colName = field.getAnnotation(ColName.class).value().trim();//获取对象属性对应的列名
                        System.out.println("列名："+colName);
                        // An empty @ColName value skips the property, leaving the value set by the
                        // constructor.
                        if (colName == null || colName.length() == 0) {
                            continue;
                        }
                        try {
                            //集合中获取这列值
                            Object value = resultSet.getObject(colName);
                            System.out.println(value);
                            // invoke throws IllegalArgumentException when the column's Java type
                            // does not fit the setter, which sends control to the catch below.
                            method.invoke(row, value);
                            //测试读取属性中的值
                            Method readMethod = property.getReadMethod();
                            System.out.println("读取值"+property.getName()+":"+readMethod.invoke(row));

                        }catch (Exception e){
                            //int 类型的属性，结果集返回的值可能为 Long 类型，需要转换后再设置
                            System.out.println("发生异常");
                            // Retried only for Long values, narrowed to int, e.g. 42L from
                            // COUNT(*) into an int property. Other mismatches, a null column or a
                            // value outside int range fail the row.
                            Object colValue = resultSet.getObject(colName);
                            System.out.println("结果集返回数据类型："+colValue.getClass());
                            if(Long.class.isAssignableFrom(colValue.getClass())){
                                // Converts through the string form, e.g. 42L becomes "42" and then
                                // 42.
                                int value = Integer.parseInt(resultSet.getObject(colName).toString());
                                method.invoke(row,value);
                            }else{
                                throw e;
                            }
                        }
                    }
                }
            }
            return row;
        } catch (Exception e) {
            throw new RuntimeException("读取数据错误！原因："+e.getMessage(),e);
        }
    }

    /**
     * Uses the same pattern as parseSqlNames, so the number of question marks equals the number of
     * names; an empty #{} also becomes ?.
     */
    private String parseSql(String sql){
        //替换字符串
        return sql.replaceAll("#\\{\\w*\\}","?");
    }

    private String[] parseSqlNames(String sql){
        //获取数据占位符的名称
        List<String> names = new ArrayList<>();
        //根据正则表达式，从sql中获取数据参数占位符
        Pattern p = Pattern.compile("#\\{\\w*\\}");
        Matcher m = p.matcher(sql);
        while (m.find()){
            String placeholder = m.group();//占位符 #{name}
            // Strips the leading #{ and the trailing }, e.g. #{name} gives name.
            names.add(placeholder.substring(2,placeholder.length()-1));
        }
        return names.toArray(new String[names.size()]);
    }

    //Parameters表示正在被调用的接口抽象类中Mapper查询数据的方法的形参列表，如insert(Customer customer) 形参列表中存放了 Customer对象
    //args 正在被调用方法参数实例值
    //参数解析
    private Object[] parseParams(Parameter[] parameters, Object[] args, String[] sqlNames) {
        // All arguments are merged into one name-to-value map, where a later argument overwrites
        // an earlier one of equal name. The map is then read back in placeholder order, and a name
        // that no argument provides binds as null.
        if(args != null && args.length != 0){
            Map<String,Object> params = new HashMap<>();
            for(int i = 0;i < parameters.length;i++){
                Parameter parameter = parameters[i];
                //默认解析参数名
                Object paramValue = args[i];
                //解析类型，再从类中获取属性
                Class<?> paramType = parameter.getType();
                //解析Param参数注解
                Param paramAnno = parameter.getAnnotation(Param.class);
                // Default name is arg plus the position, e.g. arg0, so an unannotated simple
                // argument matches #{arg0}.
                String sqlName = "arg"+i;//默认参数名称
                if(paramAnno != null){
                    sqlName = paramAnno.value();
                }
                if(isUnique(paramType)){
                    // Only simple-typed arguments are stored under their own parameter name.
                    params.put(sqlName,paramValue);
                }else if(Collection.class.isAssignableFrom(paramType)){
                    //集合类型的参数不做处理
                }else if(Map.class.isAssignableFrom(paramType)){
                    // Each map key becomes a placeholder name directly; the argument's own name is
                    // not used.
                    Map<String,Object> mapParam = (Map<String, Object>) paramValue;
                    for(String key:mapParam.keySet()){
                        params.put(key,mapParam.get(key));
                    }
                }else{
                    //自定义的数据类型
                    try {
                        // Bean arguments add every readable property by name, including class; the
                        // argument's own name is not used. A property without a getter is skipped;
                        // a failing getter fails the call.
                        BeanInfo beanInfo = Introspector.getBeanInfo(paramType);
                        PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
                        for(PropertyDescriptor property:propertyDescriptors){
                            //获取读取数据的方法
                            Method method = property.getReadMethod();
                            if(method == null){
                                continue;
                            }
                            //调用 获取到属性值
                            //从实体对象中获取到参数值
                            params.put(property.getName(),method.invoke(paramValue));
                        }
                    } catch (Exception e) {
                        throw new RuntimeException("读取参数错误！原因："+e.getMessage(),e);
                    }
                }
            }
            // Sized by the placeholders, not the arguments, e.g. #{id} used twice gives two slots
            // both filled from id.
            Object[] finalParams = new Object[sqlNames.length];
            //给占位符赋值
            for(int i = 0;i < sqlNames.length;i++){
                finalParams[i] = params.get(sqlNames[i]);
            }
            return finalParams;
        }else{
            // With no arguments no values are bound, so any placeholder in the statement stays
            // unset.
            return null;
        }
    }

    /**
     * Standalone demonstration that prints each placeholder and its extracted name for a sample
     * insert; invoke does not call it.
     */
    public static void main(String[] args) {

        String sql = "insert into cutsomer vaules(#{id},#{name},#{address});";
        Pattern p = Pattern.compile("#\\{\\w*\\}");
        Matcher m = p.matcher(sql);
        while (m.find()){
            String placeholder = m.group();
            System.out.println(m.group());
            System.out.println(placeholder.substring(2,placeholder.length()-1));
        }
    }
}
