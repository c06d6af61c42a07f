package com.elrevex.enterprisehouse100.flight.inland.bean;

/**
 * 筛选弹窗中的一个选项
 */
public class ScreenBean {
    /**
     * One filter option whose isSelect is toggled in place by ScreenOptionAdapter. Unlike the
     * other beans it is not Serializable.
     */
    public String text;       //显示文字
    public Object value;      //筛选用的值
    public boolean isSelect;

    public ScreenBean(String text, boolean isSelect) {
        // When no separate value is given, the display text doubles as the filter value.
        this(text, text, isSelect);
    }

    public ScreenBean(String text, Object value, boolean isSelect) {
        this.text = text;
        this.value = value;
        this.isSelect = isSelect;
    }
}
