package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in routes: the pay server (pay.example) and the WeChat API host (api.weixin.qq.com).
 * The pay pages (d=indexH/indexS: the game's order, d=buyCoin: coins) are small HTML pages whose
 * script reads the order from window.pay, asks d=order for a numbered order and hands the
 * channel's payload to window.pay. Coins: 1 yuan buys 10; a game order may use the user's coins
 * first, the channel pays the rest. An order is paid when its payment provider notifies
 * /pay/notify (the paid payment stand-ins do, as real providers do), or at once when coins pay it
 * all; then the user's coins change. The WeChat host gives access tokens to the merchant's WeChat
 * app and prepay ids to its orders.
 */
final class PayApi {

    /** A numbered order: a game order (idThird) or coins to buy. */
    private static final class Order {
        String number;
        AccountApi.User user;
        int feeFen;
        int coinsUsed;
        int coinsBought;
        boolean paid;
    }

    static final int COINS_PER_YUAN = 10;
    static final String NOTIFY_URL = "https://pay.example/pay/notify";
    static final String WX_APPID = "wx5d4c3b2a1f0e9d8c";
    static final String WX_SECRET = "a1b2c3d4e5f60718293a4b5c6d7e8f90";
    static final String WX_APPKEY = "Zq8Lw3Rt6Yp1Nm4Kc7Vb0Xs5Dh2Gj9Fa";
    static final String WX_PARTNER = "1900000109";
    static final String WX_PARTNER_KEY = "8934e7d15453e97507ef794cf7b0519d";
    static final int[] COIN_FEES = { 6, 30, 98, 198 };

    private static final AtomicInteger NEXT = new AtomicInteger(1000);
    /** Orders by what their provider names them with: the order number, or a UnionPay tn. */
    private static final Map<String, Order> ORDERS = new ConcurrentHashMap<>();
    private static final Set<String> WX_TOKENS = ConcurrentHashMap.newKeySet();

    private PayApi() {
    }

    static void register() {
        StubServer.route("pay.example/index.php?c=pay&d=indexH", x -> payPage(x, "h"));
        StubServer.route("pay.example/index.php?c=pay&d=indexS", x -> payPage(x, "s"));
        StubServer.route("pay.example/index.php?c=pay&d=buyCoin", PayApi::buyCoinPage);
        StubServer.route("pay.example/index.php?c=pay&d=order", PayApi::order);
        StubServer.route("pay.example/pay/notify", PayApi::notifyPaid);
        StubServer.route("api.weixin.qq.com/cgi-bin/token", PayApi::wxToken);
        StubServer.route("api.weixin.qq.com/pay/genprepay", PayApi::wxPrepay);
    }

    /** The game's order: amount, order id and coins from window.pay.getListInfo(), a button per channel. */
    private static void payPage(Exchange x, String screen) throws Exception {
        AccountApi.User user = AccountApi.byCookie(x.cookie("I"));
        if (user == null) {
            x.html(page(screen, "<p>登录已失效，请重新登录</p>", ""));
            return;
        }
        x.html(page(screen, "<p>" + Exchange.escape(user.name) + "，订单 <b id=\"order\"></b>，金额 <b id=\"fee\"></b> 元</p>"
                + "<p><label><input type=\"checkbox\" id=\"useCoin\"" + (user.coins > 0 ? " checked" : "") + ">用金币抵扣（余额 "
                + user.coins + "，" + COINS_PER_YUAN + " 金币抵 1 元）</label></p>"
                + "<p>" + button("'alipaysdk'", "支付宝") + button("'wxipaynow'", "微信支付") + button("'unionpaysdk'", "银联")
                + button("'coin'", "金币支付") + "</p><p id=\"realname\" hidden><a href=\"#\" onclick=\"pay.gotoAuthentication()\">未实名认证，去认证</a></p>",
                "var info = JSON.parse(pay.getListInfo());\n"
                + "document.getElementById('order').textContent = info.idThird;\n"
                + "document.getElementById('fee').textContent = info.fee;\n"
                + "document.getElementById('realname').hidden = pay.getRealNameStatus() == '1';\n"
                + "function buy(channel) {\n"
                + "  start(channel, 'useCoin=' + (channel == 'coin' || document.getElementById('useCoin').checked ? 1 : 0));\n"
                + "}\n"));
    }

    /** Coins to buy for the user of window.pay.getInfoForbuyCoin(): a row per amount, a button per channel. */
    private static void buyCoinPage(Exchange x) throws Exception {
        AccountApi.User user = AccountApi.byCookie(x.cookie("I"));
        StringBuilder rows = new StringBuilder(user == null ? "" : "<p>" + Exchange.escape(user.name) + "，金币余额 " + user.coins + "</p>");
        for (int fee : COIN_FEES) {
            rows.append("<p>").append(fee * COINS_PER_YUAN).append(" 金币 ￥").append(fee).append(' ')
                    .append(button("'alipaysdk', " + fee, "支付宝")).append(button("'wxipaynow', " + fee, "微信"))
                    .append(button("'unionpaysdk', " + fee, "银联")).append("</p>");
        }
        x.html(page("h".equals(x.query("screenType")) ? "h" : "s", rows.toString(),
                "var info = JSON.parse(pay.getInfoForbuyCoin());\n"
                + "function buy(channel, fee) {\n"
                + "  start(channel, 'fee=' + fee);\n"
                + "}\n"));
    }

    private static String button(String arguments, String label) {
        return "<button id=\"" + arguments.replaceAll("\\W", "") + "\" onclick=\"buy(" + arguments + ")\">" + label + "</button> ";
    }

    /** A pay page: the body, then the shared script (start a channel, popFail) and the page's own. */
    private static String page(String screen, String body, String script) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>充值</title><style>body{font:15px sans-serif;margin:12px} .s button{display:block;width:100%;margin:6px 0}"
                + " button.last{border:2px solid #ff8f00} #msg{color:#d32f2f}</style></head>"
                + "<body class=\"" + screen + "\">" + body + "<p id=\"msg\"></p><button onclick=\"pay.closePage()\">关闭</button>\n"
                + "<p>SDK " + "<span id=\"sdk\"></span></p><script>\n"
                + "document.getElementById('sdk').textContent = pay.getSdkVersionCode() + ' (' + pay.getSdkVersionCodeNew() + ')';\n"
                + "function start(channel, form) {\n"
                + "  var request = new XMLHttpRequest();\n"
                + "  request.open('POST', '/index.php?c=pay&d=order', false);\n"
                + "  request.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');\n"
                + "  request.send('channel=' + channel + '&' + form + '&info=' + encodeURIComponent(JSON.stringify(info)));\n"
                + "  var answer = JSON.parse(request.responseText);\n"
                + "  if (answer.code != 0) { pay.toast(answer.msg); return; }\n"
                + "  pay.holdBack();\n"
                + "  if (channel == 'alipaysdk') pay.payUseAlipay(answer.payInfo);\n"
                + "  else if (channel == 'wxipaynow') pay.payUseIpaynow(answer.payInfo);\n"
                + "  else if (channel == 'unionpaysdk') pay.payUseUnionPaySdk(answer.payInfo);\n"
                + "  else { pay.setLastPayType('coin'); pay.reflushUserCoin(); pay.wapPayResult(1, answer.orderId); }\n"
                + "}\n"
                + "function popFail() { pay.releaseBack(); document.getElementById('msg').textContent = '支付未完成，请重试或换一种支付方式'; }\n"
                + script
                + "var lastType = pay.getLastPayType();\n"
                + "var last = lastType ? document.querySelectorAll('[id^=\"' + lastType + '\"]') : [];\n"
                + "for (var i = 0; i < last.length; i++) last[i].className = 'last';\n"
                + "</script></body></html>";
    }

    /**
     * Numbers an order for the user of the page's info (userId and passId): a game order (info has
     * idThird; fee and feeCheck must agree; useCoin=1 spends coins first) or coins to buy (fee).
     * Answers the order id and the channel's payload: encoded for the bridge (alipaysdk, wxipaynow,
     * unionpaysdk), WXpayInfo's fields (wxpay), ZaltedexInfo's JSON (smc); "coin" pays at once.
     */
    private static void order(Exchange x) throws Exception {
        JsonObject info = JsonParser.parseString(x.param("info")).getAsJsonObject();
        AccountApi.User user = AccountApi.byUid(text(info, "userId"));
        String channel = String.valueOf(x.param("channel"));
        Order order = new Order();
        order.user = user;
        if (user == null || !user.passid.equals(text(info, "passId"))) {
            x.answer(401, "请先登录");
            return;
        }
        if (info.has("idThird")) {
            order.feeFen = (int) Math.round(Double.parseDouble(text(info, "fee")) * 100);
            String check = new String(Base64.getDecoder().decode(text(info, "feeCheck")), StandardCharsets.UTF_8);
            if (Math.round(Double.parseDouble(check)) != order.feeFen) {
                x.answer(400, "订单金额校验失败");
                return;
            }
            order.coinsUsed = "1".equals(x.param("useCoin")) ? Math.min(user.coins, order.feeFen * COINS_PER_YUAN / 100) : 0;
        } else {
            order.feeFen = Integer.parseInt(String.valueOf(x.param("fee"))) * 100;
            order.coinsBought = order.feeFen * COINS_PER_YUAN / 100;
        }
        int restFen = order.feeFen - order.coinsUsed * 100 / COINS_PER_YUAN;
        if ("coin".equals(channel) != (restFen == 0) || order.feeFen <= 0) {
            x.answer(400, restFen == 0 ? "金币足够，请用金币支付" : "金币不足，请选择其他支付方式");
            return;
        }
        order.number = String.valueOf(NEXT.incrementAndGet());
        ORDERS.put(order.number, order);
        String subject = order.coinsBought > 0 ? order.coinsBought + "金币" : "游戏充值";
        String yuan = String.format("%d.%02d", restFen / 100, restFen % 100);
        JsonObject payInfo = new JsonObject();
        String encoded = null;
        if ("coin".equals(channel)) {
            paid(order);
        } else if ("alipaysdk".equals(channel)) {
            encoded = "partner=\"2088101568358171\"&out_trade_no=\"" + order.number + "\"&subject=\"" + subject + "\"&total_fee=\"" + yuan
                    + "\"&notify_url=\"" + NOTIFY_URL + "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"";
        } else if ("wxipaynow".equals(channel)) {
            encoded = "mhtOrderNo=" + order.number + "&mhtOrderName=" + subject + "&mhtOrderAmt=" + restFen + "&notifyUrl=" + NOTIFY_URL + "&payChannelType=13";
        } else if ("unionpaysdk".equals(channel)) {
            String tn = String.format("%021d", Long.parseLong(order.number) * 7919);
            ORDERS.put(tn, order);
            encoded = "{\"tn\":\"" + tn + "\",\"usetestmode\":" + "1".equals(text(info, "debug")) + "}";
        } else if ("wxpay".equals(channel)) {
            String nonce = AccountApi.md5(order.number + System.nanoTime());
            int timestamp = (int) (System.currentTimeMillis() / 1000);
            String pack = "out_trade_no=" + order.number + "&total_fee=" + restFen + "&notify_url=" + NOTIFY_URL;
            payInfo.addProperty("appid", WX_APPID);
            payInfo.addProperty("app_secret", WX_SECRET);
            payInfo.addProperty("app_key", WX_APPKEY);
            payInfo.addProperty("partner_key", WX_PARTNER_KEY);
            payInfo.addProperty("partnerId", WX_PARTNER);
            payInfo.addProperty("traceid", user.uid);
            payInfo.addProperty("noncestr", nonce);
            payInfo.addProperty("timestamp", timestamp);
            payInfo.addProperty("package_str", pack);
            payInfo.addProperty("app_signature", sha1("appid=" + WX_APPID + "&appkey=" + WX_APPKEY + "&noncestr=" + nonce + "&package=" + pack
                    + "&timestamp=" + timestamp + "&traceid=" + user.uid));
        } else if ("smc".equals(channel)) {
            payInfo.addProperty("merchantOrderNo", order.number);
            payInfo.addProperty("amount", yuan);
            payInfo.addProperty("productName", subject);
            payInfo.addProperty("notifyUrl", NOTIFY_URL);
        } else {
            ORDERS.remove(order.number);
            x.answer(400, "不支持的支付方式");
            return;
        }
        JsonObject json = Exchange.result(0, "ok");
        json.addProperty("orderId", order.number);
        if (encoded != null) {
            json.addProperty("payInfo", Exchange.encode(encoded));
        } else if (payInfo.size() > 0) {
            json.add("payInfo", payInfo);
        }
        x.json(json);
    }

    /** A payment provider's notice: the order it names (out_trade_no, mhtOrderNo, tn or merchantOrderNo) is paid. */
    private static void notifyPaid(Exchange x) throws Exception {
        Order order = null;
        for (String field : new String[] { "out_trade_no", "mhtOrderNo", "tn", "merchantOrderNo" }) {
            if (order == null && x.param(field) != null) order = ORDERS.get(x.param(field));
        }
        if (order == null) {
            x.send(404, "text/plain", "fail".getBytes(StandardCharsets.UTF_8));
        } else {
            paid(order);
            x.send(200, "text/plain", "success".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Pays an order once: the coins it used are spent, the coins it bought added. */
    private static synchronized void paid(Order order) {
        if (!order.paid) {
            order.paid = true;
            order.user.coins += order.coinsBought - order.coinsUsed;
        }
    }

    /** WeChat's access token for the merchant's app (appid and secret must match). */
    private static void wxToken(Exchange x) throws Exception {
        JsonObject json = new JsonObject();
        if (!WX_APPID.equals(x.query("appid")) || !WX_SECRET.equals(x.query("secret"))) {
            json.addProperty("errcode", 40125);
            json.addProperty("errmsg", "invalid appsecret");
        } else {
            String token = AccountApi.md5(WX_SECRET + System.nanoTime());
            WX_TOKENS.add(token);
            json.addProperty("access_token", token);
            json.addProperty("expires_in", 7200);
        }
        x.json(json);
    }

    /** WeChat's prepay id for an order of the pay server (the package names it), with a valid token. */
    private static void wxPrepay(Exchange x) throws Exception {
        JsonObject body = JsonParser.parseString(new String(x.body(), StandardCharsets.UTF_8)).getAsJsonObject();
        String pack = text(body, "package");
        String number = pack == null ? null : pack.replaceAll("^.*out_trade_no=([^&]*).*$", "$1");
        JsonObject json = new JsonObject();
        if (!WX_TOKENS.contains(String.valueOf(x.query("access_token")))) {
            json.addProperty("errcode", 40001);
            json.addProperty("errmsg", "invalid credential");
        } else if (number == null || !ORDERS.containsKey(number) || !WX_APPID.equals(text(body, "appid"))) {
            json.addProperty("errcode", 49001);
            json.addProperty("errmsg", "invalid package");
        } else {
            json.addProperty("prepayid", "wx" + number + Long.toHexString(System.nanoTime()));
            json.addProperty("errcode", 0);
            json.addProperty("errmsg", "Success");
        }
        x.json(json);
    }

    private static String text(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    private static String sha1(String s) throws Exception {
        return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))));
    }
}
