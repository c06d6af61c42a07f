/*
 * A locally saved passenger with an id, a name, a phone number and a save time.
 */
package com.elrevex.enterprisehouse100.car.bean;

import java.io.Serializable;

/**
 * 代叫车的乘车人历史（本地保存）
 */
public class GenerationTaxi implements Serializable {

    public int id;
    public String name;
    //手机号
    public String num;
    public long save_time;
}
