/*
 * Stand-in for the LorbeMex vendor server, which is not to be had here: an HTTPS server on localhost
 * that answers the app's update check and serves the APK. Not part of the app.
 *
 * Run alone: java -Djavax.net.ssl.keyStore=target/localhost.p12 stubs/com/lorbemex/stubs/VendorServer.java
 *     8443 LATEST_VERSION [MINIMUM_VERSION|-] [APK_FILE]
 * (the key store is made by the build; its password is "changeit").
 */
package com.lorbemex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class VendorServer {
    private VendorServer() {}

    /** Starts the server; minimum and apk may be null. */
    public static HttpsServer start(int port, String latest, String minimum, Path apk) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        String keyStore = System.getProperty("javax.net.ssl.keyStore", System.getProperty("javax.net.ssl.trustStore"));
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/app/version", exchange -> {
            String client = exchange.getRequestHeaders().getFirst("X-App-Version");
            if (client == null) {
                send(exchange, 400, "application/json", "{\"success\":false}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            boolean needsUpdate = compare(client, latest) < 0;
            boolean forceUpdate = minimum != null && compare(client, minimum) < 0;
            String json = "{\"success\":true,\"data\":{\"needs_update\":" + needsUpdate
                    + ",\"force_update\":" + forceUpdate + ",\"server_version\":\"" + latest + "\"}}";
            send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/mobile-app/android", exchange -> {
            if (apk == null || !Files.isRegularFile(apk)) {
                send(exchange, 404, "text/plain", "no APK".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
            }
        });
        server.start();
        return server;
    }

    /** Compares dotted version numbers ("6.4.1" < "6.10"); a missing part counts as 0. */
    static int compare(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(part(x, i), part(y, i));
            if (diff != 0) return diff;
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        if (i >= parts.length) return 0;
        String digits = parts[i].replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        String minimum = args.length > 2 && !"-".equals(args[2]) ? args[2] : null;
        Path apk = args.length > 3 ? Path.of(args[3]) : null;
        start(Integer.parseInt(args[0]), args[1], minimum, apk);
        System.out.println("Vendor server stand-in on https://localhost:" + args[0] + ", latest " + args[1]);
    }
}
