// Replacement for the app's HTTP server (a test-side stand-in): sign-in by SMS code or WeChat, the account, devices, updates.
package com.ixmenia.server;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Random;
import java.util.UUID;

/**
 * The SMS and WeChat services are stand-ins: a sent code is kept in the Store and printed, and a
 * WeChat auth code stands for the WeChat identity itself.
 */
public class AccountApi {
    private static final int INVALID_PHONE = 40001;
    public static final int INVALID_PHONE_VERIFY = 40002;

    private final Store store;
    private final Random random = new Random();

    public AccountApi(final ReplacementServer server) {
        store = server.store;
        // Without a phone (VerifyPhoneActivity) the code goes to the signed-in user's phone.
        server.route("account/sendPhoneVerify", r -> {
            String phone = r.param("phone") != null ? phone(r) : r.user().phone;
            if (phone == null) {
                throw new ApiError(INVALID_PHONE, "请先绑定手机号");
            }
            String code = String.format("%06d", random.nextInt(1000000));
            store.smsCodes.put(phone, code);
            System.out.println("[SMS] to " + phone + " (taskType " + r.param("taskType") + "): 验证码 " + code);
            return Collections.singletonMap("phone", phone);
        });
        server.route("account/loginByPhone", r -> {
            String phone = verifiedPhone(r, store);
            store.smsCodes.remove(phone);
            Store.User user = store.find(u -> phone.equals(u.phone));
            boolean isNew = user == null;
            if (isNew) {
                user = store.newUser();
                user.phone = phone;
            }
            return signIn(user, isNew, r);
        });
        server.route("/account/loginByWX", r -> {
            String code = wxCode(r);
            Store.User user = store.find(u -> code.equals(u.wxId));
            boolean isNew = user == null;
            if (isNew) {
                user = store.newUser();
                user.wxId = code;
                user.nickname = "微信用户" + user.id;
            }
            return signIn(user, isNew, r);
        });
        server.route("/account/info", r -> {
            Store.User user = r.user();
            user.packetCount = store.packets.valid(user.id).size();
            JsonObject info = ReplacementServer.GSON.toJsonTree(user).getAsJsonObject();
            info.addProperty("hasBindWx", user.wxId != null ? 1 : 0);
            return info;
        });
        server.route("account/logout", r -> {
            Store.User user = r.user();
            user.token = null;
            user.deviceToken = user.pusherId = null;
            return null;
        });
        server.route("account/bindDevice", r -> {
            bindDevice(r.user(), r);
            return null;
        });
        server.route("account/unbindDevice", r -> {
            Store.User user = r.user();
            user.deviceToken = user.pusherId = null;
            return null;
        });
        server.route("/package/checkUpdate", r -> {
            Store.Release newest = store.newest;
            JsonObject info = ReplacementServer.GSON.toJsonTree(newest).getAsJsonObject();
            if (newest.url == null) {
                info.addProperty("url", server.baseUrl() + "/files/snake_" + newest.version + ".apk");
            }
            info.addProperty("hasUpdate", newest.version > r.intParam("version", 0) ? 1 : 0);
            return info;
        });
    }

    private static String phone(Request r) throws ApiError {
        String phone = r.param("phone", "");
        if (!phone.matches("^1[3-9]\\d{9}$")) {
            throw new ApiError(INVALID_PHONE, "手机号码格式不正确");
        }
        return phone;
    }

    /** The phone param, whose code the SMS stand-in kept must be the verifyCode param; the code stays kept. */
    static String verifiedPhone(Request r, Store store) throws ApiError {
        String phone = phone(r);
        checkCode(r, store, phone);
        return phone;
    }

    /** The verifyCode param must be the code the SMS stand-in last kept for phone (none for a null phone). */
    static void checkCode(Request r, Store store, String phone) throws ApiError {
        if (!r.param("verifyCode", "").equals(store.smsCodes.get(phone))) {
            throw new ApiError(INVALID_PHONE_VERIFY, "手机验证码不正确");
        }
    }

    /** The code param: a WeChat auth code, which stands for the WeChat identity. */
    static String wxCode(Request r) throws ApiError {
        String code = r.param("code", "");
        if (code.isEmpty()) {
            throw new ApiError(ApiError.INVALID_REQUEST, "微信授权失败");
        }
        return code;
    }

    private static void bindDevice(Store.User user, Request r) {
        user.deviceToken = r.param("imei");
        user.pusherId = r.param("pusherId");
    }

    /** A new token and tokenKey for each sign-in; the earlier token stops working. */
    private static JsonObject signIn(Store.User user, boolean isNew, Request r) {
        user.token = UUID.randomUUID().toString().replace("-", "");
        user.tokenKey = UUID.randomUUID().toString().replace("-", "");
        bindDevice(user, r);
        JsonObject result = ReplacementServer.GSON.toJsonTree(user).getAsJsonObject();
        result.addProperty("token", user.token);
        result.addProperty("tokenKey", user.tokenKey);
        result.addProperty("isNew", isNew ? 1 : 0);
        return result;
    }
}
