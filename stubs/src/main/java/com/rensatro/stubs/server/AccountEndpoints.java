/*
 * Stand-in for the app's server: account and base endpoints (verification code, login, platforms,
 * version check, file upload, log token).
 */
package com.rensatro.stubs.server;

import static com.rensatro.stubs.server.StandInServer.map;
import static com.rensatro.stubs.server.StandInServer.ok;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class AccountEndpoints {

    final Map<String, String> codes = new HashMap<>();
    /** Users by phone; each a LoginInfo-shaped map. */
    final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final List<Map<String, Object>> platforms = new ArrayList<>();
    /** Tabs and create right by phone, set by setRights; an account not set has them all. */
    final Map<String, Map<String, Object>> rights = new HashMap<>();
    /** The latest app version (VersionInfo fields version, content, url), set by setLatestVersion. */
    volatile Map<String, Object> latest;
    private final StandInServer s;
    private final Random random = new Random();
    private String lastPhone = "13800000000";

    AccountEndpoints(StandInServer s) {
        this.s = s;
        platforms.add(map("platform_id", "1", "name", "Main platform", "icon", "", "wid", "101", "merchant_name", "Main shop"));
        platforms.add(map("platform_id", "2", "name", "Second platform", "icon", "", "wid", "102", "merchant_name", "Second shop"));
        s.on("app/user/getCode-common", r -> {
            String phone = r.get("phone", "");
            if (!phone.matches("1\\d{10}")) {
                throw new StandInServer.Fail(StandInServer.REFUSED, "Invalid phone number");
            }
            codes.put(phone, String.format("%06d", random.nextInt(1000000)));
            return ok();
        });
        s.on("app/user/login-common", r -> {
            String phone = r.get("phone", "");
            String code = codes.get(phone);
            if (code == null || !code.equals(r.get("code"))) {
                throw new StandInServer.Fail(StandInServer.REFUSED, "Wrong verification code");
            }
            codes.remove(phone);
            return login(phone, platforms.get(0));
        });
        s.on("app/user/login-list", r -> {
            for (Map<String, Object> p : platforms) {
                p.put("num", s.room.roomsOf(user(r).get("user_id")).size());
            }
            return StandInServer.page(platforms, r);
        });
        s.on("app/user/login-switch", r -> {
            String id = r.get("platform_id");
            for (Map<String, Object> p : platforms) {
                if (p.get("platform_id").equals(id)) {
                    return login(r.get("account", lastPhone), p);
                }
            }
            throw new StandInServer.Fail(StandInServer.REFUSED, "No such platform");
        });
        s.on("app/user/checkUpdate", r -> {
            String ver = r.headers.getOrDefault("ver", "0");
            if (latest == null || compare((String) latest.get("version"), ver) <= 0) {
                return ok("is_update", false, "version", ver);
            }
            Map<String, Object> m = ok("is_update", true);
            m.putAll(latest);
            return m;
        });
        s.on("app/log/log-token", r -> {
            user(r).put("log_token", r.get("token"));
            return ok();
        });
        s.on("file/upload", r -> {
            if (r.file == null) {
                throw new StandInServer.Fail(StandInServer.REFUSED, "No file");
            }
            String url = s.store(r.fileName, r.fileType, r.file);
            return ok("imgUrl", url, "url", url, "name", r.fileName);
        });
    }

    private Map<String, Object> login(String phone, Map<String, Object> platform) {
        Map<String, Object> u = users.computeIfAbsent(phone, p -> map("user_id", s.newId(), "avatar", "",
                "name", "Anchor " + p.substring(p.length() - 4), "phone", p, "is_auth", false));
        String token = "token-" + s.newId();
        tokens.put(token, phone);
        lastPhone = phone;
        String wid = (String) platform.get("wid");
        u.put("wid", wid);
        u.put("merchant_name", platform.get("merchant_name"));
        u.put("platform_id", platform.get("platform_id"));
        u.put("title", platform.get("name"));
        u.put("num", s.room.roomsOf(u.get("user_id")).size());
        u.put("total", platforms.size());
        u.put("access_token", token);
        u.put("api", s.baseUrl().substring(0, s.baseUrl().length() - 1));
        u.put("tcp_url", s.startBroker());
        Map<String, Object> tab = new LinkedHashMap<>(rights(phone));
        tab.remove("can_create");
        u.put("tab", tab);
        Map<String, Object> m = ok();
        m.putAll(u);
        m.remove("log_token");
        return m;
    }

    /** Compares dotted version numbers: "1.10" is above "1.9". */
    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int num(String s) {
        return s.matches("\\d+") ? Integer.parseInt(s) : 0;
    }

    Map<String, Object> rights(String phone) {
        return rights.getOrDefault(phone, map("show_community", true, "show_live", true, "show_video", true, "can_create", true));
    }

    /** The user the request's access_token header names, else the last one logged in. */
    Map<String, Object> user(StandInServer.Req r) {
        String phone = tokens.getOrDefault(r.headers.getOrDefault("access_token", ""), lastPhone);
        return users.computeIfAbsent(phone, p -> map("user_id", s.newId(), "avatar", "",
                "name", "Anchor " + p.substring(p.length() - 4), "phone", p, "is_auth", false, "wid", "101"));
    }
}
