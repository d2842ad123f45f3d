/*
 * Holds one customer row. The @ColName on each field names the result column that fills it, and
 * the id, name and address properties supply the #{id}, #{name} and #{address} values when a
 * Customer is passed to an insert.
 */
package com.velletro.jdbc.frame.example;

import com.velletro.jdbc.frame.annotation.ColName;

//客户实体，字段与customer表的列对应
public class Customer {
    @ColName("id")
    private int id;
    @ColName("name")
    private String name;
    @ColName("address")
    private String address;

    public Customer() {
    }

    public Customer(int id, String name, String address) {
        this.id = id;
        this.name = name;
        this.address = address;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        // A null name or address prints as 'null' inside the quotes.
        return "Customer{id=" + id + ", name='" + name + "', address='" + address + "'}";
    }
}
