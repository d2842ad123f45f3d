/*
 * Runs a customer workflow on the calling thread's session: create the table, insert through an
 * entity and through a Map, update, commit, print the rows and the count, then delete and roll
 * back. The finally block closes that session even when a statement fails.
 */
package com.velletro.jdbc.frame.example;

import com.velletro.jdbc.frame.factory.SqlSessionFactoryUits;

import java.util.HashMap;
import java.util.Map;

//示例：通过本线程的会话操作customer表
public class ShopExample {

    public static void main(String[] args) {
        CustomerDao dao = SqlSessionFactoryUits.getCurrentMapper(CustomerDao.class);
        try {
            dao.createTable();
            dao.insert(new Customer(1, "张三", "北京"));
            Map<String, Object> lisi = new HashMap<>();
            lisi.put("id", 2);
            lisi.put("name", "李四");
            lisi.put("address", "上海");
            dao.insertMap(lisi);
            dao.updateAddress(1, "广州");
            SqlSessionFactoryUits.commit();

            for (Customer customer : dao.findAll()) {
                System.out.println(customer);
            }
            System.out.println("id=2: " + dao.findById(2));
            System.out.println("count: " + dao.count());

            //删除后回滚，数量不变
            dao.delete(2);
            // Only the uncommitted delete is undone, so the second count matches the first.
            SqlSessionFactoryUits.rollback();
            System.out.println("count after rollback: " + dao.count());
        } finally {
            SqlSessionFactoryUits.closeCurrentSession();
        }
    }
}
