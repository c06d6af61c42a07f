/*
 * Response bean for one help question: id, category name, question text and its answer.
 */
package com.elrevex.enterprisehouse100.bean;

import com.elrevex.enterprisehouse100.http.BaseBean;

/**
 * 帮助中心的问题
 */
public class Question extends BaseBean {
    public int id;
    public String category_name;
    public String question_description;
    public String answer;
}
