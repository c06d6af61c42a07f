/*
 * Shows a progress dialog when a request starts and closes it when the response succeeds or fails,
 * then hands the result to the subclass's onSuccess or onError. ResponseConverter2 parses
 * responses into a type given at construction or read from the subclass's generic argument.
 * Failures are first turned into a MyResponseException, and a 401 logs the user out instead of
 * reaching onError.
 */
package com.elrevex.enterprisehouse100.http.okgo.callback;

import android.content.Context;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.activity.LoginActivityKT;
import com.elrevex.enterprisehouse100.app.EnterpriseApplication;
import com.elrevex.enterprisehouse100.dialog.MyProgressDialog;
import com.elrevex.enterprisehouse100.http.okgo.converter.ResponseConverter2;
import com.elrevex.enterprisehouse100.http.okgo.exception.MyResponseException;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.base.Request;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Response;

/**
 * <p>描述：带加载对话框的回调，对返回的数据进行解析
 */
public abstract class DialogCallback<T> extends AbstractCallback<T> {
    private MyProgressDialog progressDialog;
    private Context context;
    private Type type;
    private Class<T> clazz;
  
    /**
     * No dialog is created here, so progressDialog stays null and the show and dismiss steps are
     * skipped.
     */
    public DialogCallback(Context context) {
        super();
        this.context = context;
        
    }

    public DialogCallback(Context context, String dialogContent) {
        super();
        this.context = context;
        this.initDialog(context, dialogContent, true);
    }

    public DialogCallback(Context context, String dialogContent, boolean cancelAble) {
        super();
        this.context = context;
        this.initDialog(context, dialogContent, cancelAble);
    }

    public DialogCallback(Context context, Type type, String dialogContent) {
        super();
        this.type = type;
        this.context = context;
        this.initDialog(context, dialogContent, true);
    }

    private void initDialog(Context context, String dialogContent, boolean cancelAble) {
        // Empty text falls back to the app's loading string.
        if (StringUtils.isEmpty(dialogContent)) {
            dialogContent =  context.getString(R.string.loading);
        }
        progressDialog = new MyProgressDialog(context,dialogContent);
        progressDialog.setCancelable(cancelAble);
        progressDialog.setCanceledOnTouchOutside(cancelAble);
    }

    @Override
    public void onStart(Request<T, ? extends Request> request) { // 网络请求之前显示Dialog
        super.onStart(request);
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    /**
     * 解析返回的数据
     */
    @Override
    public T convertResponse(Response response) throws Throwable {
        if (type == null) {// 未指定类型时从子类声明的泛型参数中获取
            if (clazz != null) return new ResponseConverter2<T>(clazz).convertResponse(response);
            // This reads the first type argument of the generic superclass, so the callback must
            // be a subclass with a concrete T. The result is kept in type and reused for later
            // responses.
            type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        }
        
        return new ResponseConverter2<T>(type).convertResponse(response);
    }

    @Override
    public void onResponseSuccess(HttpResponse<T> t) { // 请求网络成功调用
        super.onResponseSuccess(t);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The dialog is already dismissed before the subclass code runs.
        onSuccess(t);
    }

    @Override
    public void onResponseError(HttpResponse<T> response) { // 请求网络失败调用
        super.onResponseError(response);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Any other exception is normalized. Codes 200 and -1 wrap the original exception through
        // handleException, and other codes, such as 500, get a MyResponseException built from the
        // code and the message from getErrorMessage.
        if(!(response.getException() instanceof MyResponseException)){
            if (response.code() == 200){
                response.setException(MyResponseException.handleException(response.getException()));
            }else if (response.code() == -1){
                response.setException(MyResponseException.handleException(response.getException()));
            }else {
                response.setException(new MyResponseException
                        (response.code(), MyResponseException.getErrorMessage(response.code())));
            }
        }


        // A 401 closes the current screen unless it is the login screen, forces a logout, and
        // returns early, so onError is not called for it.
        if (((MyResponseException) response.getException()).code == 401) {
            if (context instanceof BaseActivity && !(context instanceof LoginActivityKT)) {
                ((BaseActivity) context).finish();
            }
            EnterpriseApplication.getInstance().forceLogout();

            return;
        }



        onError(response);
    }

    public abstract void onSuccess(HttpResponse<T> response);

    public abstract void onError(HttpResponse<T> response);
}
