/*
 * Shows baggage, refund and change rules for a flight, passed in as Intent extras as a first set
 * and an optional back set. onCreate loads the extras, onSureClicked binds every view and sets up
 * the tab bar, and onResetClicked renders the first set. Tab position 0 reruns onResetClicked and
 * position 1 runs releaseVelocityTracker, which renders the back set into the same views. Both
 * renderers share the refundCharges and changeCharges lists and the two RuleAdapter instances,
 * refilling the lists in place. Extras must be loaded and views bound before either renderer runs.
 */
package com.elrevex.enterprisehouse100.flight.inland.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneBkTgqBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneDetailVendorBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.TgqPointCharges;
import com.elrevex.enterprisehouse100.util.PreferenceUtil;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.span.ClickSpan;
import com.elrevex.enterprisehouse100.util.span.ClickableTextBuilder.SpanBuilder;
import com.elrevex.enterprisehouse100.view.MyListView;

import java.util.ArrayList;
import java.util.List;

public class ShowRuleActivity extends BaseActivity
       {
    private TabLayout singleDoubleTabs;
    private TextView baggageRuleText;
    private MyListView refundRuleList,changeRuleList;
    private TextView refundNullText,changeNullText;
    private TextView changeConditionText,ruleRemarkText;
    private TextView refundHintText;
    private RelativeLayout titleLayout;

    /**
     * When true, the tab bar is hidden and only the first set is rendered, and the flag row
     * depends on whether vendorDetail exists. When false, the tabs show and the flag row is
     * hidden.
     */
    private boolean isSingle;

    private ImageView closeButton;
    private LinearLayout flagLayout;
    private LinearLayout dijiaLayout,youxianLayout,chuxingLayout,qiguanLayout;

    /**
     * Fields with the back prefix feed tab position 1; the others feed position 0 and the
     * single-mode view.
     */
    private String baggageRule,backBaggageRule;
    private PlaneBkTgqBean refundRule,backRefundRule;
    private PlaneDetailVendorBean vendorDetail;
    private RuleAdapter refundAdapter,changeAdapter;
    /**
     * Shared by both renderers and held by the adapters by reference, so clearing them also
     * empties the adapters' data until they are refilled.
     */
    private List<RuleItem> refundCharges = new ArrayList<RuleItem>();
    private List<RuleItem> changeCharges = new ArrayList<RuleItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_rule);

        loadIntentExtras();
        onSureClicked();
        onResetClicked();
    }

    /**
     * Reads the extras by fixed keys. The three beans are cast from the extras bundle, so the
     * sender must store objects of exactly those types under those keys or the cast throws. A
     * missing isSingle defaults to false, which shows the tabs.
     */
    private void loadIntentExtras() {
        baggageRule = getIntent().getStringExtra("baggage_rule");
        backBaggageRule = getIntent().getStringExtra("back_baggage_rule");
        refundRule = (PlaneBkTgqBean) getIntent().getExtras().get("refund_rule");
        backRefundRule = (PlaneBkTgqBean) getIntent().getExtras().get("back_refund_rule");
        vendorDetail = (PlaneDetailVendorBean) getIntent().getExtras().get("vendor");
        isSingle =  getIntent().getBooleanExtra("isSingle",false);
    }

    /**
     * Binds the views, wires the close button and tab bar, edits tgqText and fills the contact
     * hint. It must run after loadIntentExtras because its visibility choices read isSingle and
     * vendorDetail.
     */
    private void onSureClicked() {
        closeButton = (ImageView) findViewById(R.id.close);
        singleDoubleTabs = (TabLayout) findViewById(R.id.tab_single_double);
        baggageRuleText = (TextView) findViewById(R.id.baggage_rule);
        refundRuleList = (MyListView) findViewById(R.id.refund_rule);
        refundNullText = (TextView) findViewById(R.id.refund_null);
        changeRuleList = (MyListView) findViewById(R.id.change_rule);
        changeNullText = (TextView) findViewById(R.id.change_null);
        changeConditionText = (TextView) findViewById(R.id.change_condition);
        ruleRemarkText = (TextView) findViewById(R.id.rule_remark);
        refundHintText = (TextView) findViewById(R.id.refund_hint);
        flagLayout = (LinearLayout) findViewById(R.id.flag_layout);
        dijiaLayout = (LinearLayout) findViewById(R.id.dijia);
        youxianLayout = (LinearLayout) findViewById(R.id.youxian);
        chuxingLayout = (LinearLayout) findViewById(R.id.chuxing);
        qiguanLayout = (LinearLayout) findViewById(R.id.qiguan);

        // The activity itself receives the click; see onClick.
        closeButton.setOnClickListener(this);

        titleLayout = (RelativeLayout) findViewById(R.id.rule_title);
        setImmerseLayout(titleLayout);

        if(isSingle){
            singleDoubleTabs.setVisibility(View.GONE);
            if(vendorDetail != null){
                flagLayout.setVisibility(View.VISIBLE);
            }else{
                flagLayout.setVisibility(View.GONE);
            }
        }else{
            singleDoubleTabs.setVisibility(View.VISIBLE);
            flagLayout.setVisibility(View.GONE);
        }

        // Tags 0 and 1 are set, but the listener switches on tab position, which lines up only
        // because the tabs are added in this order.
        singleDoubleTabs.addTab(singleDoubleTabs.newTab().setText("").setTag(0));
        singleDoubleTabs.addTab(singleDoubleTabs.newTab().setText("").setTag(1));
        singleDoubleTabs.setTabTextColors(ContextCompat.getColor(this, R.color.text_main_black),
        ContextCompat.getColor(this, R.color.text_main_black));
        singleDoubleTabs.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.deepskyblue));
        // The listener is attached after the tabs exist, so the automatic selection of the first
        // added tab does not trigger it; the first render comes from onCreate instead.
        singleDoubleTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:
                        onResetClicked();
                        break;
                    case 1:
                        releaseVelocityTracker();
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // These edits change the beans in place once, before either set is rendered, so every
        // later render of either tab shows the edited text.
        if (refundRule != null && StringUtils.isNotEmpty(refundRule.tgqText)) {
            refundRule.tgqText = refundRule.tgqText.replace("","");
        }
        if (backRefundRule != null && StringUtils.isNotEmpty(backRefundRule.tgqText)) {
            backRefundRule.tgqText = backRefundRule.tgqText.replace("","");
        }

        setupContactHint();
        if(isSingle){
            onResetClicked();
        }
    }

    /**
     * Renders the first set. The baggage text falls back to a fixed message when empty. The refund
     * section is touched only when refundRule is non-null; otherwise the lists, condition and
     * remark keep whatever they last showed.
     */
    private void onResetClicked() {
        if (StringUtils.isNotEmpty(baggageRule)) {
            baggageRuleText.setText(baggageRule);
        } else {
            baggageRuleText.setText("暂无行李额规则相关信息");
        }

        if (refundRule != null) {

            //出行规则
            if(vendorDetail != null && vendorDetail.price_text !=null && vendorDetail.price_text.tags != null && vendorDetail.price_text.tags.size() >0){
                // Each tag row is shown only when its tag is in the list. With no vendor, no
                // price_text or an empty tag list, the rows keep the visibility they already had.
                if(vendorDetail.price_text.tags.contains("")){
                    dijiaLayout.setVisibility(View.VISIBLE);
                }else{
                    dijiaLayout.setVisibility(View.GONE);
                }
                if(vendorDetail.price_text.tags.contains("")){
                    youxianLayout.setVisibility(View.VISIBLE);
                }else{
                    youxianLayout.setVisibility(View.GONE);
                }
                if(vendorDetail.price_text.tags.contains("")){
                    chuxingLayout.setVisibility(View.VISIBLE);
                }else{
                    chuxingLayout.setVisibility(View.GONE);
                }
            }

            // Cleared before refilling so switching tabs never appends one set's charges to the
            // other's.
            refundCharges.clear();
            changeCharges.clear();
            // Both lists show only when both charge lists are non-empty. If either is null or
            // empty, both lists are hidden and both placeholder texts are shown, even if the other
            // list has entries.
            if (refundRule.refundPointCharges != null && refundRule.refundPointCharges.size() > 0 &&
                    refundRule.changePointCharges!=null && refundRule.changePointCharges.size() >0) {
				refundRuleList.setVisibility(View.VISIBLE);
				changeRuleList.setVisibility(View.VISIBLE);
				refundNullText.setVisibility(View.GONE);
                changeNullText.setVisibility(View.GONE);
                for (int i = 0; i <refundRule.refundPointCharges.size(); i++) {
                    RuleItem item = new RuleItem();
                    TgqPointCharges tgqPointCharges = refundRule.refundPointCharges.get(i);
                    item.text = tgqPointCharges.Text;
                    // A Price of -1 selects the first literal instead of the price; any other
                    // value is turned into text between the two literals.
                    item.cost = Double.valueOf(tgqPointCharges.Price) == -1 ? "" : "" + tgqPointCharges.Price +"";
                    refundCharges.add(item);
                }
                for(int j = 0; j<refundRule.changePointCharges.size(); j++){
                    RuleItem item = new RuleItem();
                    TgqPointCharges tgqPointCharges = refundRule.changePointCharges.get(j);
                    item.text = tgqPointCharges.Text;
                    item.cost = Double.valueOf(tgqPointCharges.Price) == -1 ? "" : "" + tgqPointCharges.Price +"";
                    changeCharges.add(item);
                }
                // Adapters are created on the first render and reused afterwards. Because they
                // hold these same list objects, notifyDataSetChanged is what makes the list views
                // redraw the refilled rows.
                if(refundAdapter == null){
                    refundAdapter = new RuleAdapter(activityContext,refundCharges);
                    refundRuleList.setAdapter(refundAdapter);
                }else{
                    refundAdapter.setItems(refundCharges);
                    refundAdapter.notifyDataSetChanged();
                }
                if(changeAdapter == null){
                    changeAdapter = new RuleAdapter(activityContext,changeCharges);
                    changeRuleList.setAdapter(changeAdapter);
                }else{
                    changeAdapter.setItems(changeCharges);
                    changeAdapter.notifyDataSetChanged();
                }
            } else {
				refundRuleList.setVisibility(View.GONE);
				refundNullText.setVisibility(View.VISIBLE);
                changeRuleList.setVisibility(View.GONE);
                changeNullText.setVisibility(View.VISIBLE);
            }

            // A null or empty signText shows as empty text.
            changeConditionText.setText(StringUtils.isEmpty(refundRule.signText)?"":refundRule.signText);

            if (StringUtils.isNotEmpty(refundRule.tgqText)) {
                // tgqText is parsed as HTML, so markup in it is rendered rather than shown as raw
                // tags.
                ruleRemarkText.setText(Html.fromHtml(refundRule.tgqText));
            } else {
                ruleRemarkText.setText("");
            }
        }
    }

    /**
     * Renders the back set into the same views, following the same rules as onResetClicked, with
     * two differences. The vendor tag rows are not touched. A null backRefundRule hides both
     * lists, shows the placeholders and empties the condition and remark texts, so nothing from
     * the first set stays visible.
     */
    private void releaseVelocityTracker() {
        if (StringUtils.isNotEmpty(backBaggageRule)) {
            baggageRuleText.setText(backBaggageRule);
        } else {
            baggageRuleText.setText("暂无行李额规则相关信息");
        }

        if (backRefundRule != null) {

            refundCharges.clear();
            changeCharges.clear();
            if (backRefundRule.refundPointCharges != null && backRefundRule.refundPointCharges.size() > 0
                    && backRefundRule.changePointCharges!=null && backRefundRule.changePointCharges.size() >0) {
                refundRuleList.setVisibility(View.VISIBLE);
                changeRuleList.setVisibility(View.VISIBLE);
                refundNullText.setVisibility(View.GONE);
                changeNullText.setVisibility(View.GONE);
                for (int i = 0; i <backRefundRule.refundPointCharges.size(); i++) {
                    RuleItem item = new RuleItem();
                    TgqPointCharges tgqPointCharges = backRefundRule.refundPointCharges.get(i);
                    item.text = tgqPointCharges.Text;
                    item.cost = Double.valueOf(tgqPointCharges.Price) == -1 ? "" : "" + tgqPointCharges.Price +"";
                    refundCharges.add(item);
                }
                for(int j = 0; j<backRefundRule.changePointCharges.size(); j++){
                    RuleItem item = new RuleItem();
                    TgqPointCharges tgqPointCharges = backRefundRule.changePointCharges.get(j);
                    item.text = tgqPointCharges.Text;
                    item.cost = Double.valueOf(tgqPointCharges.Price) == -1 ? "" : "" + tgqPointCharges.Price +"";
                    changeCharges.add(item);
                }
                if(refundAdapter == null){
                    refundAdapter = new RuleAdapter(activityContext,refundCharges);
                    refundRuleList.setAdapter(refundAdapter);
                }else{
                    refundAdapter.setItems(refundCharges);
                    refundAdapter.notifyDataSetChanged();
                }
                if(changeAdapter == null){
                    changeAdapter = new RuleAdapter(activityContext,changeCharges);
                    changeRuleList.setAdapter(changeAdapter);
                }else{
                    changeAdapter.setItems(changeCharges);
                    changeAdapter.notifyDataSetChanged();
                }
            } else {
                refundRuleList.setVisibility(View.GONE);
                refundNullText.setVisibility(View.VISIBLE);
                changeRuleList.setVisibility(View.GONE);
                changeNullText.setVisibility(View.VISIBLE);
            }

            changeConditionText.setText(StringUtils.isEmpty(backRefundRule.signText)?"":backRefundRule.signText);

            if (StringUtils.isNotEmpty(backRefundRule.tgqText)) {
                ruleRemarkText.setText(Html.fromHtml(backRefundRule.tgqText));
            } else {
                ruleRemarkText.setText("");
            }
        } else {
            refundRuleList.setVisibility(View.GONE);
            refundNullText.setVisibility(View.VISIBLE);
            changeRuleList.setVisibility(View.GONE);
            changeNullText.setVisibility(View.VISIBLE);
            changeConditionText.setText("");
            ruleRemarkText.setText("");
        }
    }

    /**
     * VdsAgent.onClick reports the tap to the GrowingIO SDK before the switch handles it; only the
     * close view has an action.
     */
    @Instrumented
    @Override
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.close://关闭页面

                finish();

                break;

            default:
                break;
        }
    }

    /**
     * Reads the stored contact phone, defaulting to an empty string, and appends it to a fixed
     * prefix. The phone part becomes a span in text_blue that opens the call dialog for that
     * number when tapped.
     */
    private void setupContactHint() {
        String contactPhone = PreferenceUtil.getString(this, "contact_phone", "contact_phone", "");

        String contactHint = "" + contactPhone;
        SpanBuilder spanBuilder = new SpanBuilder(contactHint);
        ClickSpan clickable = new ClickSpan(this, ContextCompat.getColor(this, R.color.text_blue), () -> DialogUtils.showCallDialog(ShowRuleActivity.this, "" + contactPhone, contactPhone, ""));

        String checkText = contactPhone;
        spanBuilder.addSpan(checkText, clickable);

        refundHintText.setText(spanBuilder.build());
        // Without LinkMovementMethod the TextView does not dispatch taps to clickable spans, so
        // the phone text would show but not respond.
        refundHintText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Lists RuleItem rows of text and cost. It holds the caller's list by reference, so the
     * activity can refill that list and call notifyDataSetChanged.
     */
    public class RuleAdapter extends BaseAdapter{
        private Context context;
        private LayoutInflater inflater;
        public List<RuleItem> items;

        public RuleAdapter(Context context,List<RuleItem> items) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across refills.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RuleViewHolder holder;
            // Recycled rows reuse the holder stored in the view's tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                // Inflated with a null parent, so layout params declared on the item layout's root
                // are not applied.
                convertView = inflater.inflate(R.layout.item_lv_plane_police, null);
                holder = new RuleViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (RuleViewHolder) convertView.getTag();
            }

            RuleItem item = items.get(position);
            // Both fields are always set, even to empty text, because a recycled row would
            // otherwise keep the previous row's values.
            if (StringUtils.isNotEmpty(item.text)) {
                holder.textView.setText(item.text.trim());
            } else {
                holder.textView.setText("");
            }

            if (StringUtils.isNotEmpty(item.cost)) {
                holder.costView.setText(item.cost);
            } else {
                holder.costView.setText("");
            }
            return convertView;
        }

        /**
         * Swaps the reference only; callers must call notifyDataSetChanged afterwards for the list
         * to redraw.
         */
        public void setItems(List<RuleItem> items){
            this.items = items;
        }

        class RuleViewHolder {

            private TextView textView;
            private TextView costView;

            public RuleViewHolder(View view) {
                textView = (TextView) view.findViewById(R.id.plane_police_tv_text);
                costView = (TextView) view.findViewById(R.id.plane_police_tv_cost);
            }
        }
    }

    /**
     * One row: the charge description and its cost string, already formatted by the renderers.
     */
    public class RuleItem {
        public String text;
        public String cost;
    }
}
