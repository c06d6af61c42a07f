/*
 * Holds one insured passenger's details as public strings and defines equality loosely. Two
 * records match when their phone and policy number are strictly equal and none of name, ID type,
 * ID number, sex or birthday conflict in cases where both sides have a value. hashCode uses only
 * the two strictly compared fields, so records that are equal under this rule hash alike.
 */
package com.elrevex.enterprisehouse100.flight.inland.bean;

import com.elrevex.enterprisehouse100.http.BaseBean;
import com.elrevex.enterprisehouse100.util.StringUtils;

public class PlaneInfoInsurancePs extends BaseBean {

    /**
     * The fields are public and set directly. For the first five fields, null and empty strings
     * both count as "no value" in equals.
     */
    public String name ; //名字
    public String id_type ; //证件类型
    public String id_no ; //证件号
    public String sex ; //性别
    public String birthday ; //出生时间
    public String phone ; //电话号码
    public String pol_number ; //保险单号


    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        PlaneInfoInsurancePs that = (PlaneInfoInsurancePs) obj;
        // these fields only count when both sides have a value
        if (StringUtils.isNotEmpty(this.name) && StringUtils.isNotEmpty(that.name) && !this.name.equals(that.name)){
            return false;
        }
        if (StringUtils.isNotEmpty(this.id_type) && StringUtils.isNotEmpty(that.id_type) && !this.id_type.equals(that.id_type)){
            return false;
        }
        if (StringUtils.isNotEmpty(this.id_no) && StringUtils.isNotEmpty(that.id_no) && !this.id_no.equals(that.id_no)){
            return false;
        }
        if (StringUtils.isNotEmpty(this.sex) && StringUtils.isNotEmpty(that.sex) && !this.sex.equals(that.sex)){
            return false;
        }
        if (StringUtils.isNotEmpty(this.birthday) && StringUtils.isNotEmpty(that.birthday) && !this.birthday.equals(that.birthday)){
            return false;
        }
        // phone and pol_number are compared strictly, so null matches only null. Example: a phone
        // of "" against a null phone gives "".equals(null), which is false, and the records are
        // unequal.
        if (phone != null ? !phone.equals(that.phone) : that.phone != null) return false;
        return pol_number != null ? pol_number.equals(that.pol_number) : that.pol_number == null;

    }

    @Override
    public int hashCode() {
        // Only phone and pol_number are hashed, because equals ignores name, id_type, id_no, sex
        // and birthday whenever either side leaves them empty.
        int result = (phone != null ? phone.hashCode() : 0);
        result = 31 * result + (pol_number != null ? pol_number.hashCode() : 0);
        return result;
    }
}
