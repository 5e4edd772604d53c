package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in routes: the floating window's endpoints over the passport's user table (AccountApi).
 * Gift packs hand each user one code of their own (a claim needs a bound phone; a pack runs out
 * after its total); events are announced once (getPayNotice, until the client says it showed
 * one) and listed on the events page; the coupon page lists the coupons given to the user; the
 * password changes after the old one is given right; the customer-service page greets the user
 * of the session cookie I. Pages link and call the bridges the client hands them (active,
 * bindPhone).
 */
public final class FloatApi {

    /** A gift pack: each user who claims it gets a code of their own, until total codes are out. */
    private static final class Gift {
        final String id;
        final String name;
        final String content;
        final String tip;
        final String endDate;
        final int total;
        final Map<String, String> codes = new ConcurrentHashMap<>();

        Gift(String id, String name, String content, String tip, String endDate, int total) {
            this.id = id;
            this.name = name;
            this.content = content;
            this.tip = tip;
            this.endDate = endDate;
            this.total = total;
        }
    }

    /** An event of the events page; the newest one is announced. */
    private static final class Event {
        final String id;
        final String title;
        final String content;

        Event(String id, String title, String content) {
            this.id = id;
            this.title = title;
            this.content = content;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final List<Gift> GIFTS = new CopyOnWriteArrayList<>();
    private static final List<Event> EVENTS = new CopyOnWriteArrayList<>();
    private static final Map<String, List<String>> COUPONS = new ConcurrentHashMap<>();

    private FloatApi() {
    }

    static void register() {
        GIFTS.add(new Gift("1", "新手礼包", "金币x1000，体力x50", "：在游戏设置的兑换码处输入", "2030-12-31", 500));
        GIFTS.add(new Gift("2", "每日礼包", "钻石x20", "：在游戏设置的兑换码处输入", "2030-12-31", 200));
        EVENTS.add(new Event("1", "充值返利", "活动期间单笔充值满100元，返还10%的代金券"));
        StubServer.route("api.example/index.php?c=sdkApi&d=getGiftList", FloatApi::giftList);
        StubServer.route("api.example/index.php?c=sdkApi&d=getGiftCode", FloatApi::giftCode);
        StubServer.route("api.example/index.php?c=sdkApi&d=getPayNotice", FloatApi::payNotice);
        StubServer.route("api.example/index.php?c=sdkApi&d=getPayActivityPage", FloatApi::payActivityPage);
        StubServer.route("api.example/index.php?c=sdkApi&d=updatePassword", FloatApi::updatePassword);
        StubServer.route("login.example/clientapi/password", FloatApi::password);
        StubServer.route("assistant.example/index.php?c=apiGameSdk&d=getPayActivityList", FloatApi::eventList);
        StubServer.route("assistant.example/event", FloatApi::eventPage);
        StubServer.route("assistant.example/index.php?c=pay&d=kefuH", x -> customerService(x, "h"));
        StubServer.route("assistant.example/index.php?c=pay&d=kefuS", x -> customerService(x, "s"));
        StubServer.route("pay.example/index.php?c=apiGameSdk&d=getCouponList", FloatApi::couponList);
    }

    /** Gives the user a coupon, listed on their coupon page. */
    public static void giveCoupon(AccountApi.User user, String coupon) {
        COUPONS.computeIfAbsent(user.uid, uid -> new CopyOnWriteArrayList<>()).add(coupon);
    }

    /** The user of the payload's request.uid, or null. */
    private static AccountApi.User user(JsonObject data) {
        JsonObject request = data.getAsJsonObject("request");
        return request == null || !request.has("uid") ? null : AccountApi.byUid(request.get("uid").getAsString());
    }

    private static String field(JsonObject data, String name) {
        JsonObject request = data.getAsJsonObject("request");
        return request == null || !request.has(name) ? null : request.get(name).getAsString();
    }

    private static void giftList(Exchange x) throws Exception {
        AccountApi.User user = user(x.data());
        if (user == null) {
            x.answer(1, "请先登录");
            return;
        }
        JsonArray info = new JsonArray();
        for (Gift gift : GIFTS) {
            String code = gift.codes.get(user.uid);
            JsonObject row = new JsonObject();
            row.addProperty("id", gift.id);
            row.addProperty("name", gift.name);
            row.addProperty("content", gift.content);
            row.addProperty("tip", gift.tip);
            row.addProperty("endDate", gift.endDate);
            row.addProperty("total", gift.total);
            row.addProperty("sent", gift.codes.size());
            row.addProperty("status", 1);
            row.addProperty("btnStatus", code != null ? 4 : gift.codes.size() >= gift.total ? 2 : 1);
            row.addProperty("userGiftCode", code == null ? "" : code);
            info.add(row);
        }
        JsonObject json = Exchange.result(0, "ok");
        json.add("info", info);
        x.json(json);
    }

    /** 0 a new code, 4 the code the user already has, 5 none left, 9 a phone must be bound first. */
    private static void giftCode(Exchange x) throws Exception {
        JsonObject data = x.data();
        AccountApi.User user = user(data);
        Gift gift = null;
        for (Gift each : GIFTS) {
            if (each.id.equals(field(data, "giftId"))) gift = each;
        }
        if (user == null) {
            x.answer(1, "请先登录");
        } else if (gift == null) {
            x.answer(2, "礼包不存在");
        } else if (gift.codes.containsKey(user.uid)) {
            claimed(x, 4, "您已领取过该礼包", gift, user);
        } else if (user.phone.isEmpty()) {
            x.answer(9, "请先绑定手机");
        } else {
            synchronized (gift) {
                if (gift.codes.size() >= gift.total) {
                    x.answer(5, "礼包已抢光");
                    return;
                }
                gift.codes.put(user.uid, "GP" + gift.id + String.format("%08X", RANDOM.nextInt()));
            }
            claimed(x, 0, "领取成功", gift, user);
        }
    }

    private static void claimed(Exchange x, int code, String msg, Gift gift, AccountApi.User user) throws Exception {
        JsonObject json = Exchange.result(code, msg);
        json.addProperty("gift", gift.codes.get(user.uid));
        json.addProperty("giftSend", gift.codes.size());
        json.addProperty("giftTotal", gift.total);
        x.json(json);
    }

    /** The newest event's title, which the user info gives the client for its event tip ("" without events). */
    static String newestEvent() {
        return EVENTS.isEmpty() ? "" : EVENTS.get(EVENTS.size() - 1).title;
    }

    /** The newest event, with its page for portrait and landscape, unless the client showed one already ("showEventDialog": "0"). */
    private static void payNotice(Exchange x) throws Exception {
        JsonObject data = x.data();
        AccountApi.User user = user(data);
        if (user == null) {
            x.answer(1, "请先登录");
        } else if (EVENTS.isEmpty() || "0".equals(field(data, "showEventDialog"))) {
            x.answer(2, "暂无新活动");
        } else {
            Event event = EVENTS.get(EVENTS.size() - 1);
            JsonObject info = new JsonObject();
            info.addProperty("title", event.title);
            info.addProperty("content", event.content);
            info.addProperty("contentUrl", eventUrl(event, user, "s"));
            info.addProperty("contentUrlLand", eventUrl(event, user, "h"));
            JsonObject json = Exchange.result(0, "ok");
            json.add("info", info);
            x.json(json);
        }
    }

    private static String eventUrl(Event event, AccountApi.User user, String screen) {
        return "http://assistant.example/event?id=" + event.id + "&uid=" + user.uid + "&screen=" + screen;
    }

    /** The events page of the payload's user. */
    private static void payActivityPage(Exchange x) throws Exception {
        if (user(x.data()) == null) {
            x.answer(1, "请先登录");
            return;
        }
        JsonObject info = new JsonObject();
        info.addProperty("url", "http://assistant.example/index.php?c=apiGameSdk&d=getPayActivityList&data="
                + URLEncoder.encode(x.param("data"), StandardCharsets.UTF_8) + "&platform=GP");
        JsonObject json = Exchange.result(0, "ok");
        json.add("info", info);
        x.json(json);
    }

    private static void eventList(Exchange x) throws Exception {
        AccountApi.User user = user(x.data());
        if (user == null) {
            x.html(page("活动", "<p>请先登录</p>"));
            return;
        }
        StringBuilder body = new StringBuilder("<p>" + Exchange.escape(user.name) + "，正在进行的活动：</p><ul>");
        for (Event event : EVENTS) {
            body.append("<li><a href=\"").append(eventUrl(event, user, "1".equals(field(x.data(), "screen")) ? "s" : "h"))
                    .append("\">").append(Exchange.escape(event.title)).append("</a></li>");
        }
        x.html(page("活动", body.append("</ul>").toString()));
    }

    /** An event's page: it gives its title to the client's "active" bridge. */
    private static void eventPage(Exchange x) throws Exception {
        Event event = null;
        for (Event each : EVENTS) {
            if (each.id.equals(x.query("id"))) event = each;
        }
        AccountApi.User user = AccountApi.byUid(x.query("uid"));
        if (event == null || user == null) {
            x.send(404, "text/plain; charset=utf-8", "活动不存在".getBytes(StandardCharsets.UTF_8));
            return;
        }
        x.html(page(event.title, "<h3>" + Exchange.escape(event.title) + "</h3><p>" + Exchange.escape(event.content) + "</p><p>" + Exchange.escape(user.name)
                + "（ID " + user.uid + "）可参加</p><script>if (window.active) active.setTitle(document.title);</script>"));
    }

    private static void couponList(Exchange x) throws Exception {
        AccountApi.User user = user(x.data());
        if (user == null) {
            x.html(page("代金券", "<p>请先登录</p>"));
            return;
        }
        List<String> coupons = COUPONS.getOrDefault(user.uid, List.of());
        StringBuilder body = new StringBuilder("<p>" + Exchange.escape(user.name) + "的代金券：</p>");
        if (coupons.isEmpty()) body.append("<p>暂无可用代金券</p>");
        for (String coupon : coupons) {
            body.append("<p>").append(Exchange.escape(coupon)).append("</p>");
        }
        x.html(page("代金券", body.toString()));
    }

    /** Customer service, greeting the user of the session cookie when the page has one; "h" landscape, "s" portrait. */
    private static void customerService(Exchange x, String screen) throws Exception {
        AccountApi.User user = AccountApi.byCookie(x.cookie("I"));
        String hello = user == null ? "您好" : "您好，" + Exchange.escape(user.name) + "（ID " + user.uid + "）";
        x.html(page("客服中心", "<p>" + hello + "</p><p>客服电话：400-000-0000（9:00-21:00）</p>"
                + "<p style=\"text-align:" + ("h".equals(screen) ? "right" : "center") + "\">"
                + "<button onclick=\"bindPhone.returnToUserCenter()\">返回个人中心</button></p>"));
    }

    /** Changes the password: null when done, else the reason it was refused. */
    private static String changePassword(AccountApi.User user, String password, String newPassword) {
        if (user == null) return "请先登录";
        if (password == null || !AccountApi.md5(password).equals(user.passwordMd5)) return "原密码错误";
        if (newPassword == null || newPassword.length() < 6 || newPassword.length() > 16) return "新密码需为6-16位";
        user.passwordMd5 = AccountApi.md5(newPassword);
        return null;
    }

    /** The passport's change: 200 with the session cookie (data.I), 401 no session, 403 wrong old password, 400 bad new one. */
    private static void password(Exchange x) throws Exception {
        AccountApi.User user = AccountApi.byCookie(x.cookie("I"));
        String refused = changePassword(user, x.param("password"), x.param("password_new"));
        if (refused != null) {
            x.answer(user == null ? 401 : refused.startsWith("原") ? 403 : 400, refused);
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("I", x.cookie("I"));
        JsonObject json = Exchange.result(200, "密码修改成功");
        json.add("data", data);
        x.json(json);
    }

    /** The same change by uid (request password, password_new): 0 done, 1 refused. */
    private static void updatePassword(Exchange x) throws Exception {
        JsonObject data = x.data();
        String refused = changePassword(user(data), field(data, "password"), field(data, "password_new"));
        x.answer(refused == null ? 0 : 1, refused == null ? "密码修改成功" : refused);
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + Exchange.escape(title) + "</title></head><body>" + body + "</body></html>";
    }
}
