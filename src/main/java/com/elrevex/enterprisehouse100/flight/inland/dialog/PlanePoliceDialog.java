/*
 * Presents a bottom-anchored dialog listing a flight's refund and change charges from a
 * PlaneBkTgqBean, plus its change note and rule text. onCreate sizes the window, binds the views
 * and then fills them. Each charge becomes a PolicyItem holding a description and a formatted
 * price. One PolicyAdapter per ListView renders these through recycled row views. Clicks either
 * close the dialog or offer a call to the stored contact phone.
 */
package com.elrevex.enterprisehouse100.flight.inland.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneBkTgqBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.TgqPointCharges;
import com.elrevex.enterprisehouse100.util.PreferenceUtil;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class  PlanePoliceDialog extends Dialog implements View.OnClickListener {

    /**
     * Used for display metrics, adapter inflation and the call dialog; the same context is also
     * given to the Dialog constructor.
     */
    private Context context;

    /**
     * May be null, in which case fillData leaves every view as inflated from the layout.
     */
    private PlaneBkTgqBean bean;

    private LinearLayout phoneLayout;
    private TextView noticeText;

    private TextView closeButton;
    private ListView returnList;
    private ListView changeList;

    private TextView canChangeText;

    private TextView detailText;

    public PlanePoliceDialog(Context context, PlaneBkTgqBean bean) {
        super(context, R.style.dialog);
        this.context = context;
        this.bean = bean;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog_plane_police);

        adjustWindowSize();
        // fillData dereferences the fields that bindViews assigns, so swapping these two calls
        // would throw NullPointerException.
        bindViews();
        fillData();
    }

    private void adjustWindowSize() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int height = dm.heightPixels;
        int width = dm.widthPixels;

        Window mWindow = this.getWindow();
        WindowManager.LayoutParams params = mWindow.getAttributes();
        mWindow.setWindowAnimations(R.style.AnimBottom);
        // Full screen width and 80% of screen height, so a 2000-pixel-tall display gives 1600. The
        // int cast drops any fraction, and BOTTOM gravity pins the sheet to the lower edge with
        // the AnimBottom animation.
        params.width = width;
        params.height = (int) (height * 0.8f);
        params.gravity = Gravity.BOTTOM;
        mWindow.setAttributes(params);
    }

    private void bindViews() {
        phoneLayout = (LinearLayout) this.findViewById(R.id.phone_num);
        noticeText = (TextView) this.findViewById(R.id.notice);

        closeButton = (TextView) this.findViewById(R.id.plane_police_tv_close);
        returnList = (ListView) this.findViewById(R.id.plane_police_lv_return);
        changeList = (ListView) this.findViewById(R.id.plane_police_lv_change);
        canChangeText = (TextView) this.findViewById(R.id.plane_police_tv_can_change);
        detailText = (TextView) this.findViewById(R.id.plane_police_tv_detail);

        closeButton.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
    }

    private void fillData() {

        if (bean != null) {

            // Both lists are filled only when both charge lists are non-empty. If either is null
            // or empty, neither adapter is set and both ListViews stay empty.
            if (bean.refundPointCharges != null && bean.refundPointCharges.size() > 0 &&
                    bean.changePointCharges != null && bean.changePointCharges.size() > 0) {
                List<PolicyItem> data1 = new ArrayList<>();
                List<PolicyItem> data2 = new ArrayList<>();

                // a price of -1 marks the ticket as not refundable / not changeable
                for (int i = 0; i < bean.refundPointCharges.size(); i++) {
                    PolicyItem item = new PolicyItem();
                    TgqPointCharges refundPointCharge = bean.refundPointCharges.get(i);
                    item.text = refundPointCharge.Text;
                    // Double.valueOf throws on a null or non-numeric Price. A value equal to -1,
                    // such as "-1" or "-1.0", shows the fixed refusal label. Any other value, such
                    // as "50", shows "¥50/人", built from the original string rather than the
                    // parsed number.
                    double pointCharge = Double.valueOf(refundPointCharge.Price);
                    item.price = pointCharge == -1 ? "不可退票" : "¥" + refundPointCharge.Price + "/人";
                    data1.add(item);
                }

                for (int i = 0; i < bean.changePointCharges.size(); i++) {
                    PolicyItem item = new PolicyItem();
                    TgqPointCharges changePointCharge = bean.changePointCharges.get(i);
                    item.text = changePointCharge.Text;
                    double pointCharge = Double.valueOf(changePointCharge.Price);
                    // Same rule as the refund loop, but with the change-refusal label.
                    item.price = pointCharge == -1 ? "不可改签" : "¥" + changePointCharge.Price + "/人";
                    data2.add(item);
                }

                PolicyAdapter adapter1 = new PolicyAdapter(context, data1);
                returnList.setAdapter(adapter1);

                PolicyAdapter adapter2 = new PolicyAdapter(context, data2);
                changeList.setAdapter(adapter2);
            }

            // A null or empty signText shows an empty string, which replaces any text the layout
            // had.
            canChangeText.setText(StringUtils.isEmpty(bean.signText) ? "" : bean.signText);

            if (StringUtils.isNotEmpty(bean.tgqText)) {
                // Doubles each exact "<br />" break so a blank line separates the rules; other
                // spellings such as "<br>" are left alone. This overwrites the field on the
                // caller's bean, so the change is seen wherever that bean is shared.
                bean.tgqText = bean.tgqText.replace("<br />", "<br /><br />");
                // Concatenating the Spanned from Html.fromHtml with a String keeps only its plain
                // text, and the fixed note on final fees and refund timing is appended after it.
                // When tgqText is empty, the view keeps its layout text.
                detailText.setText(Html.fromHtml(bean.tgqText)
                        + "(实际费用以最终价格为准)\r\n\r\n退款到账时间:当退款成功后,所退款项将在3-5个工作日原路退还到您的支付账户中。");
            }
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.plane_police_tv_close:
                dismiss();
                break;

            case R.id.phone_num:
                // Rather than dialing directly, passes the stored contact phone twice, plus a
                // button label, to DialogUtils.showCallDialog.
                String phone = PreferenceUtil.getString(context, "contact_phone", "contact_phone", "021-55550100");
                DialogUtils.showCallDialog(context, phone, phone, "拨打");
                break;

        }
    }

    /**
     * One list row: the charge description and its already formatted price or refusal label.
     */
    public class PolicyItem {
        public String text;
        public String price;
    }

    /**
     * Adapter over a list of PolicyItems, read as given, with row ids equal to positions. Later
     * edits to items need notifyDataSetChanged before they show.
     */
    public class PolicyAdapter extends BaseAdapter {
        private Context context;
        public List<PolicyItem> items;
        private LayoutInflater inflater;

        public PolicyAdapter(Context context, List<PolicyItem> items) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Inflates a row only when no recycled view is offered, and stores its ViewHolder in
            // the tag so reused rows skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_lv_plane_police, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            PolicyItem item = items.get(position);
            // Trims the description and shows an empty string for null or empty text; the price is
            // shown exactly as fillData built it.
            viewHolder.contentText.setText(StringUtils.isNotEmpty(item.text) ? item.text.trim() : "");
            viewHolder.costText.setText(item.price);

            return convertView;
        }

        /**
         * Caches the two TextViews of one row, looked up once when the row is inflated.
         */
        class ViewHolder {
            private TextView contentText;
            private TextView costText;

            public ViewHolder(View view) {
                contentText = (TextView) view.findViewById(R.id.plane_police_tv_text);
                costText = (TextView) view.findViewById(R.id.plane_police_tv_cost);

            }
        }
    }
}
