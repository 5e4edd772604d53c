package payment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Shared by the payment stand-ins (Alipay, ipaynow, UnionPay, WeChat, SMC): what a payment
 * provider's server does once an order is paid, it notifies the merchant's notify URL (a form
 * POST naming the order). Blocks until the merchant's server has answered.
 */
public final class Notification {

    private Notification() {
    }

    /** Posts the form to the notify URL; true if the merchant's server answered 200. */
    public static boolean send(String notifyUrl, String form) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(notifyUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            return conn.getResponseCode() == 200;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The value of a field in an a=b&c=d order string (quotes around the value dropped), or null. */
    public static String field(String order, String name) {
        for (String part : order.split("&")) {
            if (part.startsWith(name + "=")) {
                return part.substring(name.length() + 1).replace("\"", "");
            }
        }
        return null;
    }
}
