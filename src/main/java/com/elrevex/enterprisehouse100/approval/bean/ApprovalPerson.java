/*
 * Holds one approver's details (ids, name, avatar, phone, selection and default flags,
 * organisation and department) as a BaseBean with public fields and setters. Equality and hashing
 * use user_id, name and cell only, so id and the other fields play no part when lists of people
 * are compared or put in hash-based collections.
 */
package com.elrevex.enterprisehouse100.approval.bean;

import com.elrevex.enterprisehouse100.http.BaseBean;
import com.elrevex.enterprisehouse100.util.StringUtils;

public class ApprovalPerson extends BaseBean {
    public int id;
    public int user_id;
    public String name;
    public String avatar;
    public String cell;
    public boolean isDefault = false;
    public String user_type;
    public long save_time;
    public boolean isSelect;
    public int organization_id;
    public String organization_name;
    public String dept_id;
    public String dept_name;
    public String company;

    /**
     * The no-argument constructor leaves every field at its default, so user_id is 0, isSelect is
     * false and all strings are null until the setters or direct field writes fill them in.
     */
    public ApprovalPerson() {
    }

    /**
     * None of these convenience constructors set user_id or cell, so user_id stays 0 and cell
     * stays null; such an instance equals nothing but itself until cell is given a non-empty
     * value.
     */
    public ApprovalPerson(int id, String name) {
        this.id = id;
        this.name = name;

    }

    public ApprovalPerson(int id, String name, String avatar) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;

    }

    public ApprovalPerson(int id, String name, String avatar, boolean isSelect) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.isSelect = isSelect;
    }

    public ApprovalPerson(int id, String name, String avatar, boolean isSelect, String cell) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.cell = cell;
        this.isSelect = isSelect;
    }

    public ApprovalPerson(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else {
            if (obj instanceof ApprovalPerson) {
                // A match needs the same user_id, names that are both null or equal, and equal
                // cells that pass StringUtils.isNotEmpty on this side; id, avatar, isSelect and
                // the organisation fields are ignored, so two records with different ids but the
                // same user_id, name and cell compare equal.
                ApprovalPerson other = (ApprovalPerson) obj;
                // an empty cell never matches
                boolean result = (this.user_id == other.user_id) && (this.name == null ? other.name == null : this.name.equals(other.name)) && StringUtils.isNotEmpty(cell) && this.cell.equals(other.cell);
                return result;
            }
            return false;
        }
    }

    /**
     * Mixes user_id, name and cell with the usual 31 multiplier; null strings count as 0.
     */
    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so objects that compare equal hash alike. Example:
        // user_id 5 with null name and null cell gives 5, then 31*5 = 155, then 31*155 = 4805.
        int result = 0;
        result = 31 * result + user_id;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (cell != null ? cell.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints only id, user_id, name and cell; avatar, flags and organisation data are left
        // out.
        return "ApprovalPerson{" +
                "id=" + id +
                ", user_id=" + user_id +
                ", name='" + name + '\'' +
                ", cell='" + cell + '\'' +
                '}';
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setCell(String cell) {
        this.cell = cell;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public void setUser_type(String user_type) {
        this.user_type = user_type;
    }

    public void setSave_time(long save_time) {
        this.save_time = save_time;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public void setOrganization_id(int organization_id) {
        this.organization_id = organization_id;
    }

    public void setOrganization_name(String organization_name) {
        this.organization_name = organization_name;
    }

    public void setDept_id(String dept_id) {
        this.dept_id = dept_id;
    }

    public void setDept_name(String dept_name) {
        this.dept_name = dept_name;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }
}
