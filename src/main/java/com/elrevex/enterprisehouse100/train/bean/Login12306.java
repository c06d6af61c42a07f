package com.elrevex.enterprisehouse100.train.bean;

import java.io.Serializable;

/**
 * 改签申请的返回结果
 */
public class Login12306 implements Serializable {
}
