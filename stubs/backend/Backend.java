// Stands in for the app's server, which can't be had: the JSON API at https://api.service.example and
// https://mapi1.powerhub.example and the update check at https://update-host.example (port 443, TLS),
// plus the pages, image, avatar and APK files its replies point to (port 80, and 443 too). Plain JDK
// HttpServer/HttpsServer and org.json; state lives in Store, the actions in Actions. Listens on
// 127.0.0.1 only; the app reaches it through -Djdk.net.hosts.file=stubs/hosts and trusts it through
// stubs/backend.jks.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class Backend {
    /** Test hooks, registered JVM-wide so that every class loader (Robolectric sandboxes) reaches the one server. */
    public interface Hooks {
        String lastSmsCode(String phone);
        void setBalance(String uid, double amount);
        void changeVersion(String ver);
    }

    static final Object LOCK = new Object();
    private static final ObjectName NAME;
    static {
        try { NAME = new ObjectName("backend:type=Hooks"); } catch (Exception e) { throw new ExceptionInInitializerError(e); }
    }

    /** Starts the server once per JVM: port 80 for every host, 443 (TLS) for the API hosts and update-host.example. */
    public static synchronized void start() {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        if (mbs.isRegistered(NAME)) return;
        // The app keeps idle connections for reuse without a stale check: keep them open longer than
        // the server's default 30 s, or a request on a connection closed meanwhile gets no answer.
        System.setProperty("sun.net.httpserver.idleInterval", "600");
        Throwable[] err = new Throwable[1];
        // HttpServer's dispatcher threads inherit daemon status from the thread that starts them.
        Thread t = new Thread(() -> {
            try {
                Path dir = Paths.get(System.getProperty("backend.dir", "stubs"));
                Actions a = new Actions(new Store(new JSONObject(Files.readString(dir.resolve("data.json")))), dir.resolve("backend/img"));
                InetAddress lo = InetAddress.getLoopbackAddress();
                HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
                HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl(dir.resolve("backend.jks"))));
                for (HttpServer s : new HttpServer[] {http, https}) {
                    s.createContext("/", ex -> handle(a, ex));
                    s.setExecutor(Executors.newFixedThreadPool(4, r -> { Thread d = new Thread(r, "backend"); d.setDaemon(true); return d; }));
                    s.start();
                }
                mbs.registerMBean(new StandardMBean(a, Hooks.class), NAME);
                log("listening on " + lo.getHostAddress() + ":80 and :443 (data " + dir.resolve("data.json") + ")");
            } catch (Throwable e) { err[0] = e; }
        }, "backend-start");
        t.setDaemon(true);
        t.start();
        try { t.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        if (err[0] != null) throw new IllegalStateException("backend did not start: " + err[0], err[0]);
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.sleep(Long.MAX_VALUE);
    }

    /** The last SMS code "sent" to this phone number, or null. */
    public static String lastSmsCode(String phone) {
        return (String) hook("lastSmsCode", new Object[] {phone}, new String[] {String.class.getName()});
    }

    /** Sets the balance of the user with this user name (a ledger entry records the change). */
    public static void setBalance(String uid, double amount) {
        hook("setBalance", new Object[] {uid, amount}, new String[] {String.class.getName(), "double"});
    }

    /** Sets the version that the update check offers. */
    public static void setVersion(String ver) {
        hook("changeVersion", new Object[] {ver}, new String[] {String.class.getName()});
    }

    private static Object hook(String op, Object[] args, String[] sig) {
        start();
        try {
            return ManagementFactory.getPlatformMBeanServer().invoke(NAME, op, args, sig);
        } catch (Exception e) {
            Throwable c = e;
            while (c.getCause() != null) c = c.getCause();
            throw new IllegalArgumentException(c.getMessage(), c);
        }
    }

    static void log(String s) { System.out.println("[backend] " + s); }

    private static SSLContext ssl(Path jks) throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(jks.toFile())) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        // The default provider: Conscrypt once Robolectric has installed it first, and forcing SunJSSE
        // there fails (its EC tables can't initialise once Conscrypt is the first provider). Started
        // before that (a test class's @BeforeClass) it is SunJSSE: making an engine now initialises
        // those tables while they still can, else every later handshake fails.
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        ctx.createSSLEngine();
        return ctx;
    }

    /** One request, as the actions see it. */
    static final class Req {
        String method, path, action, contentType, token; byte[] raw; JSONObject body = new JSONObject(); Store.User user;
    }

    /** A refusal: becomes errId/errMsg in the envelope. */
    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    private static void handle(Actions a, HttpExchange ex) {
        try (ex) {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            r.action = q.getOrDefault("t", "");
            r.contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            r.token = ex.getRequestHeaders().getFirst("token");
            r.raw = ex.getRequestBody().readAllBytes();
            Object[] file;
            synchronized (LOCK) { file = a.file(r.path, q); }
            if (file != null) {
                log(r.method + " " + r.path + " -> file");
                send(ex, 200, (String) file[0], (byte[]) file[1]);
                return;
            }
            JSONObject reply = new JSONObject();
            int code;
            synchronized (LOCK) {
                try {
                    Actions.Act act = a.route(r.path, r.action);
                    if (act == null) {
                        log(r.method + " " + r.path + "?t=" + r.action + " -> 404");
                        send(ex, 404, "text/plain; charset=utf-8", ("no action " + r.path + "?t=" + r.action).getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    // The app posts JSON (as text/plain); Alipay's notification is a form.
                    String text = new String(r.raw, StandardCharsets.UTF_8);
                    if (r.contentType.startsWith("application/x-www-form-urlencoded"))
                        r.body = new JSONObject(form(text));
                    else if (!r.contentType.startsWith("multipart/") && r.raw.length > 0)
                        r.body = new JSONObject(text);
                    r.user = a.store.tokens.get(r.token == null ? "" : r.token);
                    a.store.tick();
                    reply.put("errId", 0).put("errMsg", "");
                    act.run(r, reply);
                    code = 0;
                } catch (Fail f) {
                    reply = new JSONObject().put("errId", f.code).put("errMsg", f.getMessage());
                    code = f.code;
                } catch (org.json.JSONException e) {
                    reply = new JSONObject().put("errId", 1).put("errMsg", "请求格式错误");
                    code = 1;
                }
            }
            log(r.method + " " + r.path + "?t=" + r.action + (r.user != null ? " [" + r.user.uid + "]" : "")
                    + " -> errId " + code + (code != 0 ? " " + reply.optString("errMsg") : ""));
            send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Throwable e) {
            log("error on " + ex.getRequestURI() + ": " + e);
            e.printStackTrace(System.out);
            try { send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) { }
        }
    }

    /** The fields of a query string or form body (a=1&b=x%20y). */
    private static Map<String, String> form(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
