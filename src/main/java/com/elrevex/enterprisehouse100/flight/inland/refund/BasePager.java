/*
 * Base for one page of the refund and change rule dialog. It stores the context, an inflater made
 * from it and the outbound rule data, and subclasses build the page view in createView.
 * secondTgqBean is left null here and is set only by subclasses that show a return leg.
 */
package com.elrevex.enterprisehouse100.flight.inland.refund;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneBkTgqBean;

/**
 * 退改签规则弹窗中的一页。firstTgqBean 为去程（或单程）规则，secondTgqBean 为返程规则，可为空
 */
public abstract class BasePager {
    protected Context context;
    protected LayoutInflater inflater;
    protected PlaneBkTgqBean firstTgqBean;
    protected PlaneBkTgqBean secondTgqBean;

    public BasePager(Context context, PlaneBkTgqBean firstTgqBean) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.firstTgqBean = firstTgqBean;
    }

    /**
     * 创建这一页的视图
     */
    public abstract View createView();
}
