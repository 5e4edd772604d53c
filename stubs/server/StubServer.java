package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for every server the code names (the .example hosts and the WeChat API host): one
 * in-process server, HTTP on 80 and HTTPS on 443 with the self-signed key in this folder. The
 * names reach it through the hosts file here (-Djdk.net.hosts.file); the client trusts the key
 * through truststore.p12 (-Djavax.net.ssl.trustStore). Each area registers its routes in its own
 * class; the answers are computed from the requests.
 */
public final class StubServer {

    /** One endpoint. */
    public interface Route {
        void handle(Exchange x) throws Exception;
    }

    private static final Map<String, Route> ROUTES = new ConcurrentHashMap<>();
    private static boolean started;

    private StubServer() {
    }

    /**
     * Registers a route. key is host + path, optionally with "?c=..&d=.." for index.php APIs;
     * the host "*" matches any host.
     */
    public static void route(String key, Route route) {
        ROUTES.put(key, route);
    }

    /** Starts the server once; when another class loader of this process already holds the ports, that one serves. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        UsdkApi.register();
        HttpApi.register();
        AccountApi.register();
        BridgeApi.register();
        PayApi.register();
        FloatApi.register();
        H5Pages.register();
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(80), 50);
            http.createContext("/", StubServer::dispatch);
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();

            HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", StubServer::dispatch);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
        } catch (BindException e) {
            System.out.println("stand-in server: ports already served in this process");
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server failed to start", e);
        }
        started = true;
    }

    private static SSLContext sslContext() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        String dir = new java.io.File(System.getProperty("jdk.net.hosts.file", "stubs/server/hosts")).getParent();
        try (FileInputStream in = new FileInputStream(new java.io.File(dir, "keystore.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void dispatch(HttpExchange he) throws IOException {
        Exchange x = new Exchange(he);
        String base = x.host() + he.getRequestURI().getPath();
        String any = "*" + he.getRequestURI().getPath();
        String cd = "?c=" + x.query("c") + "&d=" + x.query("d");
        Route r = ROUTES.get(base + cd);
        if (r == null) r = ROUTES.get(base);
        if (r == null) r = ROUTES.get(any + cd);
        if (r == null) r = ROUTES.get(any);
        try {
            if (r == null) {
                x.send(404, "text/plain", ("no stand-in for " + base + cd).getBytes("UTF-8"));
            } else {
                r.handle(x);
            }
        } catch (Exception e) {
            e.printStackTrace();
            x.send(500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        } finally {
            he.close();
        }
    }
}
