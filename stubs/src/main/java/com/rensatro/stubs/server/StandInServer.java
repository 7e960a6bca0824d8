/*
 * Stand-in for the app's server: a small in-memory HTTP server (JDK HttpServer + Gson) that answers
 * the app's form POSTs from what was posted to it, plus a local mosquitto broker for the chat topics.
 * Replies are the flat JSON the app's models read: {"code":200,"message":..,"servertime":..,<fields>}.
 */
package com.rensatro.stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class StandInServer {

    /** The code the app's BaseResult / BaseResponse users read as success. */
    public static final int OK = 200;
    /** The code of a refusal, which the app shows with the server's message (400 reads as a network error). */
    static final int REFUSED = 40000;
    static final int PAGE = 10;
    static final Gson GSON = new Gson();

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** One request: the form (query string, url-encoded body or multipart text parts), headers, an uploaded file. */
    static final class Req {
        final String path;
        final Map<String, String> form = new LinkedHashMap<>();
        final Map<String, String> headers = new HashMap<>();
        String fileName, fileType;
        byte[] file;

        Req(String path) {
            this.path = path;
        }

        String get(String k) {
            return form.get(k);
        }

        String get(String k, String def) {
            String v = form.get(k);
            return v == null || v.isEmpty() ? def : v;
        }

        int num(String k, int def) {
            try {
                return Integer.parseInt(form.get(k).trim());
            } catch (RuntimeException e) {
                return def;
            }
        }

        boolean flag(String k) {
            String v = form.get(k);
            return "1".equals(v) || "true".equalsIgnoreCase(v);
        }
    }

    /** A reply carrying an error code instead of the normal answer. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer http;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Map<String, Integer> failNext = new ConcurrentHashMap<>();
    private final Map<String, String> failMessage = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> fileTypes = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(1000);
    final AccountEndpoints account;
    final HomeEndpoints home;
    final RoomEndpoints room;
    final PusherEndpoints pusher;
    final ToolsEndpoints tools;
    /** URL of a small placeholder picture this server serves, used for seeded logos and covers. */
    final String pic;
    private Process broker;
    private int brokerPort;
    private File brokerConf;
    private MqttClient publisher;

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64; i++) {
            img.setRGB(i % 8, i / 8, 0x3F8EFC);
        }
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", png);
        pic = store("pic.png", "image/png", png.toByteArray());
        account = new AccountEndpoints(this);
        home = new HomeEndpoints(this);
        room = new RoomEndpoints(this);
        pusher = new PusherEndpoints(this);
        tools = new ToolsEndpoints(this);
        http.start();
    }

    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public synchronized void stop() {
        http.stop(0);
        if (publisher != null) {
            try {
                publisher.disconnect();
                publisher.close();
            } catch (MqttException ignored) {
            }
            publisher = null;
        }
        if (broker != null) {
            broker.destroy();
            try {
                broker.waitFor(5, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            brokerConf.delete();
            broker = null;
        }
    }

    /** Starts mosquitto on a free 127.0.0.1 port (once) and returns its tcp:// URI. */
    public synchronized String startBroker() {
        if (broker == null) {
            try {
                try (ServerSocket s = new ServerSocket(0)) {
                    brokerPort = s.getLocalPort();
                }
                brokerConf = File.createTempFile("mosquitto", ".conf");
                Files.writeString(brokerConf.toPath(),
                        "listener " + brokerPort + " 127.0.0.1\nallow_anonymous true\npersistence false\n");
                broker = new ProcessBuilder("/usr/sbin/mosquitto", "-c", brokerConf.getPath())
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                for (int i = 0; i < 100; i++) {
                    try (Socket ignored = new Socket("127.0.0.1", brokerPort)) {
                        break;
                    } catch (IOException e) {
                        Thread.sleep(50);
                    }
                }
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("mosquitto", e);
            }
        }
        return "tcp://127.0.0.1:" + brokerPort;
    }

    /** Publishes the object as JSON to the topic on the broker (QoS 0). */
    public synchronized void publish(String topic, Object message) {
        try {
            if (publisher == null) {
                publisher = new MqttClient(startBroker(), "stand-in-server", new MemoryPersistence());
                publisher.connect();
            }
            publisher.publish(topic, GSON.toJson(message).getBytes(StandardCharsets.UTF_8), 0, false);
        } catch (MqttException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- test hooks ----

    /** The last verification code sent for the phone by app/user/getCode-common, or null. */
    public String lastCode(String phone) {
        return account.codes.get(phone);
    }

    /** Publishes a newer app version: checkUpdate then offers it to apps whose "ver" header is lower. */
    public void setLatestVersion(String version, String content, String url) {
        account.latest = map("version", version, "content", content, "url", url);
    }

    /** The account's home tabs and create right, which its logins and live/liveCan answer (all true until set). */
    public void setRights(String phone, boolean showCommunity, boolean showLive, boolean showVideo, boolean canCreate) {
        account.rights.put(phone, map("show_community", showCommunity, "show_live", showLive, "show_video", showVideo,
                "can_create", canCreate));
    }

    /** Keeps only the material labels with these values (1 and 2 until set), as material-init and material-home answer. */
    public void keepMaterialLabels(int... values) {
        home.materialTypes.removeIf(t -> Arrays.stream(values).noneMatch(v -> v == (Integer) t.get("value")));
    }

    /** The next request to path (e.g. "live/startLive") is answered with this code and message. */
    public void failNext(String path, int code, String message) {
        failNext.put(path, code);
        failMessage.put(path, message);
    }

    /** The forms posted to path, oldest first. */
    public List<Map<String, String>> received(String path) {
        return received.getOrDefault(path, Collections.emptyList());
    }

    // ---- helpers for the endpoint files ----

    void on(String path, Handler h) {
        routes.put(path, h);
    }

    String newId() {
        return String.valueOf(ids.incrementAndGet());
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** The merchant a request is about: its "wid" field, else the wid header, else the user's. */
    String wid(Req r) {
        String w = r.get("wid", r.headers.get("wid"));
        return w == null || w.isEmpty() ? (String) account.user(r).get("wid") : w;
    }

    /** A success reply with the given key/value pairs at top level. */
    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", OK);
        m.put("message", "success");
        m.put("servertime", now());
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * One page of a ListModel reply. The request's offset is a page cursor (0 = first page; "size"
     * items a page, PAGE when not sent); the reply's offset is the page just served (1 = first),
     * which the app sends back for the next page.
     */
    static Map<String, Object> page(List<?> all, Req r, Object... kv) {
        int size = r.num("size", PAGE);
        int start = Math.max(0, r.num("offset", 0)) * size;
        List<?> list = new ArrayList<>(all.subList(Math.min(start, all.size()), Math.min(start + size, all.size())));
        Map<String, Object> m = ok("list", list, "offset", start / size + 1, "total", all.size(),
                "hasMore", start + list.size() < all.size());
        m.putAll(map(kv));
        return m;
    }

    /** A whole list as a ListModel reply (for calls that send no offset). */
    static Map<String, Object> all(List<?> l, Object... kv) {
        Map<String, Object> m = ok("list", l, "offset", 1, "total", l.size(), "hasMore", false);
        m.putAll(map(kv));
        return m;
    }

    /** Stores an uploaded file; it is served back by GET at the returned URL. */
    String store(String name, String type, byte[] data) {
        String key = "files/" + newId() + "/" + (name == null || name.isEmpty() ? "file" : name);
        files.put(key, data);
        fileTypes.put(key, type == null ? "application/octet-stream" : type);
        return baseUrl() + key;
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        try {
            if ("GET".equals(ex.getRequestMethod()) && files.containsKey(path)) {
                send(ex, 200, fileTypes.get(path), files.get(path));
                return;
            }
            if ("GET".equals(ex.getRequestMethod())) {
                send(ex, 200, "text/html; charset=utf-8", ("<html><body><h3>" + path + "</h3></body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            }
            Req r = new Req(path);
            ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(), v.get(0)));
            parseForm(r.form, ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                parseMultipart(r, body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            } else {
                parseForm(r.form, new String(body, StandardCharsets.UTF_8));
            }
            received.computeIfAbsent(path, k -> Collections.synchronizedList(new ArrayList<>())).add(r.form);
            Handler h = routes.get(path);
            if (h == null) {
                send(ex, 404, "text/plain", ("no endpoint " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object reply;
            Integer fail = failNext.remove(path);
            if (fail != null) {
                reply = ok("code", fail, "message", failMessage.remove(path));
            } else {
                try {
                    synchronized (this) {
                        reply = h.handle(r);
                    }
                } catch (Fail f) {
                    reply = ok("code", f.code, "message", f.getMessage());
                }
            }
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parseForm(Map<String, String> form, String s) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(Req r, byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = attr(head, "name"), fileName = attr(head, "filename");
            if (fileName != null) {
                r.fileName = fileName;
                r.file = data;
                for (String line : head.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) {
                        r.fileType = line.substring(13).trim();
                    }
                }
            } else if (name != null) {
                r.form.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        int i = head.indexOf(" " + key + "=\"");
        if (i < 0) {
            i = head.indexOf(";" + key + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int s = i + key.length() + 3;
        return head.substring(s, head.indexOf('"', s));
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.baseUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }
}
