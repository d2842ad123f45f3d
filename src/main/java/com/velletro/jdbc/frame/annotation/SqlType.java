package com.velletro.jdbc.frame.annotation;

//数据库操作类型
public enum SqlType {

    /**
     * 插入、删除、修改、查询操作
     */
    INSERT,DELETE,UPDATE,SELECT
}
