/*
 * Sends the app's HTTP calls: get, post and the multipart forms all go through call, which joins
 * the path to the address cached by init, adds the signed-in user's signed headers and hands the
 * request to a new ApiTask. Each JSON answer is parsed into an ApiResponse, and its code picks
 * onSuccess or onFailed on the caller's ApiCallback. Every call shares two statics: init sets
 * baseUrl once, and the first answer that carries a server time sets timeDiff once.
 */
package com.ixmenia.api;

import android.app.Dialog;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixmenia.snake.ApiResult.ErrorCodes;
import com.ixmenia.snake.R;
import com.ixmenia.snake.entities.User;
import com.ixmenia.snake.session.UserManager;
import com.ixmenia.utils.DialogUtils;
import com.ixmenia.utils.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Static facade over ApiTask. The server's address is the string resource api_base_url; paths
 * are joined to it with or without a leading slash. Every call carries buildSignedHeaders.
 */
public class ApiClient {

    /**
     * Null until init first runs; fileHost reads it directly, so init must have run before
     * fileHost is used.
     */
    private static String baseUrl;
    /**
     * Boxed so that null can mean no server time has been seen yet; once set it is never changed.
     */
    private static Long timeDiff;

    /**
     * onSuccess gets answers whose code is ErrorCodes.NORMAL and onFailed gets every other parsed
     * answer; onError gets ApiTask's error message. call accepts a null callback and then skips
     * all four.
     */
    public interface ApiCallback {
        void onSuccess(ApiResponse response);
        void onFailed(ApiResponse response);
        void onError(String message);
        void onComplete(String result);
    }

    /**
     * onFailed and onError toast the message; onFailed also signs out when the server no longer
     * accepts the user's token. onComplete dismisses the dialog given (null is fine).
     */
    public static class DefaultCallback implements ApiCallback {
        protected Context context;
        protected Dialog dialog;

        public DefaultCallback(Context context) {
            this(context, null);
        }

        public DefaultCallback(Context context, Dialog dialog) {
            this.context = context;
            this.dialog = dialog;
        }

        /**
         * Does nothing; subclasses override it to use the answer.
         */
        @Override
        public void onSuccess(ApiResponse response) {
        }

        @Override
        public void onFailed(ApiResponse response) {
            DialogUtils.showToast(context, response.message);
            // Both codes mean the server rejected the stored token, so the local session is ended
            // after the toast.
            if (response.code == ErrorCodes.INVALID_TOKEN || response.code == ErrorCodes.UN_AUTHENTICATED) {
                UserManager.logoutExpired(context);
            }
        }

        @Override
        public void onError(String message) {
            DialogUtils.showToast(context, message);
        }

        @Override
        public void onComplete(String result) {
            // Subclasses that override onComplete call super to keep this dismissal.
            DialogUtils.dismissDialog(dialog);
        }
    }

    /**
     * Reads the server's address once. The Application calls it first, so that fileHost,
     * which has no Context, knows it too.
     */
    public static String init(Context context) {
        // Only the first call reads the resource; later calls return the cached string whatever
        // context they pass.
        if (baseUrl == null) {
            baseUrl = context.getApplicationContext().getString(R.string.api_base_url);
        }
        return baseUrl;
    }

    public static void get(Context context, String path, JsonObject params, ApiCallback cb) {
        call(context, ApiTask.RequestMethod.get, path, params, null, cb);
    }

    public static void post(Context context, String path, JsonObject params, ApiCallback cb) {
        call(context, ApiTask.RequestMethod.post, path, params, null, cb);
    }

    /** Multipart POST: files maps each form field to a local file path. */
    public static void postWithParams(Context context, String path, JsonObject params, Map<String, String> files, ApiCallback cb) {
        call(context, ApiTask.RequestMethod.post, path, params, files, cb);
    }

    /** Uploads one file as the field "file" of /file/upload; the answer is an UploadResult. */
    public static void upload(Context context, String localFilePath, ApiCallback cb) {
        // params is null here, so the form carries only the file field.
        postWithParams(context, "/file/upload", null, Collections.singletonMap("file", localFilePath), cb);
    }

    /** The server clock minus this device's, in ms, from the first answer's time (0 before it). */
    public static long firstTimeDiff() {
        // Adding this to System.currentTimeMillis() approximates the server clock: a server time
        // of 10,000 read when the device said 9,000 gives 1,000.
        return timeDiff == null ? 0 : timeDiff;
    }

    /** Where uploaded files are served, without a trailing slash. */
    public static String fileHost() {
        // baseUrl is read without a Context, so init must have run first.
        return baseUrl + "/files";
    }

    /**
     * The signed-in user's headers: X-Token (its token), X-Timestamp (ms now) and X-Sign, the
     * lower-case hex MD5 of token + timestamp + tokenKey. Empty when nobody is signed in.
     */
    public static Map<String, String> buildSignedHeaders(Context context) {
        Map<String, String> headers = new HashMap<String, String>();
        User user = UserManager.getLoggedInUser(context);
        // A user without a token gets no headers at all, so the request goes out unsigned.
        if (user != null && user.token != null) {
            // The same timestamp string is both sent and signed, so the server can recompute the
            // sign; e.g. token t, timestamp 1000 and key k sign the string t1000k.
            String timestamp = String.valueOf(System.currentTimeMillis());
            headers.put("X-Token", user.token);
            headers.put("X-Timestamp", timestamp);
            headers.put("X-Sign", StringUtils.md5(user.token + timestamp + user.tokenKey));
        }
        return headers;
    }

    private static void call(Context context, ApiTask.RequestMethod method, String path, JsonObject params,
                             Map<String, String> files, final ApiCallback cb) {
        // Both path forms give one slash: "/packet/sentList" and "packet/sentList" both become
        // baseUrl + "/packet/sentList".
        String url = init(context) + (path.startsWith("/") ? "" : "/") + path;
        // The headers are rebuilt for each call, so every request carries a fresh timestamp and
        // sign.
        new ApiTask().configure(method, url, null, buildSignedHeaders(context), params, files, new ApiTask.Callback() {
            @Override
            public void onSuccess(JsonObject result) {
                ApiResponse response = new Gson().fromJson(result, ApiResponse.class);
                // This runs before the callback check, so a call with no callback still fixes the
                // clock offset; an answer with time 0 is ignored.
                if (timeDiff == null && response.time > 0) {
                    timeDiff = response.time - System.currentTimeMillis();
                }
                if (cb == null) {
                    return;
                }
                // Any other code goes to onFailed, not onError; onError is only for ApiTask's own
                // failures.
                if (response.code == ErrorCodes.NORMAL) {
                    cb.onSuccess(response);
                } else {
                    cb.onFailed(response);
                }
            }

            @Override
            public void onError(String message) {
                if (cb != null) cb.onError(message);
            }

            @Override
            public void onComplete(String result) {
                if (cb != null) cb.onComplete(result);
            }
        });
    }
}
