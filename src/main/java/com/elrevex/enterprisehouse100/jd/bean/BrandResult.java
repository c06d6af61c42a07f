/*
 * Holds the brand list returned by a query, using ThirdType for each brand.
 */
package com.elrevex.enterprisehouse100.jd.bean;

import java.util.List;

/**
 * 按分类或关键字查询到的品牌
 */
public class BrandResult {
    public List<ThirdType> brands;
}
