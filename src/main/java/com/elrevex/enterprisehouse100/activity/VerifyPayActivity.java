/*
 * Collects a six-digit payment password from an on-screen keypad and checks it with the server.
 * onCreate reads the stored user cell, binds the six password tabs and the keypad grid, then
 * onSureClicked attaches the keypad listener. Each key press edits inputPwd and calls
 * onResetClicked, which redraws the tabs and, once six digits are in, calls releaseVelocityTracker
 * to post the code and cell. A successful check returns RESULT_OK and finishes; an error shows the
 * exception message.
 */
package com.elrevex.enterprisehouse100.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.PostRequest;
import com.elrevex.enterprisehouse100.unified.pay.KeyboardAdapter;
import com.elrevex.enterprisehouse100.util.PreferenceUtil;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

/**
 *  验证支付密码
 */

public class VerifyPayActivity extends BaseActivity implements View.OnClickListener{
    public final String requestTag = getClass().getSimpleName() + "_check_pay";
    private GridView keyboardGrid;
    private KeyboardAdapter keyboardAdapter;
    private ToolbarHelper loadingDialog;
    private String userCell;
    /**
     * Six display cells, one per digit; cell i shows "*" while the input is longer than i
     * characters.
     */
    private TextView[] pwdTabs= new TextView[6];
    /**
     * Digits typed so far, kept between zero and six characters by the keypad listener.
     */
    private String inputPwd = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_pay);
        // Read once in onCreate; if nothing is stored, the empty default is what gets sent as the
        // cell.
        userCell = PreferenceUtil.getString(this, "EnterPrise_UserInfo", "UserCell", "");
        initViews();
        onSureClicked();
    }
    private void initViews() {
        loadingDialog = new ToolbarHelper(this);
        loadingDialog.setTitle("", this);
        keyboardGrid = (GridView) findViewById(R.id.verify_pay_gv_keybord);

        for (int i=0;i<6;i++)
            pwdTabs[i] = (TextView) findViewById(getResources().getIdentifier("verify_pay_tv_tab_"+i,"",getPackageName()));

        keyboardAdapter = new KeyboardAdapter(this);
        keyboardGrid.setAdapter(keyboardAdapter);
    }
    private void onSureClicked(){
        keyboardGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                //9 为清空   10 为 0   11 为退格
                if (position == 9){
                    inputPwd = "";
                    onResetClicked();
                }else if (position == 11){
                    // Backspace drops the last digit; with one or zero digits it resets to empty,
                    // so pressing it on empty input does nothing harmful.
                    if (inputPwd.length()>1){
                        inputPwd = inputPwd.substring(0,inputPwd.length()-1);
                        onResetClicked();
                    }else {
                        inputPwd = "";
                        onResetClicked();
                    }
                }else if (position == 10){
                    // Digit keys are ignored once six characters are present, so the input never
                    // grows past six.
                    if (inputPwd.length()<6) {
                        inputPwd += "0";
                        onResetClicked();
                    }
                }else {
                    if (inputPwd.length() < 6) {
                        // Positions 0 to 8 map to digits 1 to 9 by adding one, so position 4
                        // appends "5".
                        inputPwd += (position + 1);
                        onResetClicked();
                    }
                }
            }
        });
    }
    /**
     * 刷新密码显示，输满 6 位后提交验证
     */
    private void onResetClicked(){
        // With inputPwd "123", tabs 0 to 2 show "*" and tabs 3 to 5 are cleared.
        for (int i=0;i<6;i++){
            if (inputPwd.length()>i){
                if (inputPwd.length() == 0){
                    pwdTabs[i].setText("");
                }else
                    pwdTabs[i].setText("*");
            }else {
                pwdTabs[i].setText("");
            }
        }
        // Submits when the sixth digit lands; further digits are then ignored, so another request
        // needs a delete and a retype to reach six again.
        if (inputPwd.length()==6){
            releaseVelocityTracker();
        }
    }
    private void releaseVelocityTracker(){
        // Posts the typed pay_code with the stored cell to the validation URL, tagged with
        // requestTag.
        PostRequest<ResultResponse> postRequest = RequestFactory.post(ApiUrls.validatePayCodeUrl);
        postRequest.tag(requestTag)
                .params("pay_code", inputPwd)
                .params("cell", userCell)
                .execute(new DialogCallback<ResultResponse>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse> response) {
                        VerifyPayActivity.this.setResult(RESULT_OK);
                        VerifyPayActivity.this.finish();
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse> response) {
                        // The entered digits stay in place after an error, so the user must clear
                        // or backspace before a new entry can trigger another check.
                        DialogUtils.showDialog(VerifyPayActivity.this, response.getException().getMessage());
                    }
                });
    }
    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Only the toolbar's left icon is handled; it closes the screen without setting a result.
        switch (v.getId()) {
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;

        }
    }
}
