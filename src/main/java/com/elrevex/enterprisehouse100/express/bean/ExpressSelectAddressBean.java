package com.elrevex.enterprisehouse100.express.bean;

import java.util.List;

/**
 * 快递省市区列表：不带参数为省，带 province 为市，带 city 为区县
 */
public class ExpressSelectAddressBean {
    private List<String> data;

    public List<String> getData() {
        return data;
    }
}
