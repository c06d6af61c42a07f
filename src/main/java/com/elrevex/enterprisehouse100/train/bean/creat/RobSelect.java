/*
 * Serializable holder of a name, display text and a main flag.
 */
package com.elrevex.enterprisehouse100.train.bean.creat;

import java.io.Serializable;

/**
 * 抢票的候选车次或坐席，main 为首选
 */
public class RobSelect implements Serializable {
    public String name;
    public String text;
    public boolean main;
}
