/*
 * One address-book entry, Serializable so it can be passed between screens. ContactUtil fills the
 * id, name, sort key, photo, phones, email and birthday; it does not set KeyTag, the letter
 * ContactAdapter uses to group rows.
 */
package com.elrevex.enterprisehouse100.unified.personal.bean;

import java.io.Serializable;

/**
 * 手机通讯录中的联系人
 */
public class ContactInfo implements Serializable {
    public String MobileId;     //通讯录中的联系人 id
    public String UserHead;     //头像 uri
    public String UserName;
    public String UserNamePY;   //姓名拼音
    public String BirthDay;
    public String PhoneMobile;
    public String PhoneHome;
    public String PhoneCompany;
    public String EmailMobile;
    public String SortKey;      //通讯录排序键
    public String KeyTag;       //索引字母

    public ContactInfo() {
    }

    /**
     * Leaves PhoneHome, PhoneCompany and SortKey null.
     */
    public ContactInfo(String mobileId, String userHead, String userName, String userNamePY, String birthDay,
                       String phoneMobile, String emailMobile, String keyTag) {
        MobileId = mobileId;
        UserHead = userHead;
        UserName = userName;
        UserNamePY = userNamePY;
        BirthDay = birthDay;
        PhoneMobile = phoneMobile;
        EmailMobile = emailMobile;
        KeyTag = keyTag;
    }
}
