/*
 * Stand-in for the app's server: sign-in, the user, the app's configuration (part of backend.Backend).
 * A user who signs in with the SMS code sent to a phone, with a password set by a reset, or with a WeChat
 * account bound to a phone gets a token; user info answers for that token, a manager of the user's company
 * (MineApi) marked so. Company applications are kept for review. The start-up ads are the images of data/ads,
 * which it serves itself.
 */
package backend;

import com.elrevex.enterprisehouse100.util.Md5Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class AccountApi {

    /** The newest app version the server offers at first; the app's own versionCode by default, so no update is offered. */
    public static final int LATEST_VERSION = Integer.getInteger("backend.latestVersion", 104);

    /** The newest app version the server offers now (tests raise it). */
    public volatile int latestVersion = LATEST_VERSION;
    /** How the newest version is offered: "temporary_update" asks at every start, others once. */
    public volatile String updateType = "normal_update";
    /** The next this many version checks and skin loads fail with HTTP 500, as a server in trouble answers. */
    public final AtomicInteger serverErrors = new AtomicInteger();

    private final Backend backend;
    /** SMS codes sent, by style ("sign_in", "register", "reset_password" ...) and cell. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /** The code last sent to each cell, whatever its style. */
    private final Map<String, String> lastCodes = new ConcurrentHashMap<>();
    /** Login passwords, by cell. */
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** WeChat grants not yet used: the code WeChat hands the app -> the WeChat user who agreed. */
    private final Map<String, JsonObject> wechatGrants = new ConcurrentHashMap<>();
    /** WeChat profiles of the grants seen, by openid. */
    private final Map<String, JsonObject> wechatProfiles = new ConcurrentHashMap<>();
    /** Users by the openid of the WeChat account bound to them. */
    private final Map<String, JsonObject> usersByOpenid = new ConcurrentHashMap<>();
    private final List<JsonObject> applications = new ArrayList<>();
    private final Random random = new Random();
    private int nextUserId = 1;

    public AccountApi(Backend backend) {
        this.backend = backend;
        backend.on("POST", "api/v1/verification_codes", this::sendCode);
        backend.on("POST", "api/v1/sessions", this::signIn);
        backend.on("GET", "api/v1/users/me", this::me);
        backend.on("GET", "api/v1/app/skins", this::skins);
        backend.on("GET", "ads/:name",
                c -> Backend.Reply.file(Backend.dataFile("ads/" + c.var("name")), "image/jpeg"));
        backend.on("GET", "api/v1/app/update_logs", this::updateLog);
        backend.on("GET", "api/v1/app/info", c -> obj("tell", "400-820-0100"));
        backend.on("POST", "api/v1/app/instances", c -> {
            c.user().addProperty("app_identifier", c.param("appinstance[app_identifier]"));
            return null;
        });
        backend.on("POST", "api/v1/users/password/reset", this::resetPassword);
        backend.on("POST", "api/v1/organizations/apply", this::apply);
        backend.on("GET", "api/v1/wechat/auth", this::wechatAuth);
        backend.on("POST", "api/v1/wechat/bind", this::bindWechat);
        backend.on("DELETE", "api/v1/wechat/unbind", this::unbindWechat);
        backend.on("GET", "home/user_deal", c -> Backend.Reply.html("<html><body><h1>用户协议</h1></body></html>"));
        backend.on("GET", "front/bb_services", c -> Backend.Reply.html("<html><body><h1>全部服务</h1></body></html>"));
    }

    /** The code last sent to this phone, as the phone's SMS inbox would show it. */
    public String lastCode(String cell) {
        return lastCodes.get(cell);
    }

    /** Sets a user's login password, as a reset does. */
    public void setPassword(String cell, String password) {
        passwords.put(cell, password);
    }

    /** A WeChat user agrees to sign in to the app: the code WeChat hands the app for that grant. */
    public String wechatGrant(String openid, String nickname) {
        JsonObject wx = obj("openid", openid);
        wx.addProperty("nickname", nickname);
        wx.addProperty("headimgurl", "");
        String code = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        wechatGrants.put(code, wx);
        return code;
    }

    /** Company applications received, oldest first. */
    public synchronized List<JsonObject> applications() {
        return new ArrayList<>(applications);
    }

    private Object sendCode(Backend.Call c) {
        String cell = c.need("cell");
        // the app signs its parameters, sorted by name, with the shared key
        Map<String, String> signed = new TreeMap<>(c.params);
        String sign = signed.remove("sign");
        StringBuilder text = new StringBuilder("app_key=" + Md5Utils.signKey);
        for (Map.Entry<String, String> e : signed.entrySet()) {
            text.append('&').append(e.getKey()).append('=').append(e.getValue());
        }
        if (sign == null || !sign.equalsIgnoreCase(Md5Utils.md5(text.toString()))) {
            throw Backend.Reply.error(10002, "签名错误");
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(c.need("style") + ":" + cell, code);
        lastCodes.put(cell, code);
        return null;
    }

    /** Uses up the SMS code of this style sent to this cell; false when it is not the one sent. */
    public boolean useCode(String style, String cell, String code) {
        return code != null && codes.remove(style + ":" + cell, code);
    }

    private void useCode(Backend.Call c, String style, String cell) {
        if (!useCode(style, cell, c.need("code"))) {
            throw Backend.Reply.error(10001, "验证码错误");
        }
    }

    private Object signIn(Backend.Call c) {
        String cell = c.need("cell");
        JsonObject user = backend.usersByCell.get(cell);
        if (c.param("code") != null) {
            useCode(c, "sign_in", cell);
        } else {
            if (user == null) {
                throw Backend.Reply.error(10004, "该手机号尚未注册");
            }
            if (!c.need("password").equals(passwords.get(cell))) {
                throw Backend.Reply.error(10003, "手机号或密码错误");
            }
        }
        boolean isNew = user == null;
        if (isNew) {
            user = newUser(cell);
        }
        return login(user, isNew);
    }

    /** The signed-in user, with whether they manage their current company. */
    private Object me(Backend.Call c) {
        JsonObject me = c.user().deepCopy();
        me.addProperty("is_manger", backend.module(MineApi.class).isManager(c.user()));
        return me;
    }

    /** A new token for the user, in the shape of UserLogin (and WechatUser). */
    private JsonObject login(JsonObject user, boolean isNew) {
        String token = UUID.randomUUID().toString().replace("-", "");
        backend.usersByToken.put(token, user);
        JsonObject login = obj("token", token);
        login.addProperty("cell", user.get("cell").getAsString());
        login.addProperty("new_user", isNew);
        return login;
    }

    private Object resetPassword(Backend.Call c) {
        String cell = c.need("cell");
        if (!backend.usersByCell.containsKey(cell)) {
            throw Backend.Reply.error(10004, "该手机号尚未注册");
        }
        String password = c.need("password");
        if (!password.equals(c.param("password_confirmation"))) {
            throw Backend.Reply.error(10005, "两次输入的密码不一致");
        }
        useCode(c, "reset_password", cell);
        passwords.put(cell, password);
        return null;
    }

    /** An application for a company account: a signed-in user applies for themself, others prove their phone. */
    private Object apply(Backend.Call c) {
        String cell = c.need("cell");
        if (c.token != null) {
            cell = c.user().get("cell").getAsString();
        } else {
            useCode(c, "register", cell);
        }
        JsonObject a = obj("name", c.need("organization[name]"));
        a.addProperty("contact_name", c.need("organization[contact_name]"));
        a.addProperty("cell", cell);
        a.addProperty("state", "未审核");
        synchronized (this) {
            a.addProperty("id", applications.size() + 1);
            applications.add(a);
        }
        return a;
    }

    /** Exchanges the code of a WeChat grant: a bound account signs in, an unbound one gets its WeChat profile. */
    private Object wechatAuth(Backend.Call c) {
        JsonObject wx = wechatGrants.remove(c.need("code"));
        if (wx == null) {
            throw Backend.Reply.error(10006, "微信授权已失效，请重新授权");
        }
        wechatProfiles.put(wx.get("openid").getAsString(), wx);
        JsonObject user = usersByOpenid.get(wx.get("openid").getAsString());
        JsonObject reply = wx.deepCopy();
        if (user != null) {
            for (Map.Entry<String, JsonElement> e : login(user, false).entrySet()) {
                reply.add(e.getKey(), e.getValue());
            }
        }
        return reply;
    }

    private Object bindWechat(Backend.Call c) {
        JsonObject user = c.user();
        String openid = c.need("openid");
        JsonObject bound = usersByOpenid.get(openid);
        if (bound != null && bound != user) {
            throw Backend.Reply.error(10007, "该微信已绑定其他账号");
        }
        usersByOpenid.put(openid, user);
        user.add("wechat_profile", wechatProfiles.getOrDefault(openid, obj("openid", openid)).deepCopy());
        return null;
    }

    private Object unbindWechat(Backend.Call c) {
        JsonObject user = c.user();
        if (user.has("wechat_profile") && user.get("wechat_profile").isJsonObject()) {
            usersByOpenid.remove(user.getAsJsonObject("wechat_profile").get("openid").getAsString());
        }
        user.remove("wechat_profile");
        return null;
    }

    /** A user of the seeded company, as a first sign-in creates one. */
    public synchronized JsonObject newUser(String cell) {
        JsonObject u = new JsonObject();
        u.addProperty("id", nextUserId++);
        u.addProperty("name", "用户" + cell.substring(Math.max(0, cell.length() - 4)));
        u.addProperty("cell", cell);
        u.addProperty("organization", "示例科技有限公司");
        u.addProperty("organization_code", "ORG001");
        u.addProperty("dept_name", "行政部");
        u.addProperty("balance", "0.00");
        u.addProperty("has_pay_code", false);
        // the company's train insurance: offered by default, may be declined
        u.add("train_insurance_settings", new com.google.gson.JsonParser().parse("{\"default_setting\":true,\"cancel_setting\":true}"));
        // the company's inland flight insurance: offered by default, may be declined
        u.add("flight_insurance_settings", new com.google.gson.JsonParser().parse("{\"default_setting\":true,\"cancel_setting\":true}"));
        // the company's taxi insurance: not bought by default, may be added
        u.add("all_taxi_insurance_settings", new com.google.gson.JsonParser().parse("{\"default_setting\":false,\"cancel_setting\":true}"));
        u.addProperty("other_taxi_insurance_name", "出行意外险");
        backend.usersByCell.put(cell, u);
        return u;
    }

    /** Fails with HTTP 500 while serverErrors counts down. */
    private void outage() {
        if (serverErrors.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            throw new IllegalStateException("服务器维护中");
        }
    }

    private Object skins(Backend.Call c) {
        outage();
        c.user();
        JsonObject skins = obj("name", "默认");
        JsonArray services = new JsonArray();
        String[] types = {"taxi", "car", "train", "flight", "international_flight", "hotel", "bus"};
        for (int i = 0; i < types.length; i++) {
            JsonObject s = obj("service_type", types[i]);
            s.addProperty("step", i + 1);
            services.add(s);
        }
        skins.add("app_bbc_services", services);
        JsonArray ads = new JsonArray();
        String[] images = Backend.dataFile("ads").list();
        java.util.Arrays.sort(images);
        for (String image : images) {
            ads.add(obj("img_url", backend.baseUrl() + "ads/" + image));
        }
        skins.add("app_ads_images", ads);
        skins.add("app_bb_services", new JsonArray());
        return skins;
    }

    private Object updateLog(Backend.Call c) {
        outage();
        JsonObject v = obj("update_type", updateType);
        v.addProperty("android_num", latestVersion);
        v.addProperty("android_version_num", "1.0." + (latestVersion % 100));
        v.addProperty("content", "问题修复与体验优化");
        return v;
    }

    static JsonObject obj(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }
}
