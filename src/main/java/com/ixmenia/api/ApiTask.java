/*
 * Runs one HTTP request on a TaskQueue worker thread and hands the outcome back through one shared
 * Handler. configure stores the request and enqueues the task. run builds a URL-encoded form
 * string from params, then either appends it to the URL for get or writes it as the body for post
 * (a multipart body when files is set). checkResponse then picks the success body or the error
 * body. Both texts go through deliverResult or deliverError into a Message whose obj is the
 * Callback, and ResultHandler parses and dispatches it. After the catch blocks, run reports to
 * TaskQueue so that a pending task can start.
 */
package com.ixmenia.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixmenia.utils.Logger;
import com.ixmenia.utils.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class ApiTask implements Runnable {
    
    /**
     * For each delivered message, onSuccess or onError runs first, then onComplete with the raw
     * response or error text.
     */
    public static interface Callback {
        public void onSuccess(JsonObject result);
        public void onError(String message);
        public void onComplete(String result);
    }

    private Callback callback;
    private String url;
    /**
     * Used twice: as the form string for get or plain post, and as text parts of a multipart post.
     */
    private JsonObject params;
    private RequestMethod method;
    /**
     * Assigned in openConnection and then used by run and checkResponse for the rest of the
     * request.
     */
    private HttpURLConnection connection;
    private Map<String, String> headers;
    /**
     * Maps form field name to local file path; when non-null, a post is sent as multipart.
     */
    private Map<String, String> files;
    /**
     * Built when the class is initialised, with the no-argument Handler constructor, so it is tied
     * to the looper of the thread that first loads ApiTask. Every callback runs there, and one
     * instance serves all tasks because each Message carries its own Callback.
     */
    private static final Handler resultHandler = new ResultHandler();
    /**
     * Optional; used only for HTTPS connections.
     */
    private SSLContext sslContext;
    
    public ApiTask() {
        super();
    }
    
    /**
     * The task may start on another thread as soon as it is enqueued, so every field must be set
     * before the enqueue call. headers, params, files and sslContext may be null. Calling
     * configure again enqueues the same object a second time.
     */
    public void configure(RequestMethod method, String url, SSLContext sslContext, Map<String,String> headers, JsonObject params, Map<String,String> files, Callback callback) {
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.params = params;
        this.files = files;
        this.callback = callback;
        this.sslContext = sslContext;
        TaskQueue.getInstance().enqueue(this);
    }

    /**
     * Both timeouts are 15000 ms. The custom socket factory is set only for https URLs with a
     * non-null SSLContext; otherwise the platform default is used.
     */
    private HttpURLConnection openConnection(String url) throws IOException {
        URL urlObj = new URL(url);
        connection = (HttpURLConnection) urlObj.openConnection();
        connection.setReadTimeout(15000);
        connection.setConnectTimeout(15000);
        if(connection instanceof  HttpsURLConnection && sslContext!=null) {
            HttpsURLConnection conn = (HttpsURLConnection) connection;
            conn.setSSLSocketFactory(sslContext.getSocketFactory());
        }
        return connection;
    }
    
    @Override
    public void run() {
        try {
            // Stays null when params is null, which skips both the query string and the plain form
            // body.
            String paramsStr = null;
            
            if (this.params != null) {
                StringBuilder paramsBuilder = new StringBuilder();
                boolean first = true;
                for (Map.Entry<String, JsonElement> entry : this.params.entrySet()) {
                    String key = entry.getKey();
                    JsonElement value = entry.getValue();
                    // A JSON null or missing value becomes an empty value, e.g. {"a":null,"b":2}
                    // gives a=&b=2.
                    String valueStr = "";
                    if (value != null && !(value instanceof JsonNull)) {
                        valueStr = value.getAsString();
                    }
                    // The first pair gets no separator; each later pair is preceded by &.
                    if (first) {
                        first = false;
                    } else {
                        paramsBuilder.append("&");
                    }
                    // Only the value is URL-encoded as UTF-8 and the key goes in as given, e.g.
                    // key q with value "a b" gives q=a+b.
                    paramsBuilder.append(key).append("=").append(URLEncoder.encode(valueStr, "utf-8"));
                }
                paramsStr = paramsBuilder.toString();
            }
            
            // For get, a URL without ? gets ? and one that already has a query gets &, e.g.
            // /list?p=1 plus n=2 gives /list?p=1&n=2. This rewrites the url field itself.
            if (this.method == RequestMethod.get) {
                if (!StringUtils.isEmpty(paramsStr)) {
                    if (this.url.indexOf("?") == -1) {
                        this.url += "?";
                    } else {
                        this.url += "&";
                    }
                    this.url += paramsStr;
                }
            }
            
            // Opened only after the URL is final, so get parameters are included.
            connection = openConnection(this.url);
            
            // Headers are set before any body is written, because request properties can no longer
            // be changed once the connection is open.
            if (headers != null) {
                for (String key : headers.keySet()) {
                    connection.setRequestProperty(key, headers.get(key).toString());
                }
            }
            
            // With files non-null the body is multipart, holding the files plus params as text
            // parts (JSON null as an empty one, as in the form string). Otherwise the form string
            // is the body, and nothing is written when it is empty.
            if (method == RequestMethod.post) {
                // setDoOutput allows getOutputStream to be used for the body; a get request keeps
                // HttpURLConnection's default GET and writes nothing.
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                if (files != null){
                    MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
                    multipartEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                    for (Map.Entry<String, String> entry : files.entrySet()) {
                        String field = entry.getKey();
                        String fileName = entry.getValue();
                        File file = new File(fileName);
                        // Each path becomes a file part under its field name.
                        multipartEntity.addBinaryBody(field, file);
                    }
                    if (this.params != null) {
                        for (Map.Entry<String, JsonElement> entry : this.params.entrySet()) {
                            String key = entry.getKey();
                            JsonElement value = entry.getValue();
                            if (value != null) {
                                multipartEntity.addTextBody(key, value instanceof JsonNull ? "" : value.getAsString());
                            }
                        }
                    }
                    HttpEntity entity = multipartEntity.build();
                    // Both the length and the content type, which includes the multipart boundary,
                    // come from the built entity and are set before the output stream is opened.
                    connection.addRequestProperty("Content-length", entity.getContentLength()+"");
                    connection.addRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());
                    OutputStream os = connection.getOutputStream();
                    entity.writeTo(connection.getOutputStream());
                    os.close();
                } else if (!StringUtils.isEmpty(paramsStr)) {
                    OutputStream os = connection.getOutputStream();
                    BufferedWriter bwriter = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    bwriter.write(paramsStr);
                    bwriter.flush();
                    bwriter.close();
                    os.close();
                }
            }
            
            // On a failing status checkResponse has already delivered the error text, so nothing
            // more is sent here.
            if (checkResponse(connection)) {
                // The body goes out as raw text; it is parsed as JSON later, on the handler's
                // thread.
                deliverResult(readStream(connection.getInputStream()));
            } 
            
        } catch (MalformedURLException e) {
            e.printStackTrace();
            deliverError("URL有误：" + url);
        } catch (IOException e) {
            e.printStackTrace();
            deliverError("网络连接失败，请检查您的网络设置");
        }
        // Frees a slot in TaskQueue so the oldest pending task can start.
        TaskQueue.getInstance().onTaskFinished(this);
    }
    
    /**
     * what 0 marks success. The callback travels as msg.obj and the text under the key "result",
     * which ResultHandler reads back.
     */
    private void deliverResult(String result) {
    	Logger.log("Api", "api result is :" + result);
        Message msg = Message.obtain(resultHandler, 0, callback);
        Bundle data = new Bundle();
        data.putString("result", result);
        msg.setData(data);
        resultHandler.sendMessage(msg);
    }
    
    /**
     * Packed the same way as deliverResult but with what 1, so ResultHandler passes the text
     * straight to onError.
     */
    private void deliverError(String errmsg) {
        Message msg = Message.obtain(resultHandler, 1, callback);
        Bundle data = new Bundle();
        data.putString("result", errmsg);
        msg.setData(data);
        resultHandler.sendMessage(msg);
    }
    
    /**
     * Any status from 200 to 399 inclusive counts as success, e.g. 302 passes and 404 fails. On
     * failure the server's error body is delivered from here; without a body getInputStream
     * throws, and the network error is delivered instead.
     */
    public boolean checkResponse(HttpURLConnection conn) throws IOException {
        boolean ok = false;
        // getResponseCode sends the request if it has not gone out yet, and waits for the status
        // line.
        int statusCode = conn.getResponseCode();
        if (statusCode > 199 && statusCode < 400) {
            ok = true;
        }
        if (!ok) {
        	Logger.log("Api","Api call return status code is " + statusCode);
            InputStream errorStream = conn.getErrorStream();
            String errMsg = readStream(errorStream != null ? errorStream : conn.getInputStream());
            deliverError(errMsg);
            Logger.log("Api","Server error: " + errMsg);
        }
        return ok;
    }
    
    /**
     * Lines are joined with their line breaks dropped, e.g. "a\nb" comes back as "ab". The reader
     * uses the platform default charset, which is UTF-8 on Android. A read error partway through
     * returns the text read so far.
     */
    private static String readStream(InputStream stream) {
        StringBuilder result = new StringBuilder();
        BufferedReader bufferedreader = null;
        try {
            bufferedreader = new BufferedReader(new InputStreamReader(stream));
            String readLine = null;
            while ((readLine = bufferedreader.readLine()) != null) {
                result.append(readLine);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedreader != null) {
                try {
                    bufferedreader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result.toString();
    }
    
    /**
     * Messages with no callback or no data are dropped. A success body that is not a JSON object
     * goes to onError with the parse error's message.
     */
    private static class ResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            ApiTask.Callback cb = (ApiTask.Callback) msg.obj;
            if (cb != null) {
                Bundle data = msg.getData();
                if (data != null) {
                    String dataStr = data.getString("result");
                    // Any what other than 0 or 1 skips both onSuccess and onError and reaches only
                    // onComplete.
                    switch (msg.what) {
                        case 0:
                            try {
                                // The catch also covers exceptions thrown by onSuccess itself, so
                                // a callback that throws then also receives onError.
                                cb.onSuccess(new JsonParser().parse(dataStr).getAsJsonObject());
                            } catch (Exception e) {
                            	e.printStackTrace();
                            	cb.onError(e.getMessage());
                            }
                            break;
                        case 1:
                        	cb.onError(dataStr);
                            break;
                        default:
                            break;
                    }
                    // Receives the raw text even when parsing failed, not the parse error message.
                    cb.onComplete(dataStr);
                }
            }
        }
    }
    
    /**
     * get sends params in the query string; post sends them in the body.
     */
    public enum RequestMethod {
        get, post
    }

}
