// Stand-in for the app's backend: an HTTPS server on 127.0.0.1:443 that answers the app's calls
// from the seed file beside it (see Backend for the rules). The host names the app calls reach it
// through the JVM's hosts file and trust store settings, which the build passes.
package com.valdania.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {

    private static final String HOST = "127.0.0.1";
    private static final int PORT = 443;
    private static final String PASSWORD = "changeit";

    // set once this class loader has started the server or found the port taken
    private static boolean running;

    /**
     * Starts the server and keeps running until the process is stopped.
     */
    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    /**
     * Starts the server once per JVM. When the port is already bound, by an earlier start from
     * another class loader or by a server started on its own, that one is taken as running. The
     * seed is read from stubs/backend/seed.json and the key from target/backend.p12, relative to
     * the working directory, unless the system properties backend.seed and backend.keystore name
     * other files.
     */
    public static synchronized void start() {
        if (running) {
            return;
        }
        try {
            final Backend backend = new Backend(Backend.load(Paths.get(System.getProperty("backend.seed", "stubs/backend/seed.json"))));
            final HttpsServer https = HttpsServer.create(new InetSocketAddress(HOST, PORT), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    answer(backend, exchange);
                }
            });
            // The dispatcher thread takes its daemon flag from the thread that starts it, so
            // starting from a daemon thread keeps the server from holding a test JVM open.
            Thread starter = new Thread(new Runnable() {
                @Override
                public void run() {
                    https.start();
                }
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
            running = true;
            System.out.println("backend: listening on https://" + HOST + ":" + PORT + "/");
        } catch (BindException e) {
            running = true;
            System.out.println("backend: " + HOST + ":" + PORT + " is already bound, taken as the running backend");
        } catch (Exception e) {
            throw new IllegalStateException("backend: cannot start", e);
        }
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/backend.p12"))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Calls are named by the path's service and method, whatever comes before them, e.g.
     * /be-prod/rest/client/userService/v01/checkOut is "userService/checkOut". A refused call
     * answers 500 with the exception as its body, a bad sign token 401, an unknown path 404.
     */
    private static void answer(Backend backend, HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json;charset=UTF-8";
        String text;
        try {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            String call = parts.length < 3 ? "" : parts[parts.length - 3] + "/" + parts[parts.length - 1];
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object answer = backend.call(call, query(exchange.getRequestURI().getRawQuery()), body);
            if (answer instanceof String) {
                type = "text/plain;charset=UTF-8";
                text = (String) answer;
            } else {
                text = answer == null ? "" : Backend.GSON.toJson(answer);
            }
        } catch (UnsupportedOperationException e) {
            status = 404;
            text = e.getMessage();
        } catch (SecurityException e) {
            status = 401;
            text = e.getMessage();
        } catch (RuntimeException e) {
            status = 500;
            text = e.toString();
        }
        System.out.println("backend: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status
                + (status == 200 ? "" : " " + text));
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Query parameters, URL-decoded. Values the app sends raw decode to themselves.
     */
    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }
}
