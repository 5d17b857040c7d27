/*
 * A plain stand-in for the ad network's server, for runs and tests on this machine. The ad SDK
 * (com.velvozo.ad) keeps its own https URLs; the JVM that runs it reaches this server through
 * -Djdk.net.hosts.file=stubs/adserver/hosts and a trust store holding this server's certificate
 * (stubs/adserver/with-server.sh makes both keys and starts and stops this server).
 *
 * Run from the repo root, as its own process (JDK only, no build):
 *   java stubs/adserver/AdServer.java [KEYSTORE.p12 [PASSWORD [REQUEST_LOG]]]
 * or with -Dadserver.keystore, -Dadserver.password, -Dadserver.log, -Dadserver.dir (the folder
 * with ads.json, thirdparty.json and img/). Defaults: target/adserver/server.p12, changeit,
 * target/adserver/requests.log, stubs/adserver. Listens on https://127.0.0.1:443.
 *
 * It answers:
 *   GET /adserver/app.json?z=ZONE      on ad.adserver.example and ad.adnet.example: the zone's ad
 *                                      from ads.json; a zone not in it gets result "0" (no ad)
 *   GET /adserver/thirdparty.json?z=ZONE  the zone's third-party lists {"imp":[...],"click":[...]}
 *                                      from thirdparty.json (empty lists for a zone not in it)
 *   GET /img/NAME                      the file img/NAME (solid-colour placeholders, a stub video)
 *   GET /landing                       the ads' click target, a small page
 *   the tracking endpoints (/imp, /vtrack, /e, /adserver/av, /dmp/sdk, /dmpreceiver/...,
 *   /pixel, /3rd/imp, /3rd/click, /cgi-bin/m) and POST /sdk_exception: 200 with an empty body
 *   anything else: 404
 * and writes every request it gets, one line each, flushed, to the request log (emptied at
 * start): METHOD HOST PATH?QUERY, e.g. "GET ad.adserver.example /adserver/app.json?z=0&adid=0".
 *
 * Zones in ads.json (bannerType in brackets):
 *   0      banner [1], PNG 300x250 (main screen, AdSize.MA300X250)
 *   10379  banner [1], GIF 320x50 (word bank screens, AdSize.MA320X50)
 *   9018   AdMaglev sticker [18], PNG, on ad.adnet.example
 *   9004   interstitial web [4], HTML; 9005 interstitial image [5], PNG;
 *   9025   interstitial image [5], GIF; 9006 interstitial video [6]
 *   9106   inner interstitial video [6]; 9113 inner image [13], GIF; 9114 inner web [14], HTML
 *   9007   video [6] whose left image is missing (404); 9019 sticker [18] whose image is missing
 *   any other zone: {"result":"0",...}
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServer {

    static final String NO_AD = "{\"result\":\"0\",\"error_msg\":\"no ad for this zone\",\"p\":\"0\"}";
    static final String NO_THIRD_PARTY = "{\"imp\":[],\"click\":[]}";
    static final String LANDING = "<html><body><h1>Ad landing page</h1></body></html>";
    static final Set<String> AD_HOSTS = new HashSet<>(Arrays.asList("ad.adserver.example", "ad.adnet.example"));
    static final Set<String> TRACKING = new HashSet<>(Arrays.asList("/imp", "/vtrack", "/e", "/adserver/av",
            "/dmp/sdk", "/dmpreceiver/viewreceiver", "/dmpreceiver/clickreceiver", "/pixel",
            "/3rd/imp", "/3rd/click", "/cgi-bin/m"));

    static Path dir;
    static Map<String, String> ads;
    static Map<String, String> thirdParty;
    static PrintStream log;

    public static void main(String[] args) throws Exception {
        String keystore = arg(args, 0, "adserver.keystore", "target/adserver/server.p12");
        char[] password = arg(args, 1, "adserver.password", "changeit").toCharArray();
        String logFile = arg(args, 2, "adserver.log", "target/adserver/requests.log");
        dir = Paths.get(System.getProperty("adserver.dir", "stubs/adserver"));
        ads = members(Files.readString(dir.resolve("ads.json")));
        thirdParty = members(Files.readString(dir.resolve("thirdparty.json")));

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", AdServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        Files.createDirectories(Paths.get(logFile).toAbsolutePath().getParent());
        log = new PrintStream(new FileOutputStream(logFile), true, StandardCharsets.UTF_8);
        server.start();
        // with-server.sh waits for this line.
        System.out.println("AdServer listening on https://127.0.0.1:443, log " + logFile);
    }

    static String arg(String[] args, int i, String property, String fallback) {
        return args.length > i ? args[i] : System.getProperty(property, fallback);
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod();
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            synchronized (log) {
                log.println(method + " " + host + " " + path + (query == null ? "" : "?" + query));
            }
            ex.getRequestBody().readAllBytes();

            if (AD_HOSTS.contains(host) && path.equals("/adserver/app.json")) {
                send(ex, 200, "application/json", ads.getOrDefault(param(query, "z"), NO_AD));
            } else if (AD_HOSTS.contains(host) && path.equals("/adserver/thirdparty.json")) {
                send(ex, 200, "application/json", thirdParty.getOrDefault(param(query, "z"), NO_THIRD_PARTY));
            } else if (path.startsWith("/img/") && path.indexOf('/', 5) < 0
                    && Files.isRegularFile(dir.resolve(path.substring(1)))) {
                send(ex, 200, type(path), Files.readAllBytes(dir.resolve(path.substring(1))));
            } else if (path.equals("/landing")) {
                send(ex, 200, "text/html; charset=utf-8", LANDING);
            } else if (TRACKING.contains(path)
                    || (method.equals("POST") && host.equals("sdk-reports.example") && path.equals("/sdk_exception"))) {
                send(ex, 200, "text/plain", "");
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        }
    }

    static String param(String query, String name) {
        if (query != null) {
            for (String part : query.split("&")) {
                if (part.startsWith(name + "=")) {
                    return part.substring(name.length() + 1);
                }
            }
        }
        return "";
    }

    static String type(String path) {
        return path.endsWith(".png") ? "image/png" : path.endsWith(".gif") ? "image/gif"
                : path.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The raw text of each member of a JSON object: {"0": {...}} maps "0" to "{...}". */
    static Map<String, String> members(String json) {
        Map<String, String> map = new HashMap<>();
        int i = skip(json, json.indexOf('{') + 1);
        while (json.charAt(i) == '"') {
            int keyEnd = end(json, i);
            int start = skip(json, skip(json, keyEnd) + 1);
            int stop = end(json, start);
            map.put(json.substring(i + 1, keyEnd - 1), json.substring(start, stop).trim());
            i = skip(json, stop);
            i = skip(json, json.charAt(i) == ',' ? i + 1 : i);
        }
        return map;
    }

    static int skip(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    /** The index just after the JSON value (string, object, array or literal) that starts at i. */
    static int end(String s, int i) {
        int depth = 0;
        boolean inString = false;
        for (int j = i; j < s.length(); j++) {
            char c = s.charAt(j);
            if (inString) {
                if (c == '\\') {
                    j++;
                } else if (c == '"') {
                    inString = false;
                    if (depth == 0) {
                        return j + 1;
                    }
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                if (depth == 0) {
                    return j;
                }
                if (--depth == 0) {
                    return j + 1;
                }
            } else if (c == ',' && depth == 0) {
                return j;
            }
        }
        return s.length();
    }
}
