package server;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Stand-in routes: the passport and account endpoints, over an in-memory user table. Sign-in
 * opens a session whose cookie I the client sends back; a sign-in sends the password's MD5
 * (lowercase hex), registration the password itself. After three failed sign-ins in a row (one
 * device: every client here is this machine) the passport asks for a captcha (IsShowCapCode
 * answers 1) and sign-in and registration need the code of the last captcha image, until one
 * succeeds. Passport answers: 200 ok, 403 wrong name, password or token, 406 captcha missing or
 * wrong, 409 name taken, 401 no valid session, 400 bad input.
 */
public final class AccountApi {

    /** A passport user. Fields other areas change (coins, phone, password) are public. */
    public static final class User {
        public final String uid;
        public final String name;
        public final String passid;
        /** The token another app signed in with this user holds ("access" of authorize/upgrade). */
        public final String accessToken;
        /** MD5 of the password, lowercase hex: what sign-in sends. */
        public volatile String passwordMd5;
        /** "0" name and password, "1" QQ. */
        public final String regType;
        public volatile String phone = "";
        public volatile int coins;
        public volatile String realName = "";
        public volatile String idNo = "";

        User(String name, String passwordMd5, String regType) {
            int number = NEXT.incrementAndGet();
            this.uid = String.valueOf(10000 + number);
            this.passid = String.valueOf(900000 + number);
            this.accessToken = random(16);
            this.name = name;
            this.passwordMd5 = passwordMd5;
            this.regType = regType;
        }
    }

    private static final AtomicInteger NEXT = new AtomicInteger();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, User> USERS = new ConcurrentHashMap<>();
    private static final Map<String, User> SESSIONS = new ConcurrentHashMap<>();
    private static final Map<String, User> QQ_USERS = new ConcurrentHashMap<>();
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> SMS = new ConcurrentHashMap<>();
    private static final List<JsonObject> GAME_DATA = new CopyOnWriteArrayList<>();
    private static final AtomicInteger FAILED_SIGNINS = new AtomicInteger();
    private static volatile String captcha;

    private AccountApi() {
    }

    static void register() {
        StubServer.route("passport.account-portal.example/clientapi/check/IsShowCapCode", AccountApi::isShowCapCode);
        StubServer.route("passport.account-portal.example/captcha", AccountApi::captchaImage);
        StubServer.route("passport.sdk.example/clientapi/login", AccountApi::login);
        StubServer.route("passport.sdk.example/clientapi/authorize", x -> signedIn(x, byCookie(x.cookie("I"))));
        StubServer.route("passport.sdk.example/clientapi/authorize/upgrade", AccountApi::upgrade);
        StubServer.route("passport.sdk.example/clientapi/check/AutoMakeToken", AccountApi::makeToken);
        StubServer.route("passport.sdk.example/clientapi/check/CheckRepetitionName", AccountApi::checkName);
        StubServer.route("passport.sdk.example/clientapi/reg/Username", AccountApi::registerUser);
        StubServer.route("passport.example/clientapi/qq/remote", AccountApi::qqSignIn);
        StubServer.route("assistant.sdk.example/index.php?c=apiGameSdk&d=getGameUserInfo", AccountApi::userInfo);
        StubServer.route("assistant.sdk.example/index.php?c=apiGameSdk&d=getUserCoinNum", AccountApi::coinNum);
        StubServer.route("zhushou.example/index.php?c=apiGameSdk&d=submitRealNameInfo", AccountApi::realName);
        StubServer.route("api.example/index.php?c=sdkApi&d=saveUserGameInfo", AccountApi::saveUserGameInfo);
        StubServer.route("passport.example/clientapi/phone/sendBindCode", x -> phoneCode(x, false));
        StubServer.route("passport.example/clientapi/phone/sendVerifyCode", x -> phoneCode(x, true));
        StubServer.route("passport.example/clientapi/phone/sendEditCode", x -> phoneCode(x, true));
        StubServer.route("passport.example/clientapi/phone/checkVerifyCode", AccountApi::checkVerifyCode);
        StubServer.route("passport.example/clientapi/phone/bind", x -> bindPhone(x, false));
        StubServer.route("passport.example/clientapi/phone/edit", x -> bindPhone(x, true));
    }

    /** The user of that name, or null. */
    public static User user(String name) {
        return name == null ? null : USERS.get(name);
    }

    /** The user of that uid, or null. */
    public static User byUid(String uid) {
        for (User user : USERS.values()) {
            if (user.uid.equals(uid)) return user;
        }
        return null;
    }

    /** The user signed in with the session cookie I (its value, as Exchange.cookie("I") gives it), or null. */
    public static User byCookie(String cookie) {
        return cookie == null ? null : SESSIONS.get(cookie);
    }

    /** Registers a user as the passport's registration does; null if the name is taken. */
    public static User register(String name, String password) {
        User user = new User(name, md5(password), "0");
        return USERS.putIfAbsent(name, user) == null ? user : null;
    }

    /** Opens a session for the user as a sign-in does and gives its cookie I. */
    public static String session(User user) {
        String cookie = random(16);
        SESSIONS.put(cookie, user);
        return cookie;
    }

    /** The code shown in the last captcha image. */
    public static String lastCaptcha() {
        return captcha;
    }

    /** The last code texted to that phone, or null. */
    public static String lastSms(String phone) {
        return SMS.get(phone);
    }

    /** The role data collectGameData posted, each with the gameId of its sdkInfo. */
    public static List<JsonObject> gameData() {
        return GAME_DATA;
    }

    private static void isShowCapCode(Exchange x) throws Exception {
        x.setCookie("U=" + random(8) + "; Path=/");
        x.answer(FAILED_SIGNINS.get() >= 3 ? 1 : 0, "ok");
    }

    private static void captchaImage(Exchange x) throws Exception {
        String code = String.valueOf(1000 + RANDOM.nextInt(9000));
        captcha = code;
        x.setCookie("PHPSESSID=" + random(8) + "; Path=/");
        x.setCookie("U=" + random(8) + "; Path=/");
        x.send(200, "image/png", png(code));
    }

    /** Whether a captcha is needed and was not given right; the code shown is used up either way. */
    private static boolean captchaRefused(Exchange x) throws Exception {
        if (FAILED_SIGNINS.get() < 3) return false;
        String expected = captcha;
        captcha = null;
        return expected == null || !expected.equals(x.param("captcha_code"));
    }

    private static void login(Exchange x) throws Exception {
        User user = user(x.param("username"));
        if (captchaRefused(x)) {
            x.answer(406, "验证码错误");
        } else if (user == null || !user.passwordMd5.equals(x.param("password"))) {
            FAILED_SIGNINS.incrementAndGet();
            x.answer(403, "用户名或密码错误");
        } else {
            signedIn(x, user);
        }
    }

    private static void upgrade(Exchange x) throws Exception {
        User user = null;
        for (User each : USERS.values()) {
            if (each.passid.equals(x.param("passid")) && each.accessToken.equals(x.param("access"))) user = each;
        }
        signedIn(x, user);
    }

    private static void makeToken(Exchange x) throws Exception {
        String token = random(16);
        TOKENS.add(token);
        JsonObject json = Exchange.result(200, "ok");
        json.addProperty("data", token);
        x.json(json);
    }

    private static void checkName(Exchange x) throws Exception {
        boolean taken = user(x.param("value")) != null;
        x.answer(taken ? 409 : 200, taken ? "该用户名已被注册" : "用户名可以使用");
    }

    private static void registerUser(Exchange x) throws Exception {
        String name = x.param("username");
        String password = x.param("password");
        if (!TOKENS.remove(String.valueOf(x.param("identityId")))) {
            x.answer(403, "注册信息已过期，请重试");
        } else if (captchaRefused(x)) {
            x.answer(406, "验证码错误");
        } else if (name == null || password == null || password.length() < 6) {
            x.answer(400, "用户名或密码格式错误");
        } else {
            User user = register(name, password);
            if (user == null) {
                x.answer(409, "该用户名已被注册");
            } else {
                signedIn(x, user);
            }
        }
    }

    /** The QQ user of that access token; the first sign-in makes its passport account. */
    private static void qqSignIn(Exchange x) throws Exception {
        String token = x.param("access_token");
        if (token == null || token.isEmpty() || x.param("appid") == null) {
            x.answer(400, "QQ授权失败");
            return;
        }
        signedIn(x, QQ_USERS.computeIfAbsent(token, newToken -> {
            User user = new User("QQ用户" + (NEXT.get() + 1), md5(random(8)), "1");
            USERS.put(user.name, user);
            return user;
        }));
    }

    /** A session answer: 200 with data.I, a new session for a sign-in, the same one for a cookie sign-in; 401 without a user. */
    private static void signedIn(Exchange x, User user) throws Exception {
        if (user == null) {
            x.answer(401, "登录已失效，请重新登录");
            return;
        }
        FAILED_SIGNINS.set(0);
        String cookie = byCookie(x.cookie("I")) == user ? x.cookie("I") : session(user);
        JsonObject data = new JsonObject();
        data.addProperty("I", cookie);
        JsonObject json = Exchange.result(200, "登录成功");
        json.add("data", data);
        x.json(json);
    }

    private static void userInfo(Exchange x) throws Exception {
        User user = byCookie(x.cookie("I"));
        if (user == null) {
            x.answer(401, "请先登录");
            return;
        }
        JsonObject info = new JsonObject();
        info.addProperty("uName", user.name);
        info.addProperty("uId", user.uid);
        info.addProperty("passid", user.passid);
        info.addProperty("avatarURL", "");
        info.addProperty("regType", user.regType);
        info.addProperty("phone", user.phone);
        info.addProperty("coinNum", user.coins);
        info.addProperty("isRealName", user.realName.isEmpty() ? 0 : 1);
        JsonObject json = Exchange.result(200, "ok");
        json.addProperty("contents", FloatApi.newestEvent());
        json.add("userInfo", info);
        x.json(json);
    }

    private static void coinNum(Exchange x) throws Exception {
        User user = byCookie(x.cookie("I"));
        if (user == null) {
            x.answer(401, "请先登录");
            return;
        }
        JsonObject json = Exchange.result(200, "ok");
        json.addProperty("coinNum", user.coins);
        x.json(json);
    }

    private static void realName(Exchange x) throws Exception {
        JsonObject request = x.data().getAsJsonObject("request");
        User user = request == null || !request.has("uid") ? null : byUid(request.get("uid").getAsString());
        String name = request == null || !request.has("realName") ? "" : request.get("realName").getAsString();
        String idNo = request == null || !request.has("idNo") ? "" : request.get("idNo").getAsString().toUpperCase();
        if (user == null) {
            x.answer(401, "请先登录");
        } else if (name.length() < 2) {
            x.answer(400, "真实姓名格式错误");
        } else if (!validIdNumber(idNo)) {
            x.answer(400, "身份证号码有误");
        } else {
            user.realName = name;
            user.idNo = idNo;
            x.answer(200, "认证成功");
        }
    }

    /** An 18-character resident identity number: 17 digits and the ISO 7064 MOD 11-2 check character. */
    private static boolean validIdNumber(String id) {
        if (!id.matches("\\d{17}[\\dX]")) return false;
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * ((1 << (17 - i)) % 11);
        }
        return "10X98765432".charAt(sum % 11) == id.charAt(17);
    }

    private static void saveUserGameInfo(Exchange x) throws Exception {
        JsonObject data = x.data();
        JsonObject entry = data.getAsJsonObject("request").deepCopy();
        JsonObject sdkInfo = data.getAsJsonObject("sdkInfo");
        if (sdkInfo != null && sdkInfo.has("gameId")) entry.add("gameId", sdkInfo.get("gameId"));
        GAME_DATA.add(entry);
        x.answer(0, "ok");
    }

    /** Texts a code: to the given phone for a first binding, else (change of phone) to the phone on the account or to the new one once the old one's code is given. */
    private static void phoneCode(Exchange x, boolean change) throws Exception {
        User user = byCookie(x.cookie("I"));
        String phone = x.param("phone");
        if (user == null) {
            x.answer(401, "请先登录");
        } else if (change == user.phone.isEmpty()) {
            x.answer(400, change ? "尚未绑定手机" : "已绑定手机");
        } else if (phone != null && x.param("verify_code") != null && !x.param("verify_code").equals(SMS.get(user.phone))) {
            x.answer(400, "验证码错误");
        } else if (!(phone == null ? user.phone : phone).matches("1\\d{10}")) {
            x.answer(400, "手机号格式错误");
        } else {
            SMS.put(phone == null ? user.phone : phone, String.valueOf(100000 + RANDOM.nextInt(900000)));
            x.answer(200, "验证码已发送");
        }
    }

    private static void checkVerifyCode(Exchange x) throws Exception {
        User user = byCookie(x.cookie("I"));
        if (user == null) {
            x.answer(401, "请先登录");
        } else {
            boolean ok = !user.phone.isEmpty() && String.valueOf(x.param("verify_code")).equals(SMS.get(user.phone));
            x.answer(ok ? 200 : 400, ok ? "验证成功" : "验证码错误");
        }
    }

    private static void bindPhone(Exchange x, boolean change) throws Exception {
        User user = byCookie(x.cookie("I"));
        String phone = String.valueOf(x.param("phone"));
        if (user == null) {
            x.answer(401, "请先登录");
        } else if (change == user.phone.isEmpty()) {
            x.answer(400, change ? "尚未绑定手机" : "已绑定手机");
        } else if (!String.valueOf(x.param("verify_code")).equals(SMS.get(phone))) {
            x.answer(400, "验证码错误");
        } else {
            SMS.remove(phone);
            user.phone = phone;
            x.answer(200, change ? "手机更换成功" : "手机绑定成功");
        }
    }

    /** The form the table keeps passwords in: MD5, lowercase hex. */
    public static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, value));
    }

    /** The captcha: its digits drawn black on white from a 3x5 pixel font, 8 pixels a dot. */
    private static byte[] png(String code) throws Exception {
        String[] font = { "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
                "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111" };
        BufferedImage image = new BufferedImage(code.length() * 32 + 8, 56, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int column = (x - 8) % 32 / 8, row = (y - 8) / 8, digit = (x - 8) / 32;
                boolean ink = x >= 8 && y >= 8 && column < 3 && row < 5 && digit < code.length()
                        && font[code.charAt(digit) - '0'].charAt(row * 3 + column) == '1';
                image.setRGB(x, y, ink ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
