package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the xUtils 2 download API (com.lidroid.xutils.HttpUtils): downloads a URL
 * into a file on a background thread, resuming a partial file with a Range request when
 * autoResume is set, and reports start, progress and the result on the main thread. autoRename
 * (naming the file after the server's file name) is not supported: the code passes false.
 */
public class HttpUtils {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public HttpHandler<File> download(final String url, final String target, final boolean autoResume,
            boolean autoRename, final RequestCallBack<File> callBack) {
        final HttpHandler<File> handler = new HttpHandler<File>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                post(handler, new Runnable() {
                    public void run() {
                        callBack.onStart();
                    }
                });
                final File file = new File(target);
                try {
                    file.getParentFile().mkdirs();
                    long done = autoResume && file.exists() ? file.length() : 0;
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    if (done > 0) {
                        conn.setRequestProperty("Range", "bytes=" + done + "-");
                    }
                    int code = conn.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                        // Here the status code only goes into the message text; in xUtils 2, an
                        // HTTP failure also carries the code as the exception's code.
                        throw new HttpException(code + " " + conn.getResponseMessage());
                    }
                    if (code == HttpURLConnection.HTTP_OK) {
                        done = 0;
                    }
                    final long total = done + conn.getContentLength();
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(file, done > 0);
                    try {
                        byte[] buffer = new byte[8192];
                        int len;
                        while (!handler.isCancelled() && (len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            done += len;
                            final long current = done;
                            // This stub posts onLoading after every read of up to 8 KB, whereas
                            // xUtils 2 limits progress calls to the callback's rate, one second by
                            // default.
                            post(handler, new Runnable() {
                                public void run() {
                                    callBack.onLoading(total, current, false);
                                }
                            });
                        }
                    } finally {
                        out.close();
                        in.close();
                        conn.disconnect();
                    }
                    post(handler, new Runnable() {
                        public void run() {
                            callBack.onSuccess(new ResponseInfo<File>(file));
                        }
                    });
                } catch (final Exception e) {
                    post(handler, new Runnable() {
                        public void run() {
                            callBack.onFailure(e instanceof HttpException ? (HttpException) e : new HttpException(e), e.getMessage());
                        }
                    });
                }
            }
        }).start();
        return handler;
    }

    /** Runs a callback on the main thread unless the download was cancelled. */
    private void post(final HttpHandler<File> handler, final Runnable callback) {
        mainHandler.post(new Runnable() {
            public void run() {
                if (!handler.isCancelled()) {
                    callback.run();
                }
            }
        });
    }
}
