/*
 * A frequent traveller passed between screens as a Serializable extra, together with its
 * Certificates. getDefaultCertificate and setDefaultCertificate both work through the
 * certificates' isSelect flags. The getter prefers a selected document, then the preselected one,
 * then the first. The setter clears every flag and then sets only the first certificate's flag.
 */
package com.elrevex.enterprisehouse100.unified.personal.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 常旅客（常用联系人）
 */
public class CommonContact implements Serializable, Cloneable {
    public int id;                      //-1 表示尚未保存的联系人
    public String name;                 //中文名
    public String surname;              //英文姓
    public String given_name;           //英文名
    public String mobile;
    public String calling_code;         //手机区号
    public String email;
    public String birthday;
    public String sex;                  //male / female
    public String country_two_code;     //国籍二字码
    public String country_name;
    public String tag;                  //标签名称
    public String tag_text;             //标签文本
    public String category;             //非空表示紧急联系人
    public boolean fully;               //信息完整
    public ArrayList<Certificate> certificates;

    public boolean isSelect;            //选择联系人时是否选中
    public boolean isChild;             //儿童
    public boolean isDefCollet;         //默认取票人
    public String flight_sex;
    public String train_sex;

    public CommonContact() {
    }

    public CommonContact(int id) {
        this.id = id;
    }

    public CommonContact(String name, String mobile) {
        this.name = name;
        this.mobile = mobile;
    }

    /**
     * 选中的证件，没有选中时为默认证件，再没有时为第一个证件
     */
    public Certificate getDefaultCertificate() {
        if (certificates == null || certificates.isEmpty()) return null;
        for (Certificate certificate : certificates) {
            if (certificate.isSelect) return certificate;
        }
        for (Certificate certificate : certificates) {
            if (certificate.preselected) return certificate;
        }
        // Example: with a preselected passport and an idcard whose isSelect is true, the idcard is
        // returned; with neither flag set, index 0 is returned.
        return certificates.get(0);
    }

    /**
     * 清除证件的选中状态，再把第一个证件设为 select
     */
    public void setDefaultCertificate(boolean select) {
        if (certificates == null || certificates.isEmpty()) return;
        for (Certificate certificate : certificates) {
            certificate.isSelect = false;
        }
        // With select false, every certificate ends unselected, so getDefaultCertificate then
        // falls back to the preselected one.
        certificates.get(0).isSelect = select;
    }

    /**
     * 复制一份联系人，证件列表也另存一份
     */
    public CommonContact copyCommonContact() {
        try {
            // Object.clone copies fields shallowly, so the copy would share the certificates list.
            // The next line gives the copy its own list, but the Certificate objects in it are
            // still shared, so changing isSelect through the copy also changes the original.
            CommonContact copy = (CommonContact) clone();
            if (certificates != null) copy.certificates = new ArrayList<>(certificates);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Not expected, because the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }
}
