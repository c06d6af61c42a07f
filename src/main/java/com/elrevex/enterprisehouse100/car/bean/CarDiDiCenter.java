package com.elrevex.enterprisehouse100.car.bean;

import java.io.Serializable;

/**
 * 滴滴安全中心/紧急求助页面，type 为 safety_center 或 emergency_help
 */
public class CarDiDiCenter implements Serializable {

    public String type;
    public String name;
    public String url;
}
