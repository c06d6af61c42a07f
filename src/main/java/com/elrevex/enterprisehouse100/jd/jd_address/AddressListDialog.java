/*
 * Shows a list of AddressBean entries in a bottom-anchored dialog and reports taps back to an
 * OnAddressActionListener instead of acting on them itself. The caller pushes rows in with
 * updateList and the current address with setAddressText. Both use views that are looked up in
 * onCreate, so the dialog must be created before either is called. Every row tap goes to the
 * listener together with the flag from the last updateList call. The reset and confirm buttons map
 * straight onto the listener's other two methods.
 */
package com.elrevex.enterprisehouse100.jd.jd_address;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;

import java.util.ArrayList;
import java.util.List;

public class AddressListDialog extends Dialog implements View.OnClickListener {
    private ListView listView;
    private OnAddressActionListener listener;
    private List<AddressBean> addresses = new ArrayList<>();
    /**
     * Flag from the most recent updateList call. It is passed back unchanged with each pick so the
     * listener knows which list the position refers to.
     */
    private int selectedIndex;
    private Context context;
    private AddressAdapter adapter;
    private TextView sureView, resetView, addressView;

    public AddressListDialog(Context context, OnAddressActionListener listener) {
        super(context,R.style.dialog);
        this.listener = listener;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog_address_list);
        initWindow();
        initViews();
    }

    private void initViews(){
        resetView = (TextView) findViewById(R.id.address_list_tv_reset);
        sureView = (TextView) findViewById(R.id.address_list_tv_sure);
        addressView = (TextView) findViewById(R.id.address_list_tv_address);
        listView = (ListView) findViewById(com.shitaibo.enterprisehouse100.R.id.address_list_lv);
        adapter = new AddressAdapter(context,addresses);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                Log.i("111","flag = "+ selectedIndex + " --- lists.get(position) = "+addresses.get(position));
                // The dialog does not change its own rows on a tap. It only reports the flag and
                // the tapped index, and any new rows have to come back in through updateList.
                listener.onAddressPicked(selectedIndex, position);
            }
        });
        resetView.setOnClickListener(this);
        sureView.setOnClickListener(this);
    }

    public void updateList(List<AddressBean> lists, int flag) {
        selectedIndex = flag;
        // addresses is the same list instance the adapter holds, so clearing and refilling it in
        // place swaps the adapter's data. A null or empty lists argument leaves the dialog with no
        // rows.
        addresses.clear();//利用新的数据替换原来的数据
        if (lists != null && lists.size() > 0) {
            addresses.addAll(lists);
        }
        if (adapter == null) {
            adapter = new AddressAdapter(context, lists);
        } else {
            adapter.setData(addresses);
        }
        adapter.notifyDataSetChanged();
        //滚到顶部
        listView.setSelection(0);
    }

    //设置当前的地址
    public void setAddressText(String text){
        addressView.setText(text);
    }

    /**
     * 初始化window窗口位置
     */
    private void initWindow() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setWindowAnimations(R.style.AnimBottom);
        lp.width = screenWidth;
        // Full screen width, 45% of the screen height, pinned to the bottom. For example, a 1920
        // px tall screen gives (int)(1920 * 0.45) = 864 px.
        lp.height = (int) (screenHeight * 0.45f);
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
    VdsAgent.onClick(this, v);
    switch (v.getId()){
        case R.id.address_list_tv_reset:
            listener.onResetClicked();
            break;
        case R.id.address_list_tv_sure:
            listener.onSureClicked();
            break;
    }
    }

    /**
     * 触发事件回调
     */
    public interface OnAddressActionListener {
        void onAddressPicked(int flag, int position);
        void onResetClicked();
        void onSureClicked();
    }
}
