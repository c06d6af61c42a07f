/*
 * Response bean with the WeChat openid, nickname, avatar URL, phone, new_user flag and token.
 */
package com.elrevex.enterprisehouse100.bean;

import com.elrevex.enterprisehouse100.http.BaseBean;

/**
 * 微信用户；已绑定账号时带登录 token
 */
public class WechatUser extends BaseBean {
    public String openid;
    public String nickname;
    public String headimgurl;
    public String token;
    public String cell;
    public boolean new_user;
}
