package server;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in routes: the H5 SDK's pages. The user centre (game.sdkvendor.example/center.html) links
 * to the pay page with the SDK's URL flags and calls the SDK through the DWebView stand-in's
 * "_dsbridge"; the pay page (h5.sdkvendor.example/sdk_pay.html) numbers an order per visit, shows
 * the Referer it was sent and links to the WeChat and Alipay apps; its result check answers unpaid.
 */
final class H5Pages {

    private static final AtomicInteger ORDERS = new AtomicInteger();

    private static final String HEAD = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><script>"
            + "function sdk(m, a) { return window._dsbridge ? _dsbridge.call(m, JSON.stringify(a || {})) : ''; }"
            + "</script></head><body>";

    private H5Pages() {
    }

    static void register() {
        StubServer.route("game.sdkvendor.example/center.html", x -> x.html(HEAD
                + "<h3>用户中心</h3><p id=\"user\"></p>"
                + "<script>var t = sdk('sdkGetTokeninfo'); if (t) document.getElementById('user').textContent = JSON.parse(t).login_account;</script>"
                + "<p><a href=\"https://h5.sdkvendor.example/sdk_pay.html?money=6&sq_new=1&pagestyle=1\">充值</a></p>"
                + "<p><a href=\"https://h5.sdkvendor.example/sdk_pay.html?money=6&sq_out=1&backclose=1\">在浏览器中充值</a></p>"
                + "<p><a href=\"https://game.sdkvendor.example/center.html?pagestyle=0\">横屏</a></p>"
                + "<p><button onclick=\"sdk('sdkChangeAccount')\">切换帐号</button> <button onclick=\"sdk('sdkCloseBox')\">关闭</button></p>"
                + "</body></html>"));
        StubServer.route("h5.sdkvendor.example/sdk_pay.html", x -> {
            String money = x.query("money") == null ? "0" : x.query("money");
            if ("check".equals(x.query("step"))) {
                x.html(HEAD + "<p>订单 " + x.query("order") + "：未支付</p></body></html>");
                return;
            }
            int order = ORDERS.incrementAndGet();
            String referer = x.header("Referer") == null ? "无" : x.header("Referer");
            x.html(HEAD + "<h3>订单 " + order + "：" + money + " 元</h3><p>Referer：" + referer + "</p>"
                    + "<p><a href=\"weixin://wap/pay?order=" + order + "\">微信支付</a></p>"
                    + "<p><a href=\"alipays://platformapi/startapp?order=" + order + "\">支付宝支付</a></p>"
                    + "<p><a href=\"https://h5.sdkvendor.example/sdk_pay.html?step=check&order=" + order + "\">查询支付结果</a></p>"
                    + "</body></html>");
        });
    }
}
