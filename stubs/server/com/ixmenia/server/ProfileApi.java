// Replacement for the app's HTTP server (a test-side stand-in): the profile fields and the phone and WeChat bindings.
package com.ixmenia.server;

import com.google.gson.JsonObject;

/**
 * Works on the users of the Store. The phone's SMS code is the one account/sendPhoneVerify kept;
 * a WeChat auth code stands for the WeChat identity, as in AccountApi.
 */
public class ProfileApi {
    private static final int PHONE_BOUND = 40003;
    private static final int WX_BOUND = 40004;

    public ProfileApi(final ReplacementServer server) {
        final Store store = server.store;
        // Any subset of nickname, sex, age, height and weight; /account/info then returns them.
        server.route("/account/updateProfile", r -> {
            Store.User user = r.user();
            String nickname = r.param("nickname");
            if (nickname != null && nickname.trim().isEmpty()) {
                throw new ApiError(ApiError.INVALID_REQUEST, "昵称不能为空");
            }
            if (nickname != null) {
                user.nickname = nickname.trim();
            }
            user.sex = r.intParam("sex", user.sex);
            if (r.params.containsKey("age")) {
                user.age = r.intParam("age", 0);
            }
            if (r.params.containsKey("height")) {
                user.height = r.intParam("height", 0);
            }
            if (r.params.containsKey("weight")) {
                user.weight = r.doubleParam("weight", 0);
            }
            return null;
        });
        // force 1 takes the phone from the user who holds it. The code stays kept: a payment from
        // the balance that sent the user here goes on with it.
        server.route("account/bindPhone", r -> {
            Store.User user = r.user();
            String phone = AccountApi.verifiedPhone(r, store);
            Store.User holder = store.find(u -> phone.equals(u.phone) && u != user);
            if (holder != null && r.intParam("force", 0) != 1) {
                throw new ApiError(PHONE_BOUND, "该手机号已绑定其他账号");
            }
            if (holder != null) {
                holder.phone = null;
            }
            user.phone = phone;
            return null;
        });
        // The WeChat profile (nickname, figure, sex) replaces the user's; force 1 moves the
        // identity from the user who holds it.
        server.route("/account/bindWX", r -> {
            Store.User user = r.user();
            String code = AccountApi.wxCode(r);
            Store.User holder = store.find(u -> code.equals(u.wxId) && u != user);
            if (holder != null && r.intParam("force", 0) != 1) {
                throw new ApiError(WX_BOUND, "该微信已绑定其他账号");
            }
            if (holder != null) {
                holder.wxId = null;
            }
            user.wxId = code;
            user.nickname = "微信用户" + user.id;
            JsonObject result = new JsonObject();
            result.addProperty("nickname", user.nickname);
            result.addProperty("figure", user.figure);
            result.addProperty("sex", user.sex);
            return result;
        });
    }
}
