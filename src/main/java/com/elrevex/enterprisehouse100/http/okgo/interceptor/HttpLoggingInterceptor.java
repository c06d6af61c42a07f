/*
 * OkHttp interceptor that, at the BODY print level, logs the request line, headers and any text
 * request body, then the response line with elapsed time, headers and the start of any text
 * response body. At NONE it passes the request straight through. Output goes to a Logger named by
 * the constructor tag, at a level setLogLevel can change.
 */
package com.elrevex.enterprisehouse100.http.okgo.interceptor;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

/**
 * 把请求和响应写到 java.util.logging 的日志里
 */
public class HttpLoggingInterceptor implements Interceptor {
    /** 文本响应体最多打印的字节数 */
    private static final long MAX_BODY_LOG = 64 * 1024;

    public enum Level {
        /** 不打印 */
        NONE,
        /** 打印请求行、响应行、头和文本类型的请求体、响应体 */
        BODY
    }

    private final Logger logger;
    /**
     * volatile so a level set on one thread is seen by requests running on OkHttp's worker
     * threads.
     */
    private volatile Level printLevel = Level.NONE;
    private java.util.logging.Level logLevel = java.util.logging.Level.INFO;

    public HttpLoggingInterceptor(String tag) {
        logger = Logger.getLogger(tag);
    }

    public void setPrintLevel(Level level) {
        printLevel = level;
    }

    public void setLogLevel(java.util.logging.Level level) {
        logLevel = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Read per request, so switching to NONE takes effect on the next call.
        if (printLevel == Level.NONE) {
            return chain.proceed(request);
        }
        log("--> " + request.method() + ' ' + request.url());
        logHeaders(request.headers());
        RequestBody requestBody = request.body();
        if (requestBody != null && isText(requestBody.contentType())) {
            Buffer buffer = new Buffer();
            // The body is copied into a fresh Buffer and read whole as UTF-8, with no size cap
            // unlike the response.
            requestBody.writeTo(buffer);
            log(buffer.readUtf8());
        }

        long start = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            log("<-- HTTP FAILED: " + e);
            throw e;
        }
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        log("<-- " + response.code() + ' ' + response.message() + ' ' + response.request().url() + " (" + tookMs + "ms)");
        logHeaders(response.headers());
        if (response.body() != null && isText(response.body().contentType())) {
            // peekBody copies up to 64 KB without consuming the real body, so the returned
            // response can still be read in full; longer bodies are logged truncated.
            log(response.peekBody(MAX_BODY_LOG).string());
        }
        return response;
    }

    private void logHeaders(Headers headers) {
        for (int i = 0; i < headers.size(); i++) {
            log(headers.name(i) + ": " + headers.value(i));
        }
    }

    /**
     * 只打印文本类的内容，文件等二进制内容不打印
     */
    private static boolean isText(MediaType mediaType) {
        if (mediaType == null) {
            return false;
        }
        // text/html, application/json and application/x-www-form-urlencoded pass; image/png and
        // multipart/form-data do not.
        String subtype = mediaType.subtype().toLowerCase();
        return "text".equals(mediaType.type()) || subtype.contains("json") || subtype.contains("xml")
                || subtype.contains("x-www-form-urlencoded");
    }

    private void log(String message) {
        logger.log(logLevel, message);
    }
}
