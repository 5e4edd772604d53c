/*
 * Builds and runs HTTP requests whose parsed results reach an HttpCallback on the main thread. The
 * builder fills one HttpTransactionImpl through chained setters, and build returns that same
 * object, so later setter calls still change it unless reset is called first. execute hands the
 * transaction, as a Runnable, to ThreadUtils.execute; run makes up to three attempts, passes the
 * body to the ResponseCluster made by setParseTo, and posts the code to a main-looper Handler that
 * calls the callback with that object. Paging bumps intentPageBuffer, which each run copies into
 * currentPage.
 */
package com.elnezo.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class HttpTransactionBuilder {

    /**
     * Separate from HttpQuery.Method; transactions default to POST.
     */
    public enum Method {
        GET, POST
    }

    private Context mContext;
    private HttpTransactionImpl transaction;

    public HttpTransactionBuilder(Context mContext) {
        this.mContext = mContext;
        // The Context is copied in because run needs it for the connectivity check.
        transaction = new HttpTransactionImpl();
        transaction.mContext = mContext;
    }

    public HttpTransactionBuilder setMethod(Method method) {
        transaction.method = method;
        return this;
    }

    /**
     * Copied into a new BasicCookieStore on each run, so the list is read when run executes, not
     * here.
     */
    public HttpTransactionBuilder setCookie(List<Cookie> cookies) {
        transaction.cookies = cookies;
        return this;
    }

    public HttpTransactionBuilder setURL(String url) {
        transaction.url = url;
        return this;
    }

    public HttpTransactionBuilder setKeyWord(String key) {
        transaction.keyWord = key;
        return this;
    }

    public HttpTransactionBuilder setTimeOut(int millis) {
        transaction.timeOut = millis;
        return this;
    }

    /**
     * Pairs accumulate in insertion order; duplicate keys are all sent, and only reset removes
     * them.
     */
    public HttpTransactionBuilder putParam(String key, String val) {
        transaction.params.add(new BasicNameValuePair(key, val));
        return this;
    }

    public HttpTransactionBuilder setCallback(HttpCallback callback) {
        transaction.callback = callback;
        return this;
    }

    /**
     * Needs a public no-argument constructor; if newInstance fails the error is only printed and
     * parseObject keeps its earlier value, which is null on a new transaction, and run then skips
     * the callback.
     */
    public HttpTransactionBuilder setParseTo(Class<? extends ResponseCluster> parseClass) {
        try {
            transaction.parseObject = parseClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * The string is sent verbatim as a cookie header, alongside any cookies given to setCookie.
     */
    public HttpTransactionBuilder setHeader(String header) {
        transaction.header = header;
        return this;
    }

    /**
     * Lets one builder start another request; objects already returned by build are not affected.
     */
    public HttpTransactionBuilder reset() {
        transaction = new HttpTransactionImpl();
        transaction.mContext = mContext;
        return this;
    }

    /**
     * A non-null key is what enables executeNextPage; the page takes effect only when run copies
     * it.
     */
    public HttpTransactionBuilder setInitialPage(String key, int page) {
        transaction.intentPageBuffer = page;
        transaction.pageKey = key;
        return this;
    }

    /**
     * Returns the live transaction, not a copy.
     */
    public HttpTransaction build() {
        return transaction;
    }

/**
 * Inner class, so it uses the builder's Method enum and each instance is tied to its builder.
 */
class HttpTransactionImpl implements HttpTransaction, Runnable {

    private Method method = Method.POST;

    private String url = "";

    private String userAgent = "";

    private int timeOut = 5000;

    private int currentPage = 0;

	/**
	 * Page asked for by the next run: 0 by default, 1 after moveToFirstPage, one higher after each
	 * moveToNextPage.
	 */
	private int intentPageBuffer = 0;

    private ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

    private HttpCallback callback;

    /**
     * The same object is passed to fill on every run and to every callback.
     */
    private ResponseCluster parseObject;//解析数据

    private List<Cookie> cookies;

    private Context mContext;

	private String header;

    private String pageKey;

    private String keyWord;//请求关键字

    @Override
    public void execute() {
        // Delegates to ThreadUtils.execute; the outcome is only reported through the callback.
        ThreadUtils.execute(this);
    }

    public void executeNextPage() {
        // parseObject must be non-null, since hasMore is called before the page-key check.
        if (parseObject.hasMore() && isMultiPages()) {
            moveToNextPage();
            ThreadUtils.execute(this);
        }
    }

    @Override
    public void run() {
        // Stays -100 when a non-IO exception escapes before a status is read; the callback then
        // receives it unless fill throws.
        int responseCode = -100;
        // fill gets this empty string, not null, unless a successful reply has no entity.
        String responseEntity = "";
		// Taken before the request so getCurrentPage reports the page this run used.
		currentPage = intentPageBuffer;
        if (!NetUtils.isNetworkAvailable(mContext)) {
            // Offline is reported as NETWORK_ERROR here, whereas HttpQuery uses
            // NETWORK_UNAVAILABLE.
            responseCode = HttpConstants.NETWORK_ERROR;
        } else {
            try {
                BasicHttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
                HttpConnectionParams.setSoTimeout(httpParameters, timeOut);
                DefaultHttpClient mClient = new DefaultHttpClient(httpParameters);
                // The store is local to this run, so cookies the server sets are not kept for
                // later runs.
                if (cookies != null) {
                    CookieStore cookieStore = new BasicCookieStore();
                    for (Cookie cookie : cookies) {
                        cookieStore.addCookie(cookie);
                    }
                    mClient.setCookieStore(cookieStore);
                }
                HttpUriRequest request = getRequest();
                if (header != null) {
                    request.addHeader("cookie", header);
                }
                int i = 0;
                HttpResponse execute = null;
                // 无响应时最多重试三次
                while (i < 3) {
                    try {
                        execute = mClient.execute(request);
                        break;
                    } catch (Exception e) {
                        if (e instanceof NoHttpResponseException && i != 2) {
                            e.printStackTrace();
                        } else {
                            throw e;
                        }
                    }
                    i++;
                }
                // Other statuses keep the raw HTTP status as the code and leave the body unread.
                responseCode = execute.getStatusLine().getStatusCode();
                if (responseCode == HttpConstants.SUCCESS) {
                    HttpEntity entity = execute.getEntity();
                    responseEntity = (entity == null ? null : (EntityUtils.toString(entity)));
                    // A successful reply with no entity is downgraded to BUSINESS_ERROR.
                    if (responseEntity == null)
                        responseCode = HttpConstants.BUSINESS_ERROR;
                }
                mClient.getConnectionManager().shutdown();
            } catch (IOException e) {
                // Any IOException, including timeouts and a third NoHttpResponseException, is
                // reported as TIMEOUT_ERROR.
                responseCode = HttpConstants.TIMEOUT_ERROR;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Without both a callback and a parse object, the outcome of this run is not delivered.
        if (callback != null && parseObject!= null) {
            parseObject.setUrl(url);
            if (keyWord != null)
                parseObject.setKeyWord(keyWord);
            try {
                // fill runs on every path, including network errors, and a throwing fill forces
                // BUSINESS_ERROR.
                parseObject.fill(responseEntity);
            } catch (Exception e) {
                e.printStackTrace();
                responseCode = HttpConstants.BUSINESS_ERROR;
            }
            // Set after fill, so the object ends with this transport or BUSINESS_ERROR code
            // whatever fill assigned.
            parseObject.setResponseCode(responseCode);
            Message msg = mHandler.obtainMessage();
            // Only the code travels in the message; the handler takes the parse object from the
            // field.
            msg.what = responseCode;
            mHandler.sendMessage(msg);
        }
    }

    private boolean isMultiPages() {
        return pageKey != null;
    }

    private void verifyUrl() {

    }

    private void verifyParams() {

    }

    /**
     * GET appends the params to the URL; POST sends them as a UTF-8 form body.
     */
    private HttpUriRequest getRequest() throws IOException {
        String finalUrl;
        HttpUriRequest request = null;
        if (Method.GET == method) {
            finalUrl = getGetRequestUrl(url, params);
            request = new HttpGet(finalUrl);
        } else if (Method.POST == method) {
            HttpEntity entity = getPostRequestEntity(params);
            request = new HttpPost(url);
            ((HttpPost) request).setEntity(entity);
        }
        return request;
    }

    /**
     * Encodes names and values in UTF-8 and skips pairs with null values; for example (q, "a b")
     * and (p, "2") give url?q=a+b&p=2.
     */
    private String getGetRequestUrl(String url, ArrayList<BasicNameValuePair> params) throws UnsupportedEncodingException {
        // With no params the URL comes back unchanged, without a trailing question mark.
        if (params == null || params.size() <= 0) {
            return url;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(url).append("?");
        for (int i = 0; i < params.size(); i++) {
            BasicNameValuePair nvp = params.get(i);
            if (nvp.getValue() != null) {
                builder.append(URLEncoder.encode(nvp.getName(), "UTF-8")).append("=").append(URLEncoder.encode(nvp.getValue(), "UTF-8"));
                if (i != params.size() - 1)
                    builder.append("&");
            }
        }
        return builder.toString();
    }

    private HttpEntity getPostRequestEntity(ArrayList<BasicNameValuePair> params) throws UnsupportedEncodingException {
        // No params gives a null entity, so the POST has no body.
        if (params == null || params.size() == 0) {
            return null;
        }
        return new UrlEncodedFormEntity(params, "UTF-8");
    }

    /**
     * Bound to the main looper, so the callback runs on the main thread whichever thread ran run.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(android.os.Message msg) {
            if (callback != null) {
                callback.callback(msg.what, parseObject);
            }
        }

        ;
    };

    @Override
    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    public boolean isFastConnection() {
        // Always true; connection speed is not measured.
        return true;
    }

    @Override
    public void moveToNextPage() {
		// Takes effect on the next run; getCurrentPage keeps the old value until then.
		intentPageBuffer ++;
    }

    @Override
    public String getKeyWord() {
        return keyWord;
    }

	@Override
	public void moveToFirstPage() {
		// Sets 1, not the 0 a new transaction starts with.
		intentPageBuffer = 1;
	}
}
}
