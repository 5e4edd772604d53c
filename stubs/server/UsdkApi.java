package server;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in routes: the game host's channel-id lookup and game package, and the unified SDK's own
 * server (sign-in verification, orders).
 */
final class UsdkApi {

    /** Channel ids, numbered per app and package in the order first asked. */
    private static final Map<String, Integer> CHANNELS = new ConcurrentHashMap<>();
    /** The unified SDK's players (platform id + platform uid -> uid) and their session tokens (token -> uid). */
    private static final Map<String, Integer> USERS = new ConcurrentHashMap<>();
    private static final Map<String, Integer> TOKENS = new ConcurrentHashMap<>();
    private static final AtomicInteger ORDERS = new AtomicInteger();

    private UsdkApi() {
    }

    static void register() {
        StubServer.route("channel.game-portal.example/getChannelId/117/37wan/", x -> {
            String appid = x.query("appid");
            String pack = x.query("p");
            JsonObject answer = new JsonObject();
            if (appid == null || appid.isEmpty() || pack == null || pack.isEmpty()) {
                answer.addProperty("error", "appid and p are required");
                x.send(400, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            answer.addProperty("channelId", CHANNELS.computeIfAbsent(appid + "&" + pack, k -> 3700 + CHANNELS.size() + 1));
            x.json(answer);
        });

        StubServer.route("client.game-cdn.example/38wan/runtime/game.json", x -> {
            JsonObject game = new JsonObject();
            game.addProperty("zip", "http://" + x.host() + x.path().replace("game.json", "game.zip"));
            x.json(game);
        });
        StubServer.route("client.game-cdn.example/38wan/runtime/game.zip", x -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("index.html"));
                zip.write("<html><body><script src=\"js/main.js\"></script></body></html>".getBytes(StandardCharsets.UTF_8));
                zip.putNextEntry(new ZipEntry("js/main.js"));
                zip.write("// the game's script\n".getBytes(StandardCharsets.UTF_8));
            }
            x.send(200, "application/zip", bytes.toByteArray());
        });

        // The platform's sign-in (puid, ptoken) becomes one of our players with a new session token.
        StubServer.route("usdk.game.example/user/verify", x -> {
            String puid = x.param("puid");
            if (puid == null || puid.isEmpty() || x.param("ptoken") == null || x.param("ptoken").isEmpty()) {
                x.json(answer(0, "平台登录无效", null));
                return;
            }
            int uid = USERS.computeIfAbsent(x.param("pid") + "&" + puid, k -> 10000 + USERS.size() + 1);
            String token = java.util.UUID.randomUUID().toString().replace("-", "");
            TOKENS.put(token, uid);
            JsonObject data = new JsonObject();
            data.addProperty("uid", uid);
            data.addProperty("token", token);
            x.json(answer(1, "ok", data));
        });

        // An order of a signed-in player: numbered, stored as sent, handed back as data.
        StubServer.route("usdk.game.example/order/create", x -> {
            Integer uid = TOKENS.get(String.valueOf(x.param("token")));
            if (uid == null) {
                x.json(answer(0, "未登录", null));
                return;
            }
            JsonObject order = new JsonObject();
            for (Map.Entry<String, String> field : x.form().entrySet()) {
                if (!field.getKey().equals("token")) order.addProperty(field.getKey(), field.getValue());
            }
            order.addProperty("uid", uid);
            String moid = String.format("U%08d", ORDERS.incrementAndGet());
            order.addProperty("moid", moid);
            JsonObject data = new JsonObject();
            data.addProperty("moid", moid);
            data.addProperty("data", order.toString());
            x.json(answer(1, "ok", data));
        });
    }

    private static JsonObject answer(int code, String msg, JsonObject data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("msg", msg);
        answer.add("data", data);
        return answer;
    }
}
