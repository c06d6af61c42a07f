/*
 * One announcement, made of a numeric id and its text content.
 */
package com.elrevex.enterprisehouse100.reception.bean;

import java.io.Serializable;

/**
 * 接送机首页的公告
 */
public class ReceptionTip implements Serializable {

    public int id;
    public String content;
}
