/*
 * Lets the user type or pick a product search keyword and returns it to the caller. History is
 * read from preferences as a JSON string array into historyList and shown as tappable tags;
 * tapping a tag fills the field and runs the same path as the search button. A non-empty trimmed
 * keyword is moved to the front of the history, which is capped at 20 and written back as JSON,
 * then returned under "search" with RESULT_OK, which ProductScreenActivity reads for request code
 * 100.
 */
package com.elrevex.enterprisehouse100.jd.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.http.okgo.utils.JsonUtils;
import com.elrevex.enterprisehouse100.util.PreferenceUtil;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.tagflowlayoutview.FlowLayout;
import com.elrevex.enterprisehouse100.view.tagflowlayoutview.TagAdapter;
import com.elrevex.enterprisehouse100.view.tagflowlayoutview.TagFlowLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ProductSreachActivity extends BaseActivity {
    private ImageView backIcon;
    private EditText searchEdit;
    private TextView searchTextView;

    private TagFlowLayout tagLayout;

    /**
     * Most recent first; the tag adapter is built over this same list.
     */
    private List<String> historyList = new ArrayList<>();

    private int approveId;
    private String approveItemId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_sreach);

        approveId = getIntent().getIntExtra("approve_id", -1);
        approveItemId = getIntent().getStringExtra("approve_item_id");

        initViews();
        loadHistoryTags();
    }

    /**
     * 加载历史标签
     */
    private void loadHistoryTags() {
        String json = PreferenceUtil.getProductSearchHistory(this);
        String[] history = JsonUtils.fromJson(json, String[].class);
        // Only a non-null, non-empty stored array is copied in.
        if (history != null && history.length > 0)
            Collections.addAll(historyList, history);

        // 设置标签展示内容
        if (historyList != null && historyList.size() > 0) {
            // Tags are set up only when there is history; otherwise the layout gets no adapter.
            tagLayout.setAdapter(new TagAdapter<String>(historyList) {
                @Override
                public View getView(FlowLayout parent, int position, String s) {
                    TextView tv = (TextView) LayoutInflater.from(ProductSreachActivity.this).inflate(R.layout.item_flow_view,
                            tagLayout, false);
                    tv.setText(s);
                    return tv;
                }
            });
            tagLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
                @Override
                public boolean onTagClick(View view, int position, FlowLayout parent) {
                    // A tag tap reuses the search button's path, so the chosen entry is also moved
                    // to the front of history and returned.
                    searchEdit.setText(historyList.get(position));
                    onClick(searchTextView);
                    return true;
                }
            });
            tagLayout.setOnSelectListener(new TagFlowLayout.OnSelectListener() {
                @Override
                public void onSelected(Set<Integer> selectPosSet) {

                }
            });
        } else {
            historyList = new ArrayList<>();
        }
    }

    private void initViews() {
        backIcon = findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left);
        searchEdit = findViewById(R.id.toolbar_et_search);
        searchTextView = findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_tv_right);

        tagLayout = findViewById(R.id.product_search_flow_layout);

        backIcon.setOnClickListener(this);
        searchTextView.setOnClickListener(this);
        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true stops the field's own handling of Enter; a search starts only
                // from searchTextView or a tag.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
            case com.shitaibo.enterprisehouse100.R.id.toolbar_tv_right:
                // Whitespace is trimmed, so a blank entry shows the toast and the screen stays
                // open.
                String search = searchEdit.getText().toString().trim();
                if (StringUtils.isNotEmpty(search)) {
                    saveHistory(search);
                    Intent intent = new Intent();
                    intent.putExtra("search", search);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    ToastUtils.show(this, "搜索内容为空");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 保存历史标签
     */
    private void saveHistory(String key) {
        // Move-to-front with a cap: an equal entry is removed first, then the last (oldest) is
        // dropped if 20 are held, then the key goes to index 0. E.g. 20 entries without the key:
        // last dropped, key added, still 20; key already at index 5: removed to 19, nothing
        // dropped, re-added at the front, 20.
        int index = -1;
        for (int i = 0; i < historyList.size(); i++) {
            if (key.equals(historyList.get(i))) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            historyList.remove(index);
        }

        if (historyList.size() >= 20) {
            historyList.remove(historyList.get(historyList.size() - 1));
        }
        historyList.add(0, key);

        // The whole list is rewritten each time, in the JSON array form loadHistoryTags reads
        // back.
        PreferenceUtil.saveProductSearchHistory(this, JsonUtils.toJson(historyList));

    }
}
