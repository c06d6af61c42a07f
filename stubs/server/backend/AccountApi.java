/*
 * Stand-in for the app's server: sign-in, the user, the app's configuration (part of backend.Backend).
 * A user who signs in with the SMS code sent to a phone gets a token; user info answers for that token.
 */
package backend;

import com.elrevex.enterprisehouse100.util.Md5Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountApi {

    /** The newest app version the server offers; the app's own versionCode by default, so no update is offered. */
    public static final int LATEST_VERSION = Integer.getInteger("backend.latestVersion", 104);

    private final Backend backend;
    /** SMS codes sent, by cell. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private int nextUserId = 1;

    public AccountApi(Backend backend) {
        this.backend = backend;
        backend.on("POST", "api/v1/verification_codes", this::sendCode);
        backend.on("POST", "api/v1/sessions", this::signIn);
        backend.on("GET", "api/v1/users/me", c -> c.user());
        backend.on("GET", "api/v1/app/skins", this::skins);
        backend.on("GET", "api/v1/app/update_logs", this::updateLog);
        backend.on("GET", "api/v1/app/info", c -> obj("tell", "021-12345678"));
        backend.on("POST", "api/v1/app/instances", c -> {
            c.user().addProperty("app_identifier", c.param("appinstance[app_identifier]"));
            return null;
        });
        backend.on("GET", "home/user_deal", c -> Backend.Reply.html("<html><body><h1>用户协议</h1></body></html>"));
        backend.on("GET", "front/bb_services", c -> Backend.Reply.html("<html><body><h1>全部服务</h1></body></html>"));
    }

    /** The code last sent to this phone, as the phone's SMS inbox would show it. */
    public String lastCode(String cell) {
        return codes.get(cell);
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
        codes.put(cell, String.format("%06d", random.nextInt(1_000_000)));
        return null;
    }

    private Object signIn(Backend.Call c) {
        String cell = c.need("cell");
        JsonObject user = backend.usersByCell.get(cell);
        if (c.param("code") != null) {
            if (!c.param("code").equals(codes.get(cell))) {
                throw Backend.Reply.error(10001, "验证码错误");
            }
            codes.remove(cell);
        } else {
            if (user == null) {
                throw Backend.Reply.error(10004, "该手机号尚未注册");
            }
            if (!user.has("password") || !user.get("password").getAsString().equals(c.need("password"))) {
                throw Backend.Reply.error(10003, "手机号或密码错误");
            }
        }
        boolean isNew = user == null;
        if (isNew) {
            user = newUser(cell);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        backend.usersByToken.put(token, user);
        JsonObject login = obj("token", token);
        login.addProperty("cell", cell);
        login.addProperty("new_user", isNew);
        return login;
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
        backend.usersByCell.put(cell, u);
        return u;
    }

    private Object skins(Backend.Call c) {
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
        skins.add("app_ads_images", new JsonArray());
        skins.add("app_bb_services", new JsonArray());
        return skins;
    }

    private Object updateLog(Backend.Call c) {
        JsonObject v = obj("update_type", "normal_update");
        v.addProperty("android_num", LATEST_VERSION);
        v.addProperty("android_version_num", "1.0." + (LATEST_VERSION % 100));
        v.addProperty("content", "问题修复与体验优化");
        return v;
    }

    static JsonObject obj(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }
}
