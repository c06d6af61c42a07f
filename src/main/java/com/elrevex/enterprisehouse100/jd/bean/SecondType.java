/*
 * Second-level category with its id, name and list of third-level children.
 */
package com.elrevex.enterprisehouse100.jd.bean;

import java.util.List;

/**
 * 二级分类及其下的三级分类
 */
public class SecondType {
    public int id;
    public String name;
    public List<ThirdType> children;
}
