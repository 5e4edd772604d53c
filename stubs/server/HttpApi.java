package server;

import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in routes: the account SDK's base endpoints. saveLog keeps an action log; the update check
 * offers the newest published release of a game to clients with an older version code, and
 * downloads.example serves that release's APK (resuming with Range).
 */
public final class HttpApi {

    /** A published game version. */
    private static final class Release {
        int versionCode;
        String version;
        String packageName;
        byte[] apk;
    }

    private static final List<JsonObject> ACTIONS = new CopyOnWriteArrayList<>();
    private static final Map<String, Release> RELEASES = new ConcurrentHashMap<>();

    private HttpApi() {
    }

    static void register() {
        StubServer.route("api.example/index.php?c=sdkApi&d=saveLog", HttpApi::saveLog);
        StubServer.route("assistant.sdk.example/index.php?c=sdkApi&d=checkNeedForcedUpdate", HttpApi::checkNeedForcedUpdate);
    }

    /** The actions logged so far: action, uid, tradeId, gameId, and the session cookie I if one came. */
    public static List<JsonObject> actions() {
        return ACTIONS;
    }

    /** Publishes a version of a game; its APK is served at http://downloads.example/game/<packageName>_<versionCode>.apk. */
    public static void publish(String gameId, int versionCode, String version, String packageName, byte[] apk) {
        Release r = new Release();
        r.versionCode = versionCode;
        r.version = version;
        r.packageName = packageName;
        r.apk = apk;
        RELEASES.put(gameId, r);
        StubServer.route("downloads.example/game/" + fileName(r) + ".apk", x -> download(x, r.apk));
    }

    private static void saveLog(Exchange x) throws Exception {
        JsonObject data = x.data();
        JsonObject request = data.getAsJsonObject("request");
        JsonObject answer = new JsonObject();
        if (request == null || !request.has("action")) {
            answer.addProperty("code", 1);
            answer.addProperty("msg", "参数错误");
        } else {
            JsonObject entry = request.deepCopy();
            JsonObject sdkInfo = data.getAsJsonObject("sdkInfo");
            if (sdkInfo != null && sdkInfo.has("gameId")) entry.add("gameId", sdkInfo.get("gameId"));
            if (x.cookie("I") != null) entry.addProperty("I", x.cookie("I"));
            ACTIONS.add(entry);
            answer.addProperty("code", 0);
            answer.addProperty("msg", "ok");
        }
        x.json(answer);
    }

    private static void checkNeedForcedUpdate(Exchange x) throws Exception {
        JsonObject data = x.data();
        JsonObject sdkInfo = data.getAsJsonObject("sdkInfo");
        Release r = sdkInfo == null || !sdkInfo.has("gameId") ? null : RELEASES.get(sdkInfo.get("gameId").getAsString());
        int clientVersion = Integer.parseInt(data.getAsJsonObject("request").get("versionCode").getAsString());
        JsonObject answer = new JsonObject();
        if (r == null || r.versionCode <= clientVersion) {
            answer.addProperty("code", 1);
            answer.addProperty("msg", "已是最新版本");
        } else {
            JsonObject info = new JsonObject();
            info.addProperty("version", r.version);
            info.addProperty("versionCode", r.versionCode);
            info.addProperty("packageName", r.packageName);
            info.addProperty("filename", fileName(r));
            info.addProperty("url", "http://downloads.example/game/" + fileName(r) + ".apk");
            info.addProperty("fileLength", sizeText(r.apk.length));
            info.addProperty("fileMd5", String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(r.apk))));
            answer.addProperty("code", 0);
            answer.addProperty("msg", "ok");
            answer.add("info", info);
        }
        x.json(answer);
    }

    /** The APK, from the offset of a "Range: bytes=N-" request on (206), else whole (200). */
    private static void download(Exchange x, byte[] apk) throws Exception {
        String range = x.header("Range");
        int from = range != null && range.startsWith("bytes=") ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
        if (from > 0 && from < apk.length) {
            x.send(206, "application/vnd.android.package-archive", Arrays.copyOfRange(apk, from, apk.length));
        } else {
            x.send(200, "application/vnd.android.package-archive", apk);
        }
    }

    private static String fileName(Release r) {
        return r.packageName + "_" + r.versionCode;
    }

    /** The size as the client shows it and parses it back (Utils.formatFileSizeToString), e.g. "1.25MB". */
    private static String sizeText(long size) {
        String[] units = { "B", "KB", "MB", "GB" };
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f", value) + units[unit];
    }
}
