/*
 * Category or brand entry with an id, a name and a mutable selection flag.
 */
package com.elrevex.enterprisehouse100.jd.bean;

/**
 * 三级分类；商品筛选里的品牌也用它表示（isSelect 为筛选勾选）
 */
public class ThirdType {
    public int id;
    public String name;
    public boolean isSelect;
}
