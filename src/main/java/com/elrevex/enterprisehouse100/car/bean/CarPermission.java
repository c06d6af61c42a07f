/*
 * One name and value pair of a company car rule, shown by CarPermissionAdapter.
 */
package com.elrevex.enterprisehouse100.car.bean;

import java.io.Serializable;

/**
 * 企业用车规则的一条（名称、内容）
 */
public class CarPermission implements Serializable {

    public String name;
    public String value;

    public CarPermission(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
