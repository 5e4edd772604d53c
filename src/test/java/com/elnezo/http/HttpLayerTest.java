/*
 * Exercises HttpTransactionBuilder and HttpQuery against the local test server that Wait.server()
 * prepares. Each request is built, executed, and then awaited with Wait.until until its callback
 * sets a nonzero code. The send helpers post the encoded data with a cookie header and store three
 * things in the shared fields: the callback's response code, the parsed ActionResult and the
 * thread the callback ran on. The tests then check a parsed success, the codes for a server error,
 * an unanswered port and a missing network, a GET whose parameters need encoding, and the time-out
 * of a server that accepts but never replies.
 */
package com.elnezo.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.elnezo.util.NetActionController;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import server.AccountApi;
import server.HttpApi;
import support.Wait;

/** The HTTP layer: a form POST with the cookie to the stand-in, parsed on the main thread; a GET's parameters; its error codes and time-out. */
@RunWith(RobolectricTestRunner.class)
public class HttpLayerTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Zero means no callback has arrived yet, and every wait in this class loops on that, so the
     * tests rely on each outcome being reported as a nonzero code.
     */
    private int code;
    private NetActionController.ActionResult result;
    private Thread thread;

    @Before
    public void setUp() {
        // Every test sends real requests, so the server is prepared before each one.
        Wait.server();
    }

    private void send(String data) {
        // Default target is the log-saving endpoint, whose posted actions the server records in
        // HttpApi.actions(), where the first test reads them back.
        send("http://api.example/index.php?c=sdkApi&d=saveLog", data);
    }

    private void send(String url, String data) {
        // Reset before each request so the wait below ends on this request's callback, not on the
        // code left by an earlier send in the same test, since the error test sends three times.
        code = 0;
        // The header value carries the cookie I=cookie42, and the server logs its value under the
        // key "I", which the first test checks.
        new HttpTransactionBuilder(app).setURL(url)
                .putParam("data", data).putParam("platform", PhoneData.PLATFORM)
                .setHeader("I=cookie42;HttpOnly")
                .setParseTo(NetActionController.ActionResult.class)
                .setCallback(new HttpCallback() {
                    @Override
                    public void callback(int responseCode, ResponseCluster parsed) {
                        code = responseCode;
                        result = (NetActionController.ActionResult) parsed;
                        // Recorded so the test can assert that the parsed result is delivered on
                        // the main looper's thread.
                        thread = Thread.currentThread();
                    }
                }).build().execute();
        Wait.until(() -> code != 0);
    }

    @Test
    public void postWithCookieIsParsedOnTheMainThread() {
        // The payload is encoded with DataUtils.strCode, the form the server decodes; the action
        // "9" inside is what ends up in the log entry.
        send(DataUtils.strCode("{\"request\":{\"action\":\"9\",\"uid\":\"u9\"},\"sdkInfo\":{\"gameId\":\"g9\"}}"));
        assertEquals(HttpConstants.SUCCESS, code);
        assertEquals(0, result.code);
        assertSame(Looper.getMainLooper().getThread(), thread);
        // The newest log entry is the one this request produced.
        JsonObject logged = HttpApi.actions().get(HttpApi.actions().size() - 1);
        assertEquals("9", logged.get("action").getAsString());
        assertEquals("cookie42", logged.get("I").getAsString());
    }

    @Test
    public void serverErrorUnreachableServerAndMissingNetworkReachTheCallbackAsCodes() {
        // Raw text not produced by strCode makes the server answer 500, yet a parsed ActionResult
        // still reaches the callback, with code -1.
        send("not base64 json");
        assertEquals(500, code);
        assertEquals(-1, result.code);

        // Nothing listens on port 81 of that host, and the layer reports this as TIMEOUT_ERROR
        // rather than as a network error.
        send("http://api.example:81/index.php?c=sdkApi&d=saveLog", DataUtils.strCode("{}"));
        assertEquals(HttpConstants.TIMEOUT_ERROR, code);

        // With no active network the layer reports NETWORK_ERROR to the callback; Robolectric
        // restores the shadow state for the next test.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send(DataUtils.strCode("{}"));
        assertEquals(HttpConstants.NETWORK_ERROR, code);
    }

    @Test
    public void getParametersReachTheServerAsGiven() {
        // Registering the name first makes the name check answer 409; the space, ampersand and
        // Chinese characters only match if the GET parameters arrive exactly as given.
        AccountApi.register("张 三&李四", "secret1");
        new HttpTransactionBuilder(app).setURL("https://passport.sdk.example/clientapi/check/CheckRepetitionName")
                .putParam("value", "张 三&李四").putParam("mid", PhoneData.MID).setMethod(HttpTransactionBuilder.Method.GET)
                .setParseTo(NetActionController.ActionResult.class)
                .setCallback((responseCode, parsed) -> { code = responseCode; result = (NetActionController.ActionResult) parsed; })
                .build().execute();
        Wait.until(() -> code != 0);
        assertEquals(HttpConstants.SUCCESS, code);
        assertEquals(409, result.code);
    }

    @Test
    public void aServerThatNeverAnswersEndsAtTheTimeOut() throws Exception {
        // Port 0 binds any free port; the socket never accepts, so a connection can be opened but
        // no byte ever comes back, and the 500 ms time-out is what ends each request.
        try (ServerSocket stalled = new ServerSocket(0)) {
            String url = "http://127.0.0.1:" + stalled.getLocalPort() + "/";
            new HttpTransactionBuilder(app).setURL(url).putParam("data", "{}").setTimeOut(500)
                    .setParseTo(NetActionController.ActionResult.class)
                    .setCallback((responseCode, parsed) -> code = responseCode).build().execute();
            Wait.until(() -> code != 0);
            assertEquals(HttpConstants.TIMEOUT_ERROR, code);

            // A one-slot array lets the lambda hand back the result; HttpQuery runs synchronously,
            // so it runs off the test thread, and for the same silent server it reports
            // NETWORK_EXCEPTION rather than TIMEOUT_ERROR.
            HttpQuery.ResponseResult[] query = new HttpQuery.ResponseResult[1];
            ThreadUtils.execute(() -> query[0] = HttpQuery.prepare().url(url).timeOut(500).data("{}").execute(app));
            Wait.until(() -> query[0] != null);
            assertEquals(HttpConstants.NETWORK_EXCEPTION, query[0].responseCode);
        }
    }
}
