package com.welrarex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the vendor's server (licence, device report, activation, unbind, picture report,
 * daily records, model files), for the tests and the example only: an HTTP server on 127.0.0.1
 * answering each path ReportClient calls. As a licence server it refuses every token, device,
 * activation and unbind request. Picture reports and daily records are accepted and kept in
 * pictures and records; model files are served from the folder it is given.
 */
public class VendorServer implements Closeable {
    private static final String REFUSED = "{\"ok\":false,\"msg\":\"device not licensed\"}";
    private static final String ACCEPTED = "{\"ok\":true,\"msg\":\"\"}";

    /** Each reported picture's fields (sku, sn, hq) and its size in bytes ("size"). */
    public final List<Map<String, String>> pictures = new CopyOnWriteArrayList<>();
    /** Each uploaded daily record's fields. */
    public final List<Map<String, String>> records = new CopyOnWriteArrayList<>();
    /** The path of every request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private final File modelDir;

    public VendorServer(File modelDir) throws IOException {
        this.modelDir = modelDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to give ReportClient.setBaseUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> fields = parse(exchange.getRequestURI().getRawQuery());
        if (path.startsWith("/token/get/") || path.equals("/device/info") || path.equals("/device/activate")
                || path.equals("/sb_app/jb")) {
            reply(exchange, 200, REFUSED.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/picture/upload")) {
            fields.put("size", String.valueOf(body.length));
            pictures.add(fields);
            reply(exchange, 200, ACCEPTED.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/record/upload")) {
            fields.putAll(parse(new String(body, StandardCharsets.UTF_8)));
            records.add(fields);
            reply(exchange, 200, ACCEPTED.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/model/") && new File(modelDir, path.substring(7)).isFile()) {
            reply(exchange, 200, Files.readAllBytes(new File(modelDir, path.substring(7)).toPath()));
        } else {
            reply(exchange, 404, new byte[0]);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> fields = Collections.synchronizedMap(new HashMap<>());
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, int code, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
