/*
 * Callback that writes a successful response body to a file and hands that file on.
 * convertResponse runs on the request thread: it rejects codes outside 200 to 299 with a
 * MyResponseException, creates missing parent directories, then streams the body to disk. The two
 * result hooks only forward to the abstract onSuccess and onError.
 */
package com.elrevex.enterprisehouse100.http.okgo.callback;

import com.elrevex.enterprisehouse100.http.okgo.exception.MyResponseException;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;

/**
 * 把响应体下载到 destFileDir/destFileName
 */
public abstract class FileCallback extends AbstractCallback<File> {
    private final String destFileDir;
    private final String destFileName;

    public FileCallback(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public File convertResponse(Response response) throws Throwable {
        if (!response.isSuccessful()) {
            // A 404 becomes code 404 with the text from getErrorMessage, and as a thrown
            // conversion error it ends in onError.
            throw new MyResponseException(response.code(), MyResponseException.getErrorMessage(response.code()));
        }
        File file = new File(destFileDir, destFileName);
        File dir = file.getParentFile();
        // A failed mkdirs with the directory still absent becomes an IOException, so the error
        // path runs before any file is opened.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // try-with-resources closes both streams, releasing the response body, even when a read or
        // write throws; an existing file is overwritten.
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
            // Copies in 8 KB chunks, so memory use stays fixed whatever the file size.
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        }
        return file;
    }

    @Override
    public void onResponseSuccess(HttpResponse<File> response) {
        onSuccess(response);
    }

    @Override
    public void onResponseError(HttpResponse<File> response) {
        onError(response);
    }

    public abstract void onSuccess(HttpResponse<File> response);

    public abstract void onError(HttpResponse<File> response);
}
