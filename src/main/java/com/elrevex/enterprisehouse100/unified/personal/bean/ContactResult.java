/*
 * Holds the contact_persons list of one group so it can be parsed and passed as a Serializable.
 */
package com.elrevex.enterprisehouse100.unified.personal.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 常旅客列表中的一组（按标签分组）
 */
public class ContactResult implements Serializable {
    public List<CommonContact> contact_persons;
}
