/*
 * Package-private pair of a region id and its display name for the picker list.
 */
package com.elrevex.enterprisehouse100.jd.jd_address;

/**
 * 省、市、区县或乡镇中的一项
 */
class AddressBean {
    int id;
    String name;

    AddressBean(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
