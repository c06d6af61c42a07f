/*
 * Holds the share_url returned for sharing a trip.
 */
package com.elrevex.enterprisehouse100.car.bean;

import java.io.Serializable;

/**
 * 行程分享链接
 */
public class CarDiDiShare implements Serializable {

    public String share_url;
}
