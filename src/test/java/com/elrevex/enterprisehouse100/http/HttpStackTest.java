/*
 * Runs the app's HTTP stack against a JDK HttpServer on a free loopback port. The server logs each
 * request into seen and chooses its answer by the path's last segment. Each test sends requests
 * through RequestFactory with a RecordingCallback, which logs every callback and the thread it ran
 * on. await() then polls while draining Robolectric's main looper, so callbacks posted to the main
 * thread run at all. Before each test, signIn clears seen, stores a token and sets it as the
 * common Authorization header, which the GET test finds on the server side.
 */
package com.elrevex.enterprisehouse100.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.elrevex.enterprisehouse100.app.UserSession;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.AbstractCallback;
import com.elrevex.enterprisehouse100.http.okgo.callback.FileCallback;
import com.elrevex.enterprisehouse100.http.okgo.converter.ResponseConverter2;
import com.elrevex.enterprisehouse100.http.okgo.exception.MyResponseException;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpHeaders;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.base.Request;
import com.elrevex.enterprisehouse100.http.okgo.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The HTTP stack (RequestFactory, requests, callbacks, ResponseConverter2) against a local server:
 * query and form parameters, JSON bodies, the common Authorization header, the threads the callbacks
 * run on, error codes, cancelling by tag and file downloads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpStackTest {
    /**
     * TypeTokens keep the generic arguments, so ResponseConverter2 can parse data as List<String>
     * or as no data at all.
     */
    private static final Type LIST = new TypeToken<ResultResponse<List<String>>>() {}.getType();
    private static final Type VOID = new TypeToken<ResultResponse<Void>>() {}.getType();

    private static HttpServer server;
    private static String base;
    /**
     * Synchronized because the server's handler threads add entries while the test thread reads
     * them.
     */
    private static final List<String> seen = Collections.synchronizedList(new ArrayList<>());

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 makes the system choose a free port; base is built from the real port once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            // Each entry reads "METHOD URI ct=… auth=… body=…", and tests match its start or end.
            // A missing header turns into the text "null", e.g. "DELETE /d/1 ct=null".
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " ct=" + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " auth=" + exchange.getRequestHeaders().getFirst("Authorization") + " body=" + body);
            String path = exchange.getRequestURI().getPath();
            int code = 200;
            // The default answer is a success body, code 0 and data ["a","b"], sent for any path
            // not matched below.
            String out = "{\"code\":0,\"message\":\"ok\",\"data\":[\"a\",\"b\"]}";
            if (path.endsWith("/fail500")) {
                code = 500;
                out = "<html>oops</html>";
            } else if (path.endsWith("/unauth")) {
                code = 401;
                out = "{\"code\":401,\"message\":\"x\"}";
            } else if (path.endsWith("/bizerr")) {
                // HTTP 200 but a nonzero code in the body, so the error must come from the
                // converter and not from the status.
                out = "{\"code\":10004,\"message\":\"用户不存在\"}";
            } else if (path.endsWith("/slow")) {
                try {
                    // The 1.5 s delay leaves the cancel test time to cancel at about 200 ms,
                    // before any reply.
                    Thread.sleep(1500);
                } catch (InterruptedException ignored) {
                }
            } else if (path.endsWith("/file")) {
                out = "%PDF-1.4 hello";
            }
            byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
            // The length is in UTF-8 bytes, not characters, so Chinese messages are sent whole.
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // read() returns -1 at end of stream, which ends the loop.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Records the callbacks in order, with whether each ran on the main thread. */
    private static class RecordingCallback<T> extends AbstractCallback<T> {
        /**
         * Handed to ResponseConverter2 in convertResponse to parse the body into T.
         */
        final Type type;
        final List<String> events = new ArrayList<>();
        HttpResponse<T> result;
        boolean finished;

        RecordingCallback(Type type) {
            this.type = type;
        }

        /**
         * True only on the thread of the main Looper, which Robolectric runs as the test thread.
         */
        private static boolean onMain() {
            return Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public void onStart(Request<T, ? extends Request> request) {
            events.add("start:" + onMain());
        }

        @Override
        public T convertResponse(okhttp3.Response response) throws Throwable {
            events.add("convert:" + onMain());
            // Conversion is logged before parsing, so "convert:false" shows it ran off the main
            // thread.
            return new ResponseConverter2<T>(type).convertResponse(response);
        }

        @Override
        public void onResponseSuccess(HttpResponse<T> response) {
            events.add("success:" + onMain());
            result = response;
        }

        @Override
        public void onResponseError(HttpResponse<T> response) {
            // Errors log the HTTP code rather than the thread, which is -1 when no connection was
            // made.
            events.add("error:" + response.code());
            result = response;
        }

        @Override
        public void onFinish() {
            events.add("finish");
            finished = true;
        }
    }

    /**
     * Polls up to 300 × 10 ms, about 3 s, idling the main looper each time, since callbacks posted
     * there run only then; it fails if onFinish never ran.
     */
    private static void await(RecordingCallback<?> callback) throws InterruptedException {
        for (int i = 0; i < 300 && !callback.finished; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("callback finished", callback.finished);
    }

    @Before
    public void signIn() {
        seen.clear();
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes at once, so getToken on the next lines already reads "tok123".
        app.getSharedPreferences("EnterPrise_UserLogin", 0).edit().putString("UserToken", "tok123").commit();
        HttpHeaders headers = new HttpHeaders();
        headers.put("Authorization", "Token token=" + UserSession.getInstance().getToken(app));
        RequestFactory.getInstance().init(app).addCommonHeaders(headers);
    }

    @Test
    public void getSendsQueryAndHeaderAndCallsBackOnMainThread() throws Exception {
        RecordingCallback<ResultResponse<List<String>>> callback = new RecordingCallback<>(LIST);
        RequestFactory.<ResultResponse<List<String>>>get(base + "api/v1/list?x=1").tag("t1")
                .params("page", 2).params("q", "北京 市").params("skipped", null).execute(callback);
        await(callback);

        // Start and success run on the main thread, conversion off it, and finish comes last.
        assertEquals(Arrays.asList("start:true", "convert:false", "success:true", "finish"), callback.events);
        assertEquals(Arrays.asList("a", "b"), callback.result.body().data);
        assertEquals(200, callback.result.code());
        assertTrue(seen.get(0), seen.get(0).startsWith("GET /api/v1/list?x=1&page=2&q=%E5%8C%97%E4%BA%AC%20%E5%B8%82 "));
        assertTrue(seen.get(0).contains("auth=Token token=tok123"));
    }

    @Test
    public void bodiesOfPostPutDelete() throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("no", "A1");
        RecordingCallback<ResultResponse<Void>> form = new RecordingCallback<>(VOID);
        RequestFactory.post(base + "p").params("cell", "138").params("solved", true).params(map)
                .params("k", "1").params("k", "2", false).execute(form);
        await(form);
        assertEquals(0, form.result.body().code);

        RecordingCallback<ResultResponse<Void>> json = new RecordingCallback<>(VOID);
        RequestFactory.post(base + "j").upJson("{\"a\":1}").execute(json);
        await(json);
        RecordingCallback<ResultResponse<Void>> put = new RecordingCallback<>(VOID);
        RequestFactory.put(base + "u").upJson("{}").execute(put);
        await(put);
        RecordingCallback<ResultResponse<Void>> delete = new RecordingCallback<>(VOID);
        RequestFactory.delete(base + "d/1").tag("x").execute(delete);
        await(delete);

        assertTrue(seen.get(0).startsWith("POST /p ct=application/x-www-form-urlencoded"));
        assertTrue(seen.get(0).endsWith("body=cell=138&solved=true&no=A1&k=1&k=2"));
        // upJson sends the raw string with a JSON content type naming utf-8.
        assertTrue(seen.get(1).contains("ct=application/json;charset=utf-8") && seen.get(1).endsWith("body={\"a\":1}"));
        assertTrue(seen.get(2).startsWith("PUT /u ct=application/json"));
        // A DELETE with no parameters or JSON sends no Content-Type.
        assertTrue(seen.get(3).startsWith("DELETE /d/1 ct=null"));
    }

    @Test
    public void errorsCarryTheirCode() throws Exception {
        RecordingCallback<ResultResponse<List<String>>> serverError = new RecordingCallback<>(LIST);
        RequestFactory.<ResultResponse<List<String>>>get(base + "fail500").execute(serverError);
        await(serverError);
        assertEquals(500, serverError.result.code());
        // A 500 with an HTML body goes to onResponseError with the status and an exception
        // attached.
        assertNotNull(serverError.result.getException());

        RecordingCallback<ResultResponse<List<String>>> unauthorized = new RecordingCallback<>(LIST);
        RequestFactory.<ResultResponse<List<String>>>get(base + "unauth").execute(unauthorized);
        await(unauthorized);
        assertEquals(401, ((MyResponseException) unauthorized.result.getException()).code);

        RecordingCallback<ResultResponse<List<String>>> business = new RecordingCallback<>(LIST);
        RequestFactory.<ResultResponse<List<String>>>get(base + "bizerr").execute(business);
        await(business);
        assertEquals(200, business.result.code());
        // The body's code and message come out through MyResponseException, while the HTTP status
        // stays 200.
        assertEquals(10004, ((MyResponseException) business.result.getException()).code);
        assertEquals("用户不存在", business.result.getException().getMessage());

        RecordingCallback<ResultResponse<List<String>>> offline = new RecordingCallback<>(LIST);
        // Port 1 on loopback has no listener, so the connection fails: the code is -1, and
        // handleException maps the failure to 1003.
        RequestFactory.<ResultResponse<List<String>>>get("http://127.0.0.1:1/nothing").execute(offline);
        await(offline);
        assertEquals(-1, offline.result.code());
        assertEquals(1003, MyResponseException.handleException(offline.result.getException()).code);
    }

    @Test
    public void cancelledRequestDoesNotCallBack() throws Exception {
        RecordingCallback<ResultResponse<Void>> callback = new RecordingCallback<>(VOID);
        RequestFactory.<ResultResponse<Void>>get(base + "slow").tag("slowTag").execute(callback);
        // The wait lets the request reach the server. The 2.5 s of polling after cancelTag
        // outlasts the 1.5 s delay, so any late callback would show up.
        Thread.sleep(200);
        RequestFactory.getInstance().cancelTag("slowTag");
        for (int i = 0; i < 250; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Collections.singletonList("start:true"), callback.events);
    }

    @Test
    public void downloadsFileAndExecutesSynchronously() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        final AtomicReference<File> file = new AtomicReference<>();
        final boolean[] finished = {false};
        // The file name may include a subfolder, and it ends up as sub/x.pdf under the cache
        // directory.
        RequestFactory.<File>get(base + "file").execute(new FileCallback(dir.getPath(), "sub/x.pdf") {
            @Override
            public void onSuccess(HttpResponse<File> response) {
                file.set(response.body());
            }

            @Override
            public void onError(HttpResponse<File> response) {
                fail(String.valueOf(response.getException()));
            }

            @Override
            public void onFinish() {
                finished[0] = true;
            }
        });
        // Polls the same way as await(), since FileCallback is not a RecordingCallback.
        for (int i = 0; i < 300 && !finished[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("%PDF-1.4 hello", new String(readAll(new FileInputStream(file.get())), StandardCharsets.UTF_8));

        // execute() with no callback blocks and returns the raw OkHttp Response, whose body the
        // test reads itself.
        okhttp3.Response response = RequestFactory.get(base + "list").tag(this).execute();
        assertTrue(response.body().string().contains("\"a\""));
    }
}
