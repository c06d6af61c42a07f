/*
 * Lists help-center questions by their description text and opens a question's detail through
 * whichever of the two help activities hosts the list. showQuestions replaces the contents in
 * place and refreshes, so one adapter serves both the first load and later search results.
 */
package com.elrevex.enterprisehouse100.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.HelpActivityKT;
import com.elrevex.enterprisehouse100.activity.HelpSearchActivity;
import com.elrevex.enterprisehouse100.bean.Question;

import java.util.List;

/**
 * 帮助中心的问题列表（帮助首页和搜索页），点一项打开问题详情
 */
public class QuestionAdapter extends BaseListAdapter<Question> {

    public QuestionAdapter(Context context, List<Question> lists) {
        super(context, lists);
    }

    /**
     * 换成 questions 并刷新（构造时传入的 List 同步改变）
     */
    public void showQuestions(List<Question> questions) {
        // The list is cleared before the null check, so passing null empties it rather than
        // leaving the old rows.
        lists.clear();
        if (questions != null) {
            lists.addAll(questions);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getLayoutId(int position) {
        return R.layout.item_lv_question;
    }

    @Override
    public void convert(ViewHolder holder, int position) {
        ((TextView) holder.getView(R.id.question_tv_name)).setText(lists.get(position).question_description);
    }

    @Override
    public void bindListeners(ViewHolder holder, final int position) {
        holder.getConvertView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Under any other host context a tap does nothing, instead of failing on a cast.
                if (context instanceof HelpActivityKT) {
                    ((HelpActivityKT) context).openDetail(lists.get(position));
                } else if (context instanceof HelpSearchActivity) {
                    ((HelpSearchActivity) context).openDetail(lists.get(position));
                }
            }
        });
    }
}
