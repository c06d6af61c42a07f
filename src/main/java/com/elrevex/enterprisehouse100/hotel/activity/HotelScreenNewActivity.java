/*
 * Lets the user pick a price range and star levels for the hotel list, then returns them to the
 * caller as an activity result. The starting min, max, star checks and screen marker come from the
 * Intent. The range seek bar and the two edit fields mirror each other, with 1000 standing for no
 * upper limit and shown as "不限". Reset restores 0 to 1000 and clears the stars. Sure reads the
 * seek bar's current range rather than the fields, and returns it with the checked stars and their
 * names. When an approval id is passed, the price controls are locked.
 */
package com.elrevex.enterprisehouse100.hotel.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.hotel.adapter.StarAdapter;
import com.elrevex.enterprisehouse100.hotel.wight.RangeSeekBar;
import com.elrevex.enterprisehouse100.view.MyGridView;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.util.regex.Pattern;

/**
 * 列表页筛选
 */
public class HotelScreenNewActivity extends BaseActivity implements View.OnClickListener{
    public static final String TAG = HotelScreenNewActivity.class.getSimpleName();
    private TextView sureText,resetText;
    private RangeSeekBar priceSeekBar;
    private EditText minEdit,maxEdit;
    private MyGridView starGrid;
    private StarAdapter starAdapter;
    /**
     * "-1" means no star filter; on confirm it makes the returned star name "不限" instead of the
     * adapter's checked names.
     */
    public String curScreen = "-1";
    private ToolbarHelper starDialog;
    private float minPrice = 0;//最低金额
    /**
     * 1000 is the top of the price scale and is treated as unlimited throughout this screen.
     */
    private float maxPrice = 1000;//最高金额
    /**
     * Defaults to -1 when the Intent has no "approve_id"; any other value locks the price controls
     * at the end of initViews.
     */
    private int approveId ;
    private String approveItemId;
    private boolean[] checkedStars;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置状态栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.button_normal_black));
            window.setNavigationBarColor(getResources().getColor(R.color.button_normal_black));
        }
        setContentView(R.layout.activity_hotel_screen);
        approveId = getIntent().getIntExtra("approve_id",-1);
        approveItemId = getIntent().getStringExtra("approve_item_id");
        minPrice = getIntent().getFloatExtra("min",0);
        maxPrice = getIntent().getFloatExtra("max",1000);
        String screen = getIntent().getStringExtra("cur_screen");
        if(screen != null){
            curScreen = screen;
        }
        // Null when the extra is absent; in that case the adapter is never handed a checked list.
        checkedStars = getIntent().getBooleanArrayExtra("isCheckedLists");
        initViews();
    }

    private void initViews() {
        starDialog = new ToolbarHelper(this);
        starDialog.setTitle("星级",this);
        resetText = (TextView) findViewById(R.id.hotel_srceen_tv_reset);
        sureText = (TextView) findViewById(R.id.hotel_srceen_tv_sure);
        starGrid = (MyGridView) findViewById(R.id.hotel_srceen_fl_star);
        minEdit = (EditText) findViewById(R.id.hotel_screen_edit_min);
        maxEdit = (EditText) findViewById(R.id.hotel_screen_edit_max);
        priceSeekBar = (RangeSeekBar) findViewById(R.id.hotel_screen_rsb_price);
        minEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        maxEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        starAdapter = new  StarAdapter(this);
        // The fields are prefilled only when both bounds differ from the defaults; for example,
        // min 200 with max 1000 leaves both fields empty while the seek bar still shows 200 to
        // 1000.
        if(minPrice!=0 && maxPrice != 1000){
            minEdit.setText(((int)(minPrice))+"");
            maxEdit.setText(((int)(maxPrice))+"");
        }
        if(checkedStars!=null){
            starAdapter.setCheckedList(checkedStars);
        }
        starGrid.setAdapter(starAdapter);
        resetText.setOnClickListener(this);
        sureText.setOnClickListener(this);
        priceSeekBar.setValues(minPrice,maxPrice);
        // Only changes flagged as coming from the user rewrite the fields; a max of exactly 1000
        // is shown as "不限" rather than as a number.
        priceSeekBar.setOnRangeChangedListener(((seekBar, min, max, isFromUser) -> {
            if(isFromUser){
                minEdit.setText((int)min+"");
                if((int)max == 1000){
                    maxEdit.setText("不限");
                }else{
                    maxEdit.setText((int)max+"");
                }
            }
        }));
        minEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                if(s!=null){
                    String contents = s.toString();

                    // Accepts only non-empty, all-digit text, so other characters the phone keypad
                    // allows are ignored. Values of 1000 or more clamp to 1000; for example,
                    // "1500" gives minPrice 1000.
                    if(contents!=null && Pattern.matches("^[0-9]*$",contents) && !contents.equals("")){
                        if(Float.valueOf(contents)>=1000){
                            minPrice = 1000;
                        }else{
                            minPrice = Float.valueOf(contents);
                        }

                        priceSeekBar.setValues(minPrice,maxPrice);
                    }
                }
            }
        });
        maxEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s!=null){
                    String contents = s.toString();
                    if(contents!=null && Pattern.matches("^[0-9]*$",contents) && !contents.equals("")){
                        if(Float.valueOf(s.toString())>=1000){
                            maxPrice = 1000;
                        }else{
                            maxPrice = Float.valueOf(s.toString());
                        }
                        priceSeekBar.setValues(minPrice,maxPrice);
                    }

                    // "不限" fails the digit pattern above, so it is handled here by moving the seek
                    // bar's top to 1000; maxPrice itself keeps its previous value.
                    if(contents.equals("不限")){
                        priceSeekBar.setValues(minPrice,1000);
                    }

                }
            }
        });
        // In the approval case the incoming price range is kept: the seek bar is disabled and the
        // fields cannot take focus.
        if(approveId!=-1){
            priceSeekBar.setEnabled(false);
            minEdit.setFocusable(false);
            maxEdit.setFocusable(false);
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()){
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
            case R.id.hotel_srceen_tv_reset:
                minPrice = 0;
                maxPrice = 1000;
                priceSeekBar.setValues(minPrice,maxPrice);
                curScreen = "-1";
                // Clearing to empty text passes the watchers' non-empty check, so the defaults
                // just set on the seek bar stay.
                minEdit.setText("");
                maxEdit.setText("");
                starAdapter.resetChecked();
                break;
            case R.id.hotel_srceen_tv_sure:
                // The seek bar is the source of the returned range, so typed text counts only once
                // a watcher has pushed it into the bar.
                float[] ranges =  priceSeekBar.getCurrentRange();
                minPrice = ranges[0];
                maxPrice = ranges[1];
                String names = "";
                if(curScreen.equals("-1")){
                    names = "不限";
                }else{
                    names = starAdapter.getCheckedNames();
                }
                // The caller receives these extras through setResult; the star checks come back
                // under the key "isCheckedList".
                Intent intent = new Intent();
                intent.putExtra("isCheckedList",starAdapter.getCheckedList());
                intent.putExtra("starName",names);
                intent.putExtra("min",minPrice);
                intent.putExtra("max",maxPrice);
                intent.putExtra("cur_screen",curScreen);
                setResult(RESULT_OK,intent);
                finish();
                break;
        }
    }

}
