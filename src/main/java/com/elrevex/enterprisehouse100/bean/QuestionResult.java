/*
 * Response bean for one help category: its name and the questions listed under it.
 */
package com.elrevex.enterprisehouse100.bean;

import com.elrevex.enterprisehouse100.http.BaseBean;

import java.util.List;

/**
 * 帮助中心的问题分类
 */
public class QuestionResult extends BaseBean {
    public String name;
    public List<Question> help_questions;
}
