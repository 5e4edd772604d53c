package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in routes: the bridge SDK's server (com.veltevio.sdk.https.GPServerRequest), under
 * https://bridge.sdk.example/gpsdk/. Requests are POSTed UTF-8 JSON, answers are
 * {"function_res": {"result": .., ...}}; a body that is not a JSON object gets HTTP 500.
 * init: intercepts (type 0, with a message) a partner id the server does not serve, else no
 * intercept. login (simulated login): one zuid per partner user, a new login key per login.
 * order (simulated order, ?zuid=): numbered, unpaid, guopan_pay false unless the request sets
 * it; while ordersDown is set, a plain page (a server down for upkeep) instead. role (role
 * upload): recorded per user. h5pay: the order's H5 page.
 */
public final class BridgeApi {

    private static final String BASE = "bridge.sdk.example/gpsdk/";
    private static final Set<Integer> PARTNERS = Set.of(108);
    private static final Map<String, User> USERS = new ConcurrentHashMap<>();
    private static final Map<String, User> USERS_BY_ZUID = new ConcurrentHashMap<>();
    private static final Map<Long, JsonObject> ORDERS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_ZUID = new AtomicLong(10001);
    private static final AtomicLong NEXT_ORDER = new AtomicLong(1);
    /** Set by a test: the order route answers a plain page, not JSON. */
    public static volatile boolean ordersDown;

    /** A partner's user as the server knows it. */
    private static final class User {
        final String uin;
        final String zuid;
        volatile String name;
        volatile String loginKey;
        final List<JsonObject> roles = new ArrayList<>();

        User(String uin, String zuid) {
            this.uin = uin;
            this.zuid = zuid;
        }
    }

    private BridgeApi() {
    }

    /** The roles uploaded for the user of that gp_3rd_uin, in upload order. */
    public static List<JsonObject> roles(String uin) {
        User user = USERS.get(uin);
        if (user == null) {
            return new ArrayList<>();
        }
        synchronized (user.roles) {
            return new ArrayList<>(user.roles);
        }
    }

    static void register() {
        StubServer.route(BASE + "init", BridgeApi::init);
        StubServer.route(BASE + "login", BridgeApi::login);
        StubServer.route(BASE + "order", BridgeApi::order);
        StubServer.route(BASE + "role", BridgeApi::role);
        StubServer.route(BASE + "h5pay", x -> {
            JsonObject order = ORDERS.get(Long.parseLong(x.query("order_no")));
            x.html("<html><body><p>order " + order.get("order_no") + ": " + order.get("money").getAsString()
                    + "</p><p>" + order.get("status").getAsString() + "</p></body></html>");
        });
    }

    private static void init(Exchange x) throws IOException {
        int pid = body(x).get("partner_id").getAsInt();
        JsonObject initRes = new JsonObject();
        if (PARTNERS.contains(pid)) {
            initRes.addProperty("intercept", 0);
        } else {
            initRes.addProperty("intercept", 1);
            initRes.addProperty("intercept_type", 0);
            initRes.addProperty("msg", "partner " + pid + " is not served");
        }
        JsonObject res = result(200);
        res.addProperty("cmd", 1005);
        res.add("init_res", initRes);
        answer(x, res);
    }

    private static void login(Exchange x) throws IOException {
        JsonObject req = body(x);
        String uin = string(req, "3rd_uin");
        if (uin.isEmpty() || string(req, "3rd_loginkey").isEmpty()) {
            answer(x, failure("3rd_uin and 3rd_loginkey are required"));
            return;
        }
        User user = USERS.computeIfAbsent(string(req, "3rd_pid") + "_" + uin,
                key -> new User(key, String.valueOf(NEXT_ZUID.getAndIncrement())));
        USERS_BY_ZUID.put(user.zuid, user);
        String name = string(req, "3rd_username");
        user.name = name.isEmpty() ? uin : name;
        user.loginKey = UUID.randomUUID().toString();
        JsonObject loginRes = new JsonObject();
        loginRes.addProperty("gp_3rd_uin", user.uin);
        loginRes.addProperty("gp_3rd_username", user.name);
        loginRes.addProperty("gp_3rd_loginkey", user.loginKey);
        loginRes.addProperty("gp_3rd_zuid", user.zuid);
        JsonObject res = result(0);
        res.add("3rd_login_res", loginRes);
        answer(x, res);
    }

    private static void order(Exchange x) throws IOException {
        if (ordersDown) {
            x.html("<html><body>down for upkeep</body></html>");
            return;
        }
        JsonObject req = body(x);
        User user = signedIn(x.query("zuid"), req);
        if (user == null) {
            answer(x, failure("not signed in"));
            return;
        }
        BigDecimal money;
        try {
            money = new BigDecimal(string(req, "money"));
        } catch (NumberFormatException e) {
            answer(x, failure("bad money: " + string(req, "money")));
            return;
        }
        long orderNo = NEXT_ORDER.getAndIncrement();
        JsonObject order = new JsonObject();
        order.addProperty("order_no", orderNo);
        order.addProperty("cp_order_no", string(req, "cp_order_no"));
        order.addProperty("item_id", string(req, "item_id"));
        order.addProperty("item_count", req.get("item_count").getAsInt());
        order.addProperty("money", money.toPlainString());
        order.addProperty("zuid", user.zuid);
        order.addProperty("reserved", string(req, "reserved"));
        order.addProperty("status", "unpaid");
        ORDERS.put(orderNo, order);
        JsonObject orderRes = new JsonObject();
        orderRes.addProperty("data", order.toString());
        boolean h5 = req.has("guopan_pay") && req.get("guopan_pay").getAsBoolean();
        orderRes.addProperty("guopan_pay", h5);
        if (h5) {
            orderRes.addProperty("guopan_pay_url", "https://" + BASE + "h5pay?order_no=" + orderNo);
        }
        JsonObject res = result(200);
        res.add("partner_order_res", orderRes);
        answer(x, res);
    }

    private static void role(Exchange x) throws IOException {
        JsonObject req = body(x);
        User user = signedIn(string(req, "zuid"), req);
        if (user == null) {
            answer(x, failure("not signed in"));
            return;
        }
        JsonObject role = req.getAsJsonObject("player_info").deepCopy();
        role.addProperty("appid", string(req, "appid"));
        int count;
        synchronized (user.roles) {
            user.roles.add(role);
            count = user.roles.size();
        }
        JsonObject roleRes = new JsonObject();
        roleRes.addProperty("uploads", count);
        JsonObject res = result(200);
        res.add("role_res", roleRes);
        answer(x, res);
    }

    /** The user of this zuid, if the request's game_uin is theirs. */
    private static User signedIn(String zuid, JsonObject req) {
        User user = zuid == null ? null : USERS_BY_ZUID.get(zuid);
        return user != null && user.uin.equals(string(req, "game_uin")) ? user : null;
    }

    private static JsonObject body(Exchange x) throws IOException {
        return JsonParser.parseString(new String(x.body(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject result(int result) {
        JsonObject res = new JsonObject();
        res.addProperty("result", result);
        return res;
    }

    private static JsonObject failure(String msg) {
        JsonObject res = result(1);
        res.addProperty("msg", msg);
        return res;
    }

    private static void answer(Exchange x, JsonObject functionRes) throws IOException {
        JsonObject root = new JsonObject();
        root.add("function_res", functionRes);
        x.json(root);
    }
}
