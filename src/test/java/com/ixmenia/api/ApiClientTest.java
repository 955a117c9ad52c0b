/*
 * Drives ApiClient against the replacement server, and once against a bare local HTTP server, and
 * checks which callbacks fire and in what order. It also checks what the default callback does on
 * failure: its toasts, the sign-out and the jump to the login screen. Each request waits for
 * complete, so every test sees a finished callback sequence. The last test checks FileCache
 * directly.
 */
package com.ixmenia.api;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.ixmenia.snake.AppTestBase;
import com.ixmenia.snake.LoginActivity;
import com.ixmenia.snake.entities.User;
import com.ixmenia.snake.session.UserManager;
import com.ixmenia.utils.FileCache;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

public class ApiClientTest extends AppTestBase {
    /**
     * Callback labels in arrival order; get clears the list before each request and returns this
     * same list.
     */
    private final List<String> calls = new ArrayList<String>();

    private ApiClient.ApiCallback recorder() {
        // Each override records its label first; onFailed and onError then run the default
        // handling, so its toasts and sign-out can be asserted.
        return new ApiClient.DefaultCallback(app) {
            @Override
            public void onSuccess(ApiResponse response) {
                calls.add("success");
            }

            @Override
            public void onFailed(ApiResponse response) {
                calls.add("failed " + response.code);
                super.onFailed(response);
            }

            @Override
            public void onError(String message) {
                calls.add("error");
                super.onError(message);
            }

            @Override
            public void onComplete(String result) {
                calls.add("complete");
            }
        };
    }

    /**
     * Passes null parameters. Waiting for complete, rather than for success or error, ends the
     * wait on every outcome.
     */
    private List<String> get(String path) throws InterruptedException {
        calls.clear();
        ApiClient.get(app, path, null, recorder());
        waitFor(() -> calls.contains("complete"));
        return calls;
    }

    @Test
    public void failedCodesGoToOnFailedAndARevokedTokenSignsOut() throws Exception {
        User user = signIn("13800000003");
        assertEquals(Arrays.asList("success", "complete"), get("account/info"));

        String tokenKey = user.tokenKey;
        user.tokenKey = "forged";
        // A wrong token key gets code 30003 from the server; the default handling shows its
        // message but keeps the user signed in.
        assertEquals(Arrays.asList("failed 30003", "complete"), get("/account/info"));
        assertEquals("请求签名错误", ShadowToast.getTextOfLatestToast());
        assertNotNull(UserManager.getLoggedInUser(app));

        user.tokenKey = tokenKey;
        // Clearing the token on the server side revokes the session, so the next request gets
        // 30004, which signs the user out.
        server.store.users.get(user.id).token = null;
        assertEquals(Arrays.asList("failed 30004", "complete"), get("/account/info"));
        assertNull(UserManager.getLoggedInUser(app));
        // The login screen opens after a short delay, so the looper is run 200 ms forward before
        // checking.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anHttpErrorOrABodyThatIsNotJsonGoesToOnError() throws Exception {
        assertEquals(Arrays.asList("error", "complete"), get("/no/such/endpoint"));
        assertEquals("网络连接失败，请检查您的网络设置", ShadowToast.getTextOfLatestToast());

        String path = server.store.saveFile("note.txt", "plain text".getBytes());
        // A stored plain-text file answers with a body that is not JSON, which also ends in
        // onError.
        assertEquals(Arrays.asList("error", "complete"), get("/files/" + path));
    }

    @Test
    public void theBodyOfAnHttpErrorReachesOnError() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // 9 is the exact byte length of the body written next.
            exchange.sendResponseHeaders(400, 9);
            exchange.getResponseBody().write("bad phone".getBytes());
            exchange.close();
        });
        http.start();
        // Points ApiClient at this server for this test only; the next test's setup points it
        // back.
        pointAppAt("http://127.0.0.1:" + http.getAddress().getPort());
        try {
            assertEquals(Arrays.asList("error", "complete"), get("/account/info"));
            assertEquals("bad phone", ShadowToast.getTextOfLatestToast());
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void aNullParameterGoesUpWithFilesAsAnEmptyPart() throws Exception {
        File file = new File(app.getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("png".getBytes());
        }
        JsonObject params = new JsonObject();
        params.add("note", JsonNull.INSTANCE);
        calls.clear();
        // The JSON null parameter must still go up, as an empty part next to the file part, and
        // the upload must succeed.
        ApiClient.postWithParams(app, "/file/upload", params, Collections.singletonMap("file", file.getPath()), recorder());
        waitFor(() -> calls.contains("complete"));
        assertEquals(Arrays.asList("success", "complete"), calls);
    }

    @Test
    public void aStreamCutShortIsNotKeptAsAFile() {
        FileCache cache = new FileCache();
        cache.setBasePath(app.getCacheDir().getPath());
        // Gives four bytes and then fails on the next read, as a dropped connection would.
        InputStream cut = new SequenceInputStream(new ByteArrayInputStream("part".getBytes()), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        });
        // saveStream returns null, and no partial file is left under the key.
        assertNull(cache.saveStream("cut", cut));
        assertFalse(cache.getFile("cut").exists());
    }
}
