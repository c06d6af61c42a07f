/*
 * A plain holder for a first-level category's id and name.
 */
package com.elrevex.enterprisehouse100.jd.bean;

/**
 * 一级分类
 */
public class FirstType {
    public int id;
    public String name;
}
