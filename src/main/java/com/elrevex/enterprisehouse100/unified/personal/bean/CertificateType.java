package com.elrevex.enterprisehouse100.unified.personal.bean;

import java.io.Serializable;

/**
 * 证件类型：name 为类型名称（如 idcard），text 为显示文本（如 身份证）
 */
public class CertificateType implements Serializable {
    public String name;
    public String text;

    /**
     * 证件类型名称转为投保证件类型：身份证 NI，护照 PP，其他 OT
     */
    public static String switchIdType(String kind) {
        if ("idcard".equals(kind)) return "NI";
        if ("passport".equals(kind)) return "PP";
        return "OT";
    }
}
