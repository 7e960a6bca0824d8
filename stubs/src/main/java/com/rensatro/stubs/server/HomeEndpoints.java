/*
 * Stand-in for the app's server: home tab endpoints (room list and liveCan, merchants, products,
 * shops, materials, video trends and octopus collection, strategies, protocol, certification).
 */
package com.rensatro.stubs.server;

import static com.rensatro.stubs.server.StandInServer.map;
import static com.rensatro.stubs.server.StandInServer.ok;
import static com.rensatro.stubs.server.StandInServer.page;

import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HomeEndpoints {

    final List<Map<String, Object>> merchants = new ArrayList<>();
    final List<Map<String, Object>> products = new ArrayList<>();
    final List<Map<String, Object>> shops = new ArrayList<>();
    final List<Map<String, Object>> materials = new ArrayList<>();
    final List<Map<String, Object>> trends = new ArrayList<>();
    final List<Map<String, Object>> strategies = new ArrayList<>();
    final List<Map<String, Object>> materialTypes = new ArrayList<>();
    final List<Map<String, Object>> vipLevels = new ArrayList<>();

    HomeEndpoints(StandInServer s) {
        String[][] ms = {{"101", "Main shop", "1"}, {"103", "Branch shop", "1"}, {"102", "Second shop", "2"}};
        for (String[] m : ms) {
            merchants.add(map("wid", m[0], "logo", s.pic, "name", m[1], "url", s.baseUrl() + "shop/" + m[0], "unid", "u" + m[0],
                    "platform_id", m[2]));
            for (int i = 1; i <= 12; i++) {
                String id = m[0] + "0" + (i < 10 ? "0" : "") + i;
                products.add(map("id", id, "wid", m[0], "name", m[1] + " product " + i, "pic", s.pic,
                        "price", String.valueOf(10 * i), "actual_amount", String.valueOf(10 * i - 1),
                        "product_type", 1, "pay_type", 1, "self_type", 0, "is_show", true, "is_drainage", false,
                        "url", s.baseUrl() + "product/" + id, "sort", i));
            }
            for (int i = 1; i <= 25; i++) {
                shops.add(map("id", m[0] + "-s" + i, "wid", m[0], "name", m[1] + " store " + i, "logo", s.pic,
                        "tagline", "Open 9:00-21:00", "distance", (i * 130) + "m", "address", i + " Market Street"));
            }
        }
        materialTypes.add(map("label", "Commodity", "value", 1, "unit", " items"));
        materialTypes.add(map("label", "Moments", "value", 2, "unit", " posts"));
        for (int i = 1; i <= 3; i++) {
            strategies.add(map("id", "st" + i, "title", "Live strategy " + i,
                    "content", "<p style=\"color:#333\">Strategy " + i + ": prepare lights, products and an opening line.</p>"));
        }
        String[] colors = {"#9E9E9E", "#4CAF50", "#2196F3", "#9C27B0", "#FF9800"};
        for (int i = 0; i < colors.length; i++) {
            vipLevels.add(map("name", "VIP" + i, "lev", i, "grade", "V" + i, "medal", s.pic, "medal_unactivated", s.pic,
                    "picture_widget", s.pic, "icon", s.pic, "color", colors[i]));
        }

        s.on("live/liveCan", r -> ok("can_create", s.account.rights((String) s.account.user(r).get("phone")).get("can_create")));
        s.on("live/liveList-roomList", r -> page(s.room.roomsOf(s.account.user(r).get("user_id")), r));
        s.on("app/user/live-init", r -> page(vipLevels, r));
        s.on("app/user/live-merchant", r -> StandInServer.all(merchantsOf(s, r)));
        s.on("live/live-merchantList", r -> page(merchantsOf(s, r), r));
        s.on("community/hotProduct-list", r -> page(productsOf(s.wid(r), r.get("keywords")), r));
        s.on("community/liveClass-nearbyShopList", r -> {
            List<Map<String, Object>> l = new ArrayList<>();
            String kw = r.get("keywords", "");
            for (Map<String, Object> m : shops) {
                if (m.get("wid").equals(s.wid(r)) && ((String) m.get("name")).contains(kw)) {
                    l.add(m);
                }
            }
            return page(l, r);
        });

        s.on("market/material-init", r -> page(materialTypes, r, "can_post", true));
        s.on("market/material-home", r -> {
            Map<String, Object> me = s.account.user(r);
            String userId = r.get("user_id", (String) me.get("user_id"));
            Map<String, Object> owner = userById(s, userId);
            List<Map<String, Object>> tab = new ArrayList<>();
            for (Map<String, Object> t : materialTypes) {
                Map<String, Object> label = new java.util.LinkedHashMap<>(t);
                label.put("num", materialsOf((Integer) t.get("value"), s.wid(r), userId).size());
                tab.add(label);
            }
            return ok("name", owner.get("name"), "logo", owner.get("avatar"), "own", userId.equals(me.get("user_id")), "tab", tab);
        });
        // No user_id is the requesting user's own home; "0" is everyone, as the circle sends.
        s.on("market/material-list", r -> page(materialsOf(r.num("type", 1), s.wid(r),
                r.get("user_id", (String) s.account.user(r).get("user_id"))), r));
        s.on("market/material-post", r -> {
            Map<String, Object> me = s.account.user(r);
            Map<String, Object> m = r.get("id") == null ? null : find(materials, "id", r.get("id"));
            if (m == null) {
                m = map("id", s.newId(), "user_id", me.get("user_id"),
                        "created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
                materials.add(0, m);
            }
            m.put("name", me.get("name"));
            m.put("logo", me.get("avatar"));
            m.put("content", r.get("content", ""));
            m.put("wid", s.wid(r));
            m.put("unid", r.get("unid", ""));
            m.put("type", r.num("type", 1));
            List<String> pics = StandInServer.GSON.fromJson(r.get("pictures", "[]"), new TypeToken<List<String>>() { }.getType());
            m.put("pictures", pics);
            m.put("product", r.get("goods_id") == null ? null : find(products, "id", r.get("goods_id")));
            return ok("info", StandInServer.GSON.toJson(m), "id", m.get("id"));
        });
        s.on("market/material-del", r -> {
            if (!materials.remove(find(materials, "id", r.get("id")))) {
                throw new StandInServer.Fail(StandInServer.REFUSED, "No such material");
            }
            return ok();
        });
        s.on("market/material-info", r -> {
            Map<String, Object> m = find(materials, "id", r.get("id"));
            if (m == null) {
                throw new StandInServer.Fail(StandInServer.REFUSED, "No such material");
            }
            Map<String, Object> p = (Map<String, Object>) m.get("product");
            List<Object> spec = new ArrayList<>();
            if (p != null) {
                spec.add(map("label", "Price", "value", List.of(p.get("price"))));
            }
            return ok("spec", spec, "url", s.baseUrl() + "material/" + m.get("id"), "username", m.get("name"),
                    "thumb_pic", p == null ? s.pic : p.get("pic"), "help_subsidy", null, "yj", null);
        });

        s.on("common/octopus", r -> {
            String content = r.get("content", "");
            Matcher url = Pattern.compile("https?://\\S+").matcher(content);
            if (!url.find()) {
                throw new StandInServer.Fail(StandInServer.REFUSED, "No link found");
            }
            String title = content.replace(url.group(), "").trim();
            Map<String, Object> v = map("id", s.newId(), "wid", s.wid(r), "user_id", s.account.user(r).get("user_id"),
                    "url", url.group(), "thumb", s.pic, "title", title.isEmpty() ? url.group() : title);
            trends.add(0, v);
            return ok("data", v);
        });
        s.on("common/trends-mine", r -> {
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> v : trends) {
                if (v.get("wid").equals(s.wid(r)) && v.get("user_id").equals(s.account.user(r).get("user_id"))) {
                    l.add(v);
                }
            }
            return page(l, r);
        });

        s.on("live/strategy-anchor", r -> page(strategies, r));
        s.on("live/strategy-detail", r -> {
            Map<String, Object> st = find(strategies, "id", r.get("strategy_id"));
            if (st == null) {
                throw new StandInServer.Fail(StandInServer.REFUSED, "No such strategy");
            }
            return ok("title", st.get("title"), "data", StandInServer.GSON.toJson(map("content", st.get("content"))));
        });
        s.on("live/live-serviceAgreement", r -> ok("title", "Live service agreement",
                "content", "<p>Anchors keep to the platform rules while streaming.</p>"));
        s.on("live/live-Authentication", r -> {
            boolean valid = !r.get("name", "").isEmpty() && idCardValid(r.get("id_card", ""));
            if (valid) {
                s.account.user(r).put("is_auth", true);
            }
            return ok("result", String.valueOf(valid));
        });
    }

    /** The merchants of the platform the user is logged in to. */
    private List<Map<String, Object>> merchantsOf(StandInServer s, StandInServer.Req r) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> m : merchants) {
            if (m.get("platform_id").equals(s.account.user(r).getOrDefault("platform_id", "1"))) {
                l.add(m);
            }
        }
        return l;
    }

    List<Map<String, Object>> productsOf(String wid, String keywords) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> p : products) {
            if (p.get("wid").equals(wid) && (keywords == null || ((String) p.get("name")).contains(keywords))) {
                l.add(p);
            }
        }
        return l;
    }

    private List<Map<String, Object>> materialsOf(int type, String wid, String userId) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> m : materials) {
            if (m.get("type").equals(type) && m.get("wid").equals(wid) && (userId.equals("0") || userId.equals(m.get("user_id")))) {
                l.add(m);
            }
        }
        return l;
    }

    private static Map<String, Object> userById(StandInServer s, String id) {
        for (Map<String, Object> u : s.account.users.values()) {
            if (u.get("user_id").equals(id)) {
                return u;
            }
        }
        throw new StandInServer.Fail(StandInServer.REFUSED, "No such user");
    }

    static Map<String, Object> find(List<Map<String, Object>> l, String key, Object value) {
        for (Map<String, Object> m : l) {
            if (String.valueOf(m.get(key)).equals(String.valueOf(value))) {
                return m;
            }
        }
        return null;
    }

    /** An 18-character mainland ID number with a valid check character. */
    private static boolean idCardValid(String id) {
        if (!id.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * w[i];
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }
}
