/*
 * Holds one row of the contact edit form: its key decides how the row is drawn and which field of
 * a CommonContact or Certificate fills it. The constructor derives item_type from its argument.
 * setPersonValue and setCerValue each copy the matching field into both curValue and rawValue,
 * turn empty input into an empty string, and then recompute item_type from key. key must therefore
 * be assigned before either setter is called; otherwise no branch matches and item_type falls back
 * to 0. Rows that open a picker also get the right-arrow icon.
 */
package com.elrevex.enterprisehouse100.unified.personal.bean;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.http.BaseBean;
import com.elrevex.enterprisehouse100.util.StringUtils;

/**
 * Description:表单Bean,封装了编辑框名称、类型、是否显示等
 */

public class ContactFormBean extends BaseBean {

    /**
     * Drives both getItemType and the branch each setter takes; the constructor never assigns it.
     */
    public String key;              //键
    public String keyName;          //key名称
    public String curValue;         //当前值
    public String rawValue;         //原始值
    public String inputHint;        //输入框提示内容

    public int delCount;
    public String id;               //证件ID
    public String kind;             //证件类型
    public String country_name;     //国籍的名称
    public int resource = R.mipmap.icon_arrow_right_gray;//字段右侧的图片资源
    public boolean isVisible = true;//是否显示
    /**
     * Recomputed from key at the end of each setter, so it can differ from the value the
     * constructor derived from its argument.
     */
    public int item_type;

    //项类型  0：输入框 1：文字点击(生日/国籍/区号/证件类型/证件有效期)
    //2：标题 3：开关 4：选择
    public ContactFormBean(String k) {
        item_type = getItemType(k);
    }

    /**
     * Tests k against fixed key groups in order and returns the first match, with 0 for null or
     * unknown keys. For example, "calling_code" gives 1, "cer_title" gives 2 and "preselected"
     * gives 3. Because the groups are tested in order, a key listed in an earlier group never
     * reaches a later one.
     */
    public int getItemType(String k) {
        int type = 0;
        //0：输入框：姓名、姓、名、联系电话、邮箱
        if ("name".equals(k) || "surname".equals(k) || "given_name".equals(k) || "mobile".equals(k)
                || "email".equals(k) || "".equals(k)
                ) {
            type = 0;
        } else if ("birthday".equals(k) || "kind".equals(k) || "expired_at".equals(k) || "country_two_code".equals(k) || "calling_code".equals(k)) {//1：文字点击：生日、证件类型、证件有效期、国籍、区号
            type = 1;
        } else if ("info_title".equals(k) || "cer_title".equals(k)) {//2：标题
            type = 2;
        } else if ("preselected".equals(k)) {//3：开关
            type = 3;

        } else if ("".equals(k)) {//4：选择

            type = 4;

        }
        return type;
    }


    @Override
    public String toString() {
        // Lists the main fields for logging; inputHint, country_name, resource and item_type are
        // left out.
        return "ContactFormBean{" +
                "key='" + key + '\'' +
                ", keyName='" + keyName + '\'' +
                ", curValue='" + curValue + '\'' +
                ", rawValue='" + rawValue + '\'' +
                ", delCount=" + delCount +
                "" + id + '\'' +
                ", kind='" + kind + '\'' +
                ", isVisible=" + isVisible +
                '}';
    }

    public void setPersonValue(CommonContact person) {
        // The outer test limits the text path to eight string fields of the contact; any other key
        // leaves curValue and rawValue untouched unless the sex branch below matches.
        if ("name".equals(key) || "surname".equals(key) || "given_name".equals(key) || "mobile".equals(key)
                || "email".equals(key) || "birthday".equals(key) || "country_two_code".equals(key) || "calling_code".equals(key)) {

            // Starts empty so that a null or empty source field yields an empty value rather than
            // null.
            String text = "";
            if ("name".equals(key)) {//姓名
                if (StringUtils.isEmpty(person.name)) text = "";
                else text = person.name;
            } else if ("surname".equals(key)) {//姓
                if (StringUtils.isEmpty(person.surname)) text = "";
                else text = person.surname;
            } else if ("given_name".equals(key)) {//名
                if (StringUtils.isEmpty(person.given_name)) text = "";
                else text = person.given_name;
            } else if ("mobile".equals(key)) {//联系电话
                if (StringUtils.isEmpty(person.mobile)) text = "";
                else text = person.mobile;
            } else if ("email".equals(key)) {
                if (StringUtils.isEmpty(person.email)) text = "";
                else text = person.email;
            } else if ("birthday".equals(key)) {
                if (StringUtils.isEmpty(person.birthday)) text = "";
                else text = person.birthday;
                resource = R.mipmap.icon_arrow_right_gray;
            } else if ("country_two_code".equals(key)) {
                if (StringUtils.isEmpty(person.country_two_code)) text = "";
                else text = person.country_two_code;
                // Country rows keep the code as the value and carry the display name separately in
                // country_name.
                country_name = StringUtils.isEmpty(person.country_name) ? "" : person.country_name;
                resource = R.mipmap.icon_arrow_right_gray;
            } else if ("calling_code".equals(key)) {
                if (StringUtils.isEmpty(person.calling_code)) text = "";
                else text = person.calling_code;
                resource = R.mipmap.icon_arrow_right_gray;
            }

            // Both values start out equal after loading from the contact.
            curValue = text;
            rawValue = text;

        } else if ("".equals(key)) {
            // When the contact has no sex recorded, the row defaults to "male" instead of staying
            // empty.
            if (StringUtils.isEmpty(person.sex)){
                curValue = "male";
                rawValue = "male";
            }else {
                curValue = person.sex;
                rawValue = person.sex;
            }
        }
        // Recomputed from key, so the row kind follows the field just loaded rather than the
        // constructor argument.
        item_type = getItemType(key);
    }

    /**
     * Fills a certificate row. The title row only records the certificate id. The kind row keeps
     * the kind code in kind while showing kind_name. The preselected switch stores the boolean as
     * the text "true" or "false". Empty source fields become empty strings.
     */
    public void setCerValue(Certificate cer) {
        if ("cer_title".equals(key)) {
            id = cer.id;
        } else if ("kind".equals(key)) {
            kind = cer.kind;
            curValue = StringUtils.isEmpty(cer.kind_name) ? "" : cer.kind_name;
            rawValue = StringUtils.isEmpty(cer.kind_name) ? "" : cer.kind_name;
            resource = R.mipmap.icon_arrow_right_gray;
        } else if ("".equals(key)) {
            curValue = StringUtils.isEmpty(cer.no) ? "" : cer.no;
            rawValue = StringUtils.isEmpty(cer.no) ? "" : cer.no;
        } else if ("expired_at".equals(key)) {
            curValue = StringUtils.isEmpty(cer.expired_at) ? "" : cer.expired_at;
            rawValue = StringUtils.isEmpty(cer.expired_at) ? "" : cer.expired_at;
            resource = R.mipmap.icon_arrow_right_gray;
        } else if ("preselected".equals(key)) {
            curValue = cer.preselected ? "true" : "false";
            rawValue = cer.preselected ? "true" : "false";
        }
        item_type = getItemType(key);
    }
}
