/*
 * One identity document of a frequent traveller, including the per-product document type codes,
 * Serializable so it travels inside its CommonContact in Intent extras. isSelect is a flag kept
 * only on the client.
 */
package com.elrevex.enterprisehouse100.unified.personal.bean;

import java.io.Serializable;

/**
 * 常旅客证件
 */
public class Certificate implements Serializable {
    public String id;
    public String kind;                         //证件类型名称，如 idcard
    public String kind_name;                    //证件类型文本，如 身份证
    public String no;                           //证件号码
    public String expired_at;                   //有效期 yyyy-MM-dd
    public boolean preselected;                 //默认证件
    public boolean fully;                       //信息完整
    public String flight_id_type;               //国内机票证件类型
    public String international_flight_id_type; //国际机票证件类型
    public String train_id_type;                //火车票证件类型
    public String bus_id_type;                  //汽车票证件类型

    /**
     * CommonContact.getDefaultCertificate checks this flag first, ahead of preselected.
     */
    public boolean isSelect;                    //选择联系人时选中的证件

    public Certificate() {
    }

    public Certificate(String id, String kind, String kind_name) {
        this.id = id;
        this.kind = kind;
        this.kind_name = kind_name;
    }
}
