/*
 * Stand-in for the app's backend server, which can't be had: one in-memory store behind every
 * host name in the app (stubs/hosts), over http on 127.0.0.1:80 and https on 127.0.0.1:443.
 * It routes on path and action only ("/app/forum.php?Login" is action Login whatever the host),
 * reads form-encoded POST parameters and answers JSON computed from the store. Files that the
 * store holds (seed pictures, uploaded pictures and voice) are served back by GET under /app/upload/,
 * and the medical image pictures under /system/ajaxDone/uploads/.
 *
 * Settings (system properties): stub.seed (default stubs/seed/seed.json), stub.keystore and
 * stub.keystore.password (the https key, made at build time), stub.code.seconds (how long a
 * verification code holds, default 600). Tests start it once per run with
 * ensureStarted(); `main` starts it on its own.
 */
package com.jalnonia.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {

    /** Where the medical image pictures lie on the site; they are served from the store's files. */
    private static final String MEDICAL_UPLOADS = "/system/ajaxDone/uploads/";

    private static Store store;

    private BackendServer() {
    }

    /** Starts the stand-in once; later calls return the same store. */
    public static synchronized Store ensureStarted() throws Exception {
        if (store == null) {
            Store loaded = Store.load(Paths.get(System.getProperty("stub.seed", "stubs/seed/seed.json")));
            Actions actions = new Actions(loaded);
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            for (HttpServer server : new HttpServer[]{http, https}) {
                server.createContext("/", exchange -> handle(exchange, loaded, actions));
                server.setExecutor(Executors.newCachedThreadPool());
                server.start();
            }
            store = loaded;
        }
        return store;
    }

    public static void main(String[] args) throws Exception {
        ensureStarted();
        System.out.println("backend stand-in listening on 127.0.0.1:80 and :443");
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("stub.keystore.password", "stubpass").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-keys/server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange exchange, Store store, Actions actions) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith(MEDICAL_UPLOADS)) {
                path = "/app/" + Store.FILES + path.substring(MEDICAL_UPLOADS.length());
            }
            if (path.startsWith("/app/" + Store.FILES)) {
                byte[] file = store.file(path.substring("/app/".length()));
                answer(exchange, file == null ? 404 : 200, "application/octet-stream", file);
                return;
            }
            String query = exchange.getRequestURI().getRawQuery();
            String action = path.substring(path.lastIndexOf('/') + 1) + "?" + (query == null ? "" : query.split("&")[0]);
            if (!(exchange instanceof HttpsExchange)) {
                store.plainActions.add(action);
            }
            Map<String, String> params = form(exchange.getRequestBody());
            params.put("host", exchange.getRequestHeaders().getFirst("Host"));
            String json = store.downPage != null ? store.downPage : actions.answer(action, params);
            answer(exchange, json == null ? 404 : 200, "text/html; charset=utf-8",
                    json == null ? null : json.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer(exchange, 500, "text/plain", null);
        }
    }

    private static Map<String, String> form(InputStream body) throws IOException {
        Map<String, String> params = new HashMap<>();
        String text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
