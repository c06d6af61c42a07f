/*
 * Builds and manages an editable contact form as one flat list of ContactFormBean rows:
 * personal-info rows first, then one group of certificate rows per certificate, each group opened
 * by a "cer_title" row. The constructor picks which keys are shown from a string-array resource
 * chosen by formType, then parses JSON row templates from resources and fills them from the
 * CommonContact. updateVisibility hides or shows name and country rows depending on which
 * certificate kinds the rows hold. validateForm checks the rows in list order and shows a toast
 * for the first failure. toJson turns the rows, plus certificates marked for deletion, into the
 * request body.
 */
package com.elrevex.enterprisehouse100.unified.personal.contactform;

import android.content.Context;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.http.okgo.utils.JsonUtils;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.unified.personal.bean.Certificate;
import com.elrevex.enterprisehouse100.unified.personal.bean.CertificateType;
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact;
import com.elrevex.enterprisehouse100.unified.personal.bean.ContactFormBean;
import com.elrevex.enterprisehouse100.unified.personal.bean.PersonalTag;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.util.Validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人表单集合
 */
public class ContactForm {
    /**
     * Used as a set: each key maps to itself, and a template row is kept only if its key is in
     * here.
     */
    public Map<String, String> formKeys = new HashMap<>();// 显示在表单上的字段
    /**
     * Flat row list read by position, so removeItems and the group walks in validateForm and
     * toJson rely on each certificate group being contiguous and starting with its "cer_title"
     * row.
     */
    public ArrayList<ContactFormBean> formItems = new ArrayList<>();// 表单项
    public ArrayList<CertificateType> certificateTypes;// 证件类型

    public CommonContact contact;
    /**
     * JSON templates of the personal-info rows, reduced in buildForm to those whose key is in
     * formKeys.
     */
    private List<String> infoKeys = new ArrayList<>();
    /**
     * JSON templates for one certificate group, filtered like infoKeys; every certificate added to
     * the form is parsed fresh from these, so each group gets its own bean objects.
     */
    private List<String> certKeys = new ArrayList<>();

    /**
     * Existing certificates removed by the user; toJson sends them with "destroy" set, and any
     * entry makes isModified return true.
     */
    private List<Certificate> deletedCertificates = new ArrayList<>();// 用户选择删除的证件
    private Context context;
    /**
     * The values 11, 12 and 13 select a reduced key set and skip all certificate handling and
     * visibility rules.
     */
    private int formType;// 11、12、13 为简易表单
    private int personType;

    /**
     * The caller must pass a non-null contact and certificateTypes: buildForm dereferences
     * contact, and for the full form getAvailableCertificateTypes iterates certificateTypes.
     */
    public ContactForm(Context context, int personType, int formType, CommonContact contact, ArrayList<CertificateType> certificateTypes) {
        this.context = context;
        this.personType = personType;
        this.formType = formType;
        this.certificateTypes = certificateTypes;
        this.contact = contact;

        // Must run before buildForm, which drops every template whose key was not loaded here.
        loadFormKeys();
        buildForm();
    }

    /**
     * Any formType other than 11, 12 or 13 falls through to the full key set, so an unknown type
     * behaves like the full form.
     */
    private void loadFormKeys() {
        String[] keys = null;
        if (formType == 11)
            keys = context.getResources().getStringArray(R.array.contact_form_simple_1);
        else if (formType == 12)
            keys = context.getResources().getStringArray(R.array.contact_form_simple_2);
        else if (formType == 13)
            keys = context.getResources().getStringArray(R.array.contact_form_simple_3);
        else
            keys = context.getResources().getStringArray(R.array.contact_form_all);

        for (int i = 0; i < keys.length; i++) {
            formKeys.put(keys[i], keys[i]);
        }
    }

    /**
     * 生成表单
     */
    public void buildForm() {
        // 库表基本信息表单
        String[] formInfoStrings = context.getResources().getStringArray(R.array.contact_form_info);
        // Copied into an ArrayList because Arrays.asList gives a fixed-size list on which remove
        // would throw.
        infoKeys = new ArrayList<>(Arrays.asList(formInfoStrings));
        for (int j = 0; j < infoKeys.size(); j++) {
            ContactFormBean formBean = JsonUtils.fromJson(infoKeys.get(j), ContactFormBean.class);
            if (!formKeys.containsKey(formBean.key)) {// 只保留表单需要显示的字段
                // Removing shifts the next template into index j, so j is decremented to look at
                // it on the next pass instead of skipping it.
                infoKeys.remove(j);
                j--;
                continue;
            }
            // Only personal rows are filled here; certificate rows get their values per
            // certificate below.
            formBean.setPersonValue(contact);
            formBean.isVisible = true;
            formItems.add(formBean);
        }


        // 证件基本信息表单
        String[] formCertificateString = context.getResources().getStringArray(R.array.contact_form_cer);
        certKeys = new ArrayList<>(Arrays.asList(formCertificateString));
        // Only filters certKeys; no rows are added yet, so the full form can build one group per
        // certificate from the kept templates.
        for (int j = 0; j < certKeys.size(); j++) {
            ContactFormBean formBean = JsonUtils.fromJson(certKeys.get(j), ContactFormBean.class);
            if (!formKeys.containsKey(formBean.key)) {// 只保留表单需要显示的字段
                certKeys.remove(j);
                j--;
                continue;
            }
        }

        /**
         * 简易表单不需要处理证件信息
         */
        if (formType == 11 ||
                formType == 12 ||
                formType == 13) {
            // Returns with no certificate rows; updateVisibility itself also returns at once for
            // these form types.
            updateVisibility();
            return;
        }

        if (contact.certificates != null) {
            for (int i = 0; i < contact.certificates.size(); i++) {
                for (int j = 0; j < certKeys.size(); j++) {
                    // Parsed again for every certificate so that groups do not share bean objects.
                    ContactFormBean formBean = JsonUtils.fromJson(certKeys.get(j), ContactFormBean.class);
                    // The title row records the group size so the UI can later pass it to
                    // removeItems; for example, six kept templates give delCount 6.
                    if ("cer_title".equals(formBean.key))
                        formBean.delCount = certKeys.size();
                    formBean.setCerValue(contact.certificates.get(i));
                    formItems.add(formBean);
                }
            }
        }

        // With no "kind" row, for example a contact with no certificates, one default group is
        // added and marked preselected.
        if (getUsedKinds().size() == 0) {
            addDefaultCertificate(true);
        }
        updateVisibility();
    }

    /**
     * 添加一组默认证件item，使用第一个尚未使用的证件类型
     */
    public void addDefaultCertificate(boolean setPreselected) {
        // Requires at least one unused type: with none, get(0) throws IndexOutOfBoundsException,
        // and an empty certificateTypes list fails the same way.
        List<CertificateType> certificateTypes = getAvailableCertificateTypes();
        // The new certificate takes the first unused type's name and text with an empty first
        // argument; its group's title row gets no id, which isModified counts as a change.
        Certificate certificate = new Certificate("", certificateTypes.get(0).name, certificateTypes.get(0).text);
        if (setPreselected)
            certificate.preselected = true;
        for (int j = 0; j < certKeys.size(); j++) {
            ContactFormBean formBean = JsonUtils.fromJson(certKeys.get(j), ContactFormBean.class);
            if ("cer_title".equals(formBean.key)) {
                formBean.delCount = certKeys.size();
            }
            formBean.setCerValue(certificate);
            formItems.add(formBean);
        }
    }

    /**
     * 删除证件信息
     */
    public void removeItems(int position, int size) {
        // Each removal shifts later rows down, so removing at the same index size times deletes a
        // contiguous block; position 5 with size 6 removes original rows 5 to 10.
        for (int i = size; i > 0; i--) {
            formItems.remove(position);
        }
    }

    /**
     * 更新表单项的显示状态
     */
    public void updateVisibility() {
        // 简易表单不处理显示状态
        if (formType == 11 || formType == 12 || formType == 13) {
            return;
        }

        // Kinds present in the rows right now, so changing a row's kind and calling this again
        // updates the layout.
        Map<String, String> kinds = getUsedKinds();

        boolean hasIdCard = false;
        // The id card is found through the row's kind field, which holds a type name such as
        // "idcard".
        for (int j = 0; j < formItems.size(); j++) {
            if ("kind".equals(formItems.get(j).key) && "idcard".equals(formItems.get(j).kind)) {
                hasIdCard = true;
                break;
            }
        }

        for (int j = 0; j < formItems.size(); j++) {
            // With personType 0, or no certificate row at all, every row is shown and any empty
            // value is refilled from its raw value.
            if (personType == 0 || kinds.size() <= 0) {// 全部显示
                formItems.get(j).isVisible = true;
                if (StringUtils.isEmpty(formItems.get(j).curValue) && StringUtils.isNotEmpty(formItems.get(j).rawValue)) {
                    formItems.get(j).curValue = formItems.get(j).rawValue;
                }
                continue;
            }

            if ("name".equals(formItems.get(j).key) || "surname".equals(formItems.get(j).key) ||
                    "given_name".equals(formItems.get(j).key) || "birthday".equals(formItems.get(j).key) ||
                    "sex".equals(formItems.get(j).key)) {// 中文名，英文名, 生日，性别 中
                // Since && binds tighter than ||, a row is hidden when the only kind is the id
                // card and the key is not "name", or when there is no id card and the key is
                // "name". Only idcard hides surname, given_name, birthday and sex; idcard plus
                // passport shows all five; passport alone hides only name.
                if (hasIdCard && kinds.size() == 1 && !"name".equals(formItems.get(j).key) ||
                        !hasIdCard && "name".equals(formItems.get(j).key)) {//（A）只有身份证 显示中文名，或者（B）无身份证，显示英文名，生日，性别。
                    formItems.get(j).isVisible = false;
                    // The hidden value is cleared so it is not checked; toJson later restores raw
                    // values into hidden rows that are empty.
                    formItems.get(j).curValue = "";
                } else {
                    formItems.get(j).isVisible = true;
                    if (StringUtils.isEmpty(formItems.get(j).curValue) && StringUtils.isNotEmpty(formItems.get(j).rawValue)) {
                        formItems.get(j).curValue = formItems.get(j).rawValue;
                    }
                }
            } else if (("country_two_code".equals(formItems.get(j).key) || "calling_code".equals(formItems.get(j).key)) &&
                    personType == 5) {
                formItems.get(j).isVisible = true;
                if (StringUtils.isEmpty(formItems.get(j).curValue) && StringUtils.isNotEmpty(formItems.get(j).rawValue)) {
                    formItems.get(j).curValue = formItems.get(j).rawValue;
                }
            } else if (("country_two_code".equals(formItems.get(j).key) || "calling_code".equals(formItems.get(j).key)) &&
                    personType != 5) {
                // The country rows are hidden for every personType other than 5, but their values
                // are still refilled so toJson sends the stored values.
                formItems.get(j).isVisible = false;
                if (StringUtils.isEmpty(formItems.get(j).curValue) && StringUtils.isNotEmpty(formItems.get(j).rawValue)) {
                    formItems.get(j).curValue = formItems.get(j).rawValue;
                }
            } else {
                formItems.get(j).isVisible = true;
                if (StringUtils.isEmpty(formItems.get(j).curValue) && StringUtils.isNotEmpty(formItems.get(j).rawValue)) {
                    formItems.get(j).curValue = formItems.get(j).rawValue;
                }
            }
        }
    }

    /**
     * 获取尚未使用的证件类型
     */
    public List<CertificateType> getAvailableCertificateTypes() {
        List<CertificateType> list = new ArrayList<>();
        Map<String, String> kinds = getUsedKinds();
        // Matching is by CertificateType.name against the kind values the rows hold; the result
        // keeps the order of certificateTypes, so the first entry is the default used by
        // addDefaultCertificate.
        for (int i = 0; i < certificateTypes.size(); i++) {
            if (!kinds.containsKey(certificateTypes.get(i).name)) {
                list.add(certificateTypes.get(i));
            }
        }
        return list;
    }

    /**
     * 获取已选择的证件类型，用于判断
     */
    public Map<String, String> getUsedKinds() {
        // A map used as a set, so two groups of the same kind count once.
        Map<String, String> kinds = new HashMap<>();
        for (int j = 0; j < formItems.size(); j++) {
            if ("kind".equals(formItems.get(j).key)) {
                kinds.put(formItems.get(j).kind, formItems.get(j).kind);
            }
        }
        return kinds;
    }

    /**
     * 剩余未选择的证件的文本
     */
    public List<String> getAvailableCertificateTexts() {
        List<String> texts = new ArrayList<>();
        List<CertificateType> list = getAvailableCertificateTypes();
        for (int i = 0; i < list.size(); i++) {
            texts.add(list.get(i).text);
        }
        return texts;
    }

    /**
     * 根据证件文本获取证件名称
     */
    public String getCertificateNameByText(String text) {
        // Maps a display text back to a type name by linear search; validateForm uses it because
        // kind rows hold the display text in curValue.
        for (int i = 0; i < certificateTypes.size(); i++) {
            if (text.equals(certificateTypes.get(i).text)) {
                return certificateTypes.get(i).name;
            }
        }
        // An unknown text gives an empty name, which then fails the "idcard" comparisons.
        return "";
    }

    /**
     * 删除证件
     */
    public void removeCertificateById(String id) {
        // Only records the certificate; removing its rows is left to removeItems.
        if (this.contact.certificates != null && this.contact.certificates.size() > 0) {
            for (int j = 0; j < this.contact.certificates.size(); j++) {
                // Every certificate with the matching id is recorded.
                if (this.contact.certificates.get(j).id.equals(id)) {
                    deletedCertificates.add(this.contact.certificates.get(j));
                }
            }
        }
    }

    /**
     * 表单数据是否有变更
     */
    public boolean isModified() {
        // 证件有删除，表示表单有修改
        if (deletedCertificates.size() > 0)
            return true;

        // 非证件部分有变化，加上证件新添加信息，表示有变化
        for (int i = 0; i < formItems.size(); i++) {
            // Section title rows carry no value to compare.
            if ("info_title".equals(formItems.get(i).key))
                continue;

            // A group title without an id belongs to a certificate added in this session, which
            // counts as a change.
            if ("cer_title".equals(formItems.get(i).key)) {
                if (StringUtils.isEmpty(formItems.get(i).id))
                    return true;
                continue;
            }

            // Any other row whose current value differs from the value it was loaded with marks
            // the form as modified.
            if (!formItems.get(i).curValue.equals(formItems.get(i).rawValue)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 校验form表单
     */
    public boolean validateForm() {
        // Non-certificate rows keyed by their key; a later row with the same key replaces an
        // earlier one.
        Map<String, ContactFormBean> formItemHashMap = new HashMap<>();
        Map<String, Certificate> cerMap = new HashMap<>();

        // 第一次循环用于存储证件信息
        Certificate cert = null;
        // Single pass that relies on row order: each "cer_title" starts a new Certificate and the
        // kind, no, expired_at and preselected rows after it fill that one.
        for (int i = 0; i < formItems.size(); i++) {
            if ("info_title".equals(formItems.get(i).key)) {
                continue;
            } else if ("cer_title".equals(formItems.get(i).key)) {// 开始下一个证件信息
                // New certificates have no id yet, so cert.id stays empty for them.
                cert = new Certificate();
                cert.id = formItems.get(i).id;// 新建的没有id
                continue;
            } else if ("kind".equals(formItems.get(i).key)) {// 证件类型
                if (cert != null) {
                    // The kind row's curValue holds the display text, so it is mapped back to the
                    // type name.
                    cert.kind = getCertificateNameByText(formItems.get(i).curValue);
                    // Keyed by kind, so two groups of the same kind leave one entry and only the
                    // later group is checked for a default.
                    cerMap.put(cert.kind, cert);
                }
            } else if ("no".equals(formItems.get(i).key)) {// 证件号码

                // 证件号码校验
                if (StringUtils.isEmpty(formItems.get(i).curValue)) {
                    // A certificate number is always required; an id-card number must also pass
                    // Validator.isIdCard.
                    ToastUtils.show(context, "请填写" + formItems.get(i).keyName);
                    return false;
                } else if ("idcard".equals(cert.kind) && !Validator.isIdCard(formItems.get(i).curValue)) {
                    ToastUtils.show(context, "请填写正确的身份证号");
                    return false;
                }
                // Stored trimmed, while the emptiness and id-card checks above use the untrimmed
                // value.
                if (cert != null)
                    cert.no = formItems.get(i).curValue.trim();
            } else if ("expired_at".equals(formItems.get(i).key)) {// 证件有效期校验
                if (StringUtils.isEmpty(formItems.get(i).curValue)) {
                    if (personType == 5) {
                        ToastUtils.show(context, "请填写" + formItems.get(i).keyName);
                        return false;
                    }
                } else {
                    // An empty expiry date is allowed unless personType is 5; a filled one is
                    // rejected whenever CalendarDate.compare against today does not return 2.
                    if (CalendarDate.compare(new CalendarDate(), CalendarDate.parseDate(formItems.get(i).curValue)) != 2) {
                        ToastUtils.show(context, "证件有效期必须大于当前日期");
                        return false;
                    }
                }
                if (cert != null)
                    cert.expired_at = formItems.get(i).curValue;
            } else if ("preselected".equals(formItems.get(i).key)) {// 证件默认此项
                if (cert != null)
                    cert.preselected = formItems.get(i).curValue.equals("true");
            } else {
                // Every row outside certificate groups, except the info title, goes to the general
                // checks below.
                formItemHashMap.put(formItems.get(i).key, formItems.get(i));
            }
        }


        // Visible empty rows fail, except email or when personType is 0. HashMap order is
        // unspecified, so with several empty fields any one may be named in the toast.
        for (Map.Entry<String, ContactFormBean> entry : formItemHashMap.entrySet()) {

            // 必填字段校验
            ContactFormBean item = entry.getValue();

            /**
             * 以实际显示结果为准，不可见的项不用填写
             */
            if (StringUtils.isEmpty(item.curValue) && item.isVisible == true
                    && personType != 0
                    && !"email".equals(item.key)) {
                ToastUtils.show(context, "请填写" + item.keyName);
                return false;
            }
        }

        // The full form needs at least one certificate and at least one of them marked as default.
        if (formType != 11 &&
                formType != 12 &&
                formType != 13) {
            // 证件信息校验
            if (cerMap.size() == 0) {
                ToastUtils.show(context, "请添加证件信息");
                return false;
            } else {
                boolean hasDefault = false;
                for (Map.Entry<String, Certificate> entry : cerMap.entrySet()) {
                    if (entry.getValue().preselected) {
                        hasDefault = true;
                        break;
                    }
                }

                if (!hasDefault) {
                    ToastUtils.show(context, "请设置默认证件");
                    return false;
                }
            }
        }

        // 特殊处理需要中文名的，身份证件
        if (cerMap.containsKey("idcard") && formItemHashMap.containsKey("name")
                && StringUtils.isEmpty(formItemHashMap.get("name").curValue)) {
            // An id card requires the Chinese name even when personType is 0, which skipped the
            // required-field check above.
            ToastUtils.show(context, "请填写中文姓名");
            return false;
        }

        // The Chinese-name format check is skipped for personType 5.
        if (5 != personType &&
                formItemHashMap.containsKey("name") && StringUtils.isNotEmpty(formItemHashMap.get("name").curValue)
                && !Validator.isChineseName(formItemHashMap.get("name").curValue)) {// 中文名校验
            ToastUtils.show(context, "请填写正确的中文姓名");
            return false;
        }

        // English names are required unless the id card is the only certificate; with idcard plus
        // passport, cerMap has two entries and they are required.
        if (!cerMap.containsKey("idcard") || cerMap.size() > 1) {// 除身份证外，其他证件都必填英文名
            if (formItemHashMap.containsKey("surname") && StringUtils.isEmpty(formItemHashMap.get("surname").curValue)) {
                ToastUtils.show(context, "请填写英文姓");
                return false;
            }

            if (formItemHashMap.containsKey("given_name") && StringUtils.isEmpty(formItemHashMap.get("given_name").curValue)) {
                ToastUtils.show(context, "请填写英文名");
                return false;
            }

        }

        // A filled English surname or given name must pass Validator.isEnglishName whether or not
        // it is required.
        if (formItemHashMap.containsKey("surname") && StringUtils.isNotEmpty(formItemHashMap.get("surname").curValue)
                && !Validator.isEnglishName(formItemHashMap.get("surname").curValue)) {
            ToastUtils.show(context, "请填写正确的英文姓");
            return false;
        }


        if (formItemHashMap.containsKey("given_name") && StringUtils.isNotEmpty(formItemHashMap.get("given_name").curValue)
                && !Validator.isEnglishName(formItemHashMap.get("given_name").curValue)) {
            ToastUtils.show(context, "请填写正确的英文名");
            return false;
        }

        // The mobile number is checked only if a mobile row exists; an empty value is rejected by
        // the format validators.
        if (formItemHashMap.containsKey("mobile")) {
            // 手机号校验
            if (formItemHashMap.containsKey("calling_code") && StringUtils.isNotEmpty(formItemHashMap.get("calling_code").curValue)) {
                // Calling code "86" uses Validator.isMobile and any other code uses
                // Validator.isPhoneNumber; with no calling code, isMobile is used.
                String callingCode = formItemHashMap.get("calling_code").curValue;
                if (callingCode.equals("86") && !Validator.isMobile(formItemHashMap.get("mobile").curValue)) {
                    ToastUtils.show(context, "请填写正确的手机号码");
                    return false;
                } else if (!callingCode.equals("86") && !Validator.isPhoneNumber(formItemHashMap.get("mobile").curValue)) {
                    ToastUtils.show(context, "请填写正确的手机号码");
                    return false;
                }
            } else {
                if (!Validator.isMobile(formItemHashMap.get("mobile").curValue)) {
                    ToastUtils.show(context, "请填写正确的手机号码");
                    return false;
                }
            }
        }


        // 邮箱校验
        if (formItemHashMap.containsKey("email") && StringUtils.isNotEmpty(formItemHashMap.get("email").curValue)
                && !Validator.isEmail(formItemHashMap.get("email").curValue)) {

            // Email is optional and its format is checked only when it has a value.
            ToastUtils.show(context, "请填写正确的邮箱");
            return false;
        }

        return true;
    }

    /**
     * 生成创建或编辑联系人json串
     */
    public String toJson(PersonalTag tag, String bizType) {
        // All values come from the rows, not from contact, so the result reflects the user's
        // edits.
        JSONObject result = new JSONObject();
        for (int i = 0; i < formItems.size(); i++) {
            // Puts raw values back into hidden empty rows, such as the name rows cleared by
            // updateVisibility, so the body still carries the stored values.
            if (!formItems.get(i).isVisible && StringUtils.isEmpty(formItems.get(i).curValue))
                formItems.get(i).curValue = formItems.get(i).rawValue;
        }
        try {
            JSONArray certificatesJsonArr = new JSONArray();
            JSONObject one = null;
            for (int i = 0; i < formItems.size(); i++) {
                // Plain personal fields are copied under their own keys.
                if ("name".equals(formItems.get(i).key) || "country_two_code".equals(formItems.get(i).key) ||
                        "calling_code".equals(formItems.get(i).key) || "mobile".equals(formItems.get(i).key) ||
                        "email".equals(formItems.get(i).key) || "sex".equals(formItems.get(i).key) ||
                        "birthday".equals(formItems.get(i).key)) {
                    // country_name is added only when a country code is chosen.
                    if ("country_two_code".equals(formItems.get(i).key) && StringUtils.isNotEmpty(formItems.get(i).curValue))
                        result.put("country_name", formItems.get(i).country_name);
                    result.put(formItems.get(i).key, formItems.get(i).curValue);
                } else if ("surname".equals(formItems.get(i).key) || "given_name".equals(formItems.get(i).key)) {
                    // English names are sent uppercased.
                    result.put(formItems.get(i).key, formItems.get(i).curValue.toUpperCase());
                } else if ("cer_title".equals(formItems.get(i).key)) {
                    // Each title row opens a new certificate object and adds it to the array at
                    // once; the rows after it fill it through one, which needs a title row before
                    // them.
                    one = new JSONObject();
                    if (StringUtils.isNotEmpty(formItems.get(i).id))
                        one.put("id", formItems.get(i).id);
                    certificatesJsonArr.put(one);
                } else if ("kind".equals(formItems.get(i).key)) {// 证件类型
                    // Sends the type name held in the kind field, not the display text held in
                    // curValue.
                    one.put("kind", formItems.get(i).kind);
                } else if ("no".equals(formItems.get(i).key)) {// 证件号
                    one.put("no", formItems.get(i).curValue);
                } else if ("expired_at".equals(formItems.get(i).key)) {// 有效期
                    if (StringUtils.isNotEmpty(formItems.get(i).curValue)) {
                        one.put("expired_at", formItems.get(i).curValue);
                    }
                } else if ("preselected".equals(formItems.get(i).key)) {// 默认
                    one.put("preselected", formItems.get(i).curValue.equals("true"));
                }
            }

            // 用户主动删除的证件信息添加到json中
            for (int i = 0; i < deletedCertificates.size(); i++) {
                // Certificates marked for deletion are sent with their stored values and "destroy"
                // set to true, after the current ones.
                JSONObject oneValue = new JSONObject();
                oneValue.put("id", deletedCertificates.get(i).id);
                oneValue.put("kind", deletedCertificates.get(i).kind);
                oneValue.put("no", deletedCertificates.get(i).no);
                oneValue.put("expired_at", deletedCertificates.get(i).expired_at);
                oneValue.put("preselected", deletedCertificates.get(i).preselected);
                oneValue.put("destroy", true);
                certificatesJsonArr.put(oneValue);
            }

            // Always present, even as an empty array, for example on simple forms with nothing
            // deleted.
            result.put("certificates", certificatesJsonArr);// 将证件信息添加到json中
            if (tag != null) {
                result.put("tag", tag.name);
            }
            if (StringUtils.isNotEmpty(bizType)) {
                result.put("biz_type", bizType);
            }
        } catch (JSONException e) {
            // A JSON error is only printed, so the string returned below may lack the fields after
            // the failure.
            e.printStackTrace();
        }
        return result.toString();
    }
}
