package com.elrevex.enterprisehouse100.express.bean;

/**
 * One entry of a single-choice bottom list: a display name, an optional code and its check flag.
 */
public class CheckItemBean {
    private String name;
    private String code;
    private boolean checked;

    public CheckItemBean(String name, String code, boolean checked) {
        this.name = name;
        this.code = code;
        this.checked = checked;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
