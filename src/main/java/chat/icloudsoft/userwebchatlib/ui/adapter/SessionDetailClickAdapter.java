/*
 * Renders a list of ClickTextBean entries as tappable text rows and turns a tap into an action
 * chosen by the bean's clickType. getView reuses row views through a ClickHolderView kept in the
 * view tag, colors the text, then rebinds the click listener through initEvent. Type "1" opens
 * bean.click with an ACTION_VIEW intent, type "0" sends bean.click and bean.desc in a synchronous
 * local broadcast, and any other or null type only shows the text.
 */
package chat.icloudsoft.userwebchatlib.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import chat.icloudsoft.userwebchatlib.R;
import chat.icloudsoft.userwebchatlib.data.bean.ClickTextBean;
import chat.icloudsoft.userwebchatlib.utils.AppUtil;
import chat.icloudsoft.userwebchatlib.utils.Constant;
import chat.icloudsoft.userwebchatlib.utils.ContextHelper;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;

public class SessionDetailClickAdapter extends BaseAdapter{
    private static final String TAG = "SessionDetailClickAdapter";
    private Context mContext ;
    private List<ClickTextBean> mList;

    /**
     * The list is kept by reference, not copied, so later changes to it show up in the rows the
     * next time the ListView asks for them.
     */
    public SessionDetailClickAdapter(Context mContext, List<ClickTextBean> mList) {
        this.mContext = mContext;
        this.mList = mList;
    }

    @Override
    public int getCount() {
        // mList must not be null; a null list throws here on the first layout pass.
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A holder is only created for a fresh view; a recycled view brings its own holder through
        // the tag set below.
        ClickHolderView holderView = null;
        if (convertView==null){
            holderView = new ClickHolderView();
        }
        if (convertView==null){
            convertView = View.inflate(mContext, R.layout.item_session_click_adapter_view,null);
            holderView.mDescTv=(TextView)convertView.findViewById(R.id.item_session_click_adapter_view_desc_tv);
            holderView.mLLContent = (LinearLayout) convertView.findViewById(R.id.item_session_click_adapter_view_content);
            // Storing the holder as the tag lets later binds skip the findViewById lookups.
            convertView.setTag(holderView);
        }else {
            holderView = (ClickHolderView) convertView.getTag();
        }

        final ClickTextBean bean=mList.get(position);
        holderView.mDescTv.setText(bean.desc);
        // Types "0" and "1" are the clickable ones and get light_blue; anything else, e.g. "2" or
        // null, gets back_color so it reads as plain text.
        if (bean.clickType!=null) {
            if (bean.clickType.equals("0") || bean.clickType.equals("1")) {
                holderView.mDescTv.setTextColor(mContext.getResources().getColor(R.color.light_blue));
            } else {
                holderView.mDescTv.setTextColor(mContext.getResources().getColor(R.color.back_color));
            }
        }else {
            holderView.mDescTv.setTextColor(mContext.getResources().getColor(R.color.back_color));
        }

        // A new listener is set on every bind and replaces the one from the row's previous
        // position, so a recycled view always acts on the bean now shown.
        initEvent(holderView.mDescTv,bean);

        return convertView;
    }
    private void initEvent(TextView descTv ,final ClickTextBean bean){
        descTv.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (bean.clickType!=null) {
                    if (bean.clickType.equals("1")) {
                        try {
                            Intent intent= new Intent ();
                            intent.setAction ("android.intent.action.VIEW");
                            // Uri.parse does not check the string; if no app can view it, for
                            // example a link without a scheme, startActivity throws and the catch
                            // below shows a toast asking for a link that contains http.
                            Uri content_url = Uri.parse(bean.click);
                            intent.setData(content_url);
                            mContext.startActivity(intent);
                        }catch (Exception e){
                            Toast toast = Toast.makeText(mContext,"请配置正确的请求链接，需包含http" ,Toast.LENGTH_SHORT);
                            toast.show();
                            if (VdsAgent.isRightClass("android/widget/Toast", "show", "()V", "android/widget/Toast")) {
                                VdsAgent.showToast(toast);
                            }
                            e.printStackTrace();
                        }
                    }
                    // The two checks run one after the other, but a single clickType value can
                    // match only one of them.
                    if (bean.clickType.equals("0")){
                        Intent i = new Intent();
                        // The package restriction and the action constant identify the click
                        // message for receivers registered through LocalBroadcastManager.
                        i.setPackage(AppUtil.getAppPageName(ContextHelper.getContext()));
                        i.setAction(Constant.BROADCAST_RECEIVER_Click_MSG_ACTION_KEY);
                        i.putExtra(Constant.BROADCAST_RECEIVER_ClickMsg_Content_key, bean.click);
                        i.putExtra(Constant.BROADCAST_RECEIVER_ClickMsg_Display_key, bean.desc);
                        sendLocalBroadcast(i);
                    }
                }
            }
        });
    }
    /**
     * sendBroadcastSync runs every matching receiver on the calling thread before it returns, here
     * the UI thread of the click.
     */
    public static void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(ContextHelper.getContext()).sendBroadcastSync(intent);
    }
    /**
     * Caches the row's views so a recycled row is rebound without searching its layout again.
     */
    class ClickHolderView{
        LinearLayout mLLContent;
        TextView mDescTv;
    }
}
