/*
 * Declares customer-table statements as annotated methods. Each @SQL text has #{...} placeholders
 * filled from an entity's properties, a Map's keys, @Param names or positional argN names. The
 * type and resultType settings tell which methods report affected rows and which map rows to
 * Customer.
 */
package com.velletro.jdbc.frame.example;

import com.velletro.jdbc.frame.annotation.Param;
import com.velletro.jdbc.frame.annotation.SQL;
import com.velletro.jdbc.frame.annotation.SqlType;

import java.util.List;
import java.util.Map;

//客户表的Dao接口，由SqlSession生成代理
public interface CustomerDao {

    /**
     * The "if not exists" clause lets tests and examples call this first on every run without
     * failing.
     */
    @SQL(value = "create table if not exists customer(id int primary key, name varchar(50), address varchar(100))",
            type = SqlType.UPDATE)
    int createTable();

    //从实体的属性取值
    @SQL(value = "insert into customer(id,name,address) values(#{id},#{name},#{address})", type = SqlType.INSERT)
    int insert(Customer customer);

    //从Map的键取值
    @SQL(value = "insert into customer(id,name,address) values(#{id},#{name},#{address})", type = SqlType.INSERT)
    int insertMap(Map<String, Object> customer);

    @SQL(value = "update customer set address=#{address} where id=#{id}", type = SqlType.UPDATE)
    int updateAddress(@Param("id") int id, @Param("address") String address);

    //没有@Param时按位置取名 arg0
    @SQL(value = "delete from customer where id=#{arg0}", type = SqlType.DELETE)
    int delete(int id);

    /**
     * Ordering by id keeps the list order stable, so tests can read index 1 as id 2.
     */
    @SQL(value = "select id,name,address from customer order by id", resultType = Customer.class)
    List<Customer> findAll();

    @SQL(value = "select id,name,address from customer where id=#{id}", resultType = Customer.class)
    Customer findById(@Param("id") int id);

    @SQL("select count(*) from customer")
    long count();
}
