/*
 * select marks a tag chosen on screen and is separate from name and text.
 */
package com.elrevex.enterprisehouse100.unified.personal.bean;

import java.io.Serializable;

/**
 * 常旅客标签：name 为标签名称，text 为显示文本
 */
public class PersonalTag implements Serializable {
    public String name;
    public String text;
    public boolean select;
}
