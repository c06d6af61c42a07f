/*
 * RemarkActivity matches projects by id, not by name.
 */
package com.elrevex.enterprisehouse100.unified.remark;

import java.io.Serializable;

/**
 * 项目（成本中心）
 */
public class ProjectCenter implements Serializable {
    public int id;
    public String name;
}
