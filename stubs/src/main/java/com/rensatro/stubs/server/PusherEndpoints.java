/*
 * Stand-in for the app's server: pusher endpoints (live init, start/stop/status, flux, chat send
 * and history published over MQTT, muting, visitor speak, commodity explanations, overlay
 * contents and positions, product slide and lists, anchors, stickers).
 */
package com.rensatro.stubs.server;

import static com.rensatro.stubs.server.HomeEndpoints.find;
import static com.rensatro.stubs.server.StandInServer.map;
import static com.rensatro.stubs.server.StandInServer.now;
import static com.rensatro.stubs.server.StandInServer.ok;
import static com.rensatro.stubs.server.StandInServer.page;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PusherEndpoints {

    static final String COMMON_TOPIC = "live/common";
    /** Per room: chat history (ChatMsg-shaped), explanation records, overlay contents. */
    final Map<String, List<Map<String, Object>>> chats = new HashMap<>();
    final List<Map<String, Object>> explains = new ArrayList<>();
    final Map<String, Map<String, String>> aux = new HashMap<>();
    final List<Map<String, Object>> stickers = new ArrayList<>();
    private final StandInServer s;

    PusherEndpoints(StandInServer s) {
        this.s = s;
        for (int i = 1; i <= 8; i++) {
            stickers.add(map("id", "m" + i, "name", "Sticker " + i, "icon", s.pic, "url", s.baseUrl() + "stickers/m" + i + ".zip"));
        }
        s.on("live/live-init", r -> {
            Map<String, Object> room = s.room.room(r);
            String id = (String) room.get("id");
            Map<String, Object> u = s.account.user(r);
            List<Map<String, Object>> viewers = s.room.viewers.get(id);
            Map<String, String> a = aux(id);
            return ok("topic", topic(id), "commonTopic", COMMON_TOPIC, "clientId", "anchor-" + id + "-" + s.newId(),
                    "head_url", u.get("avatar"), "fans_num", String.valueOf(s.tools.fans(r).size()),
                    "like_num", String.valueOf(room.getOrDefault("likes", 0)), "popularity", String.valueOf(viewers.size() * 10),
                    "spectator", String.valueOf(viewers.size()), "spectator_online", String.valueOf(viewers.size()),
                    "content", room.get("content"), "welcome", "Welcome to " + room.get("title"),
                    "live_gifts", true, "visitor_speak", room.get("visitor_speak"),
                    "lev", map("current", map("lev", 1, "star", 0)), "vip", users(viewers, true), "online_user", users(viewers, false),
                    "shareInfo", room.get("share_info"), "union_url", s.baseUrl() + "union/" + id, "pk_show", true, "acc_show", true,
                    "never_receive", 1, "acc_never_receive", 1, "isSysMain", false,
                    "activity", s.tools.contestOf(room), "streamer", json(a.get("2")), "define", map("list", define(room)),
                    "products_position", json(a.getOrDefault("product_position", a.get("6"))), "products", slideProducts(room, a.get("6")),
                    "live", anchorsShown(id, a), "union_live", null);
        });
        s.on("live/startLive", r -> {
            Map<String, Object> room = s.room.room(r);
            if (room.get("live_status").equals(1) && room.get("push_device").equals(2)) {
                throw new StandInServer.Fail(50000010, "Streaming from the PC");
            }
            room.put("live_status", 1);
            room.put("status", "Live");
            room.put("push_device", 3);
            room.put("start_time", now());
            if (r.get("repay") != null) {
                room.put("repay", r.get("repay"));
            }
            List<Map<String, Object>> v = s.room.viewers.get(room.get("id"));
            s.publish(topic((String) room.get("id")), chat("system", "System", 58, null,
                    "popularity", String.valueOf(v.size() * 10), "fansNum", String.valueOf(s.tools.fans(r).size()),
                    "userCount", String.valueOf(v.size()), "online", String.valueOf(v.size())));
            return ok();
        });
        s.on("live/live-isLive", r -> ok("is_live", s.room.room(r).get("live_status").equals(1)));
        s.on("live/stopLive", r -> {
            Map<String, Object> room = s.room.room(r);
            long start = ((Number) room.get("start_time")).longValue();
            boolean wasLive = room.get("live_status").equals(1);
            long secs = wasLive ? now() - start : 0;
            room.put("live_status", 2);
            room.put("status", "Ended");
            room.put("push_device", 0);
            String id = (String) room.get("id");
            int explained = 0;
            for (Map<String, Object> e : explains) {
                if (e.get("live_id").equals(id) && ((Number) e.get("start_at")).longValue() >= start) {
                    explained++;
                }
            }
            String time = String.format("%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
            if (wasLive) {
                s.room.records.add(0, map("id", s.newId(), "live_id", id, "wid", room.get("wid"), "title", room.get("title"),
                        "duration", String.valueOf(secs), "start_at", start, "end_at", now(), "explain_num", explained,
                        "first_frame_graph", room.get("pic_path"), "num_visitors", s.room.viewers.get(id).size(),
                        "pay_type", room.get("pay_type"), "price", String.valueOf(room.get("price")), "benefit", room.get("benefit"),
                        "show", 1, "play_url", s.baseUrl() + "playback/" + id + ".mp4",
                        "share", room.get("share_info"), "type_options", RoomEndpoints.payTypes()));
            }
            return ok("time_str", time, "play_num", String.valueOf(s.room.viewers.get(id).size()),
                    "new_concerns", String.valueOf(s.tools.fans(r).size()), "new_gifts", String.valueOf(s.tools.gifts(r)), "new_order", "0",
                    "head_url", s.account.user(r).get("avatar"), "open_record", wasLive,
                    "census_url", s.baseUrl() + "census/" + id);
        });
        s.on("live/liveFlux-availableFlux", r -> {
            Map<String, Object> room = s.room.room(r);
            return ok("isUseMerchantFlux", false, "flux", map("number", String.valueOf(fluxLeft(room)), "unit", "GB"));
        });

        s.on("community/liveClass-addLive", r -> {
            Map<String, Object> room = s.room.room(r);
            Map<String, Object> msg = StandInServer.GSON.fromJson(r.get("msg", "{}"), Map.class);
            Map<String, Object> u = s.account.user(r);
            Map<String, Object> c = chat((String) u.get("user_id"), (String) u.get("name"),
                    ((Number) msg.getOrDefault("type", 1)).intValue(), (String) msg.get("content"));
            c.put("avatar", u.get("avatar"));
            chats.computeIfAbsent((String) room.get("id"), k -> new ArrayList<>()).add(c);
            s.publish(topic((String) room.get("id")), c);
            return ok();
        });
        s.on("community/liveClass-barrage", r -> StandInServer.all(chats.getOrDefault(s.room.room(r).get("id"), new ArrayList<>())));
        s.on("live/live-setCanTalk", r -> {
            Map<String, Object> v = find(s.room.viewers.get(s.room.room(r).get("id")), "id", r.get("set_user_id"));
            if (v == null) {
                throw new StandInServer.Fail(StandInServer.REFUSED, "No such viewer");
            }
            v.put("can_speak", r.get("can_speak", "1"));
            return ok();
        });
        s.on("live/live-prohibitSpeakersList", r -> {
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> v : s.room.viewers.get(s.room.room(r).get("id"))) {
                if ("0".equals(v.get("can_speak"))) {
                    l.add(v);
                }
            }
            return page(l, r);
        });
        s.on("live/live-visitorSpeak", r -> {
            s.room.room(r).put("visitor_speak", r.num("value", 1));
            return ok();
        });

        s.on("live/explain-create", r -> {
            Map<String, Object> room = s.room.room(r);
            Map<String, Object> p = find(s.home.products, "id", r.get("product_id"));
            if (p == null) {
                throw new StandInServer.Fail(StandInServer.REFUSED, "No such product");
            }
            long start = Long.parseLong(r.get("start_at")), end = Long.parseLong(r.get("end_at"));
            long live = ((Number) room.get("start_time")).longValue();
            explains.add(0, map("id", s.newId(), "live_id", room.get("id"), "wid", room.get("wid"), "start_at", start, "end_at", end,
                    "time_offset_start", (int) (start - live), "time_offset_end", (int) (end - live),
                    "start_time", clock(start - live), "end_time", clock(end - live), "total_time", clock(end - start),
                    "product_type", r.num("type", 1), "product_id", p.get("id"), "product", p));
            return ok();
        });
        s.on("live/explain-list", r -> {
            Map<String, Object> room = s.room.room(r);
            Map<String, Object> rec = find(s.room.records, "id", r.get("playback_id"));
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> e : explains) {
                long at = ((Number) e.get("start_at")).longValue();
                if (e.get("live_id").equals(room.get("id")) && (rec == null
                        || at >= ((Number) rec.get("start_at")).longValue() && at <= ((Number) rec.get("end_at")).longValue())) {
                    l.add(e);
                }
            }
            return page(l, r, "url", s.baseUrl() + "docs/explain");
        });
        s.on("live/explain-delete", r -> {
            if (!explains.remove(find(explains, "id", r.get("explain_id")))) {
                throw new StandInServer.Fail(StandInServer.REFUSED, "No such explanation");
            }
            return ok();
        });

        s.on("live/live-auxiliaryFunc", r -> {
            String id = (String) s.room.room(r).get("id");
            aux(id).put(r.get("type", "0"), r.get("content", ""));
            return ok();
        });
        s.on("live/live-AuxiliaryDefine", r -> {
            // the ads on screen: the room's list keeps every ad, those posted shown with their place
            List<Map<String, Object>> shown = StandInServer.GSON.fromJson(r.get("list", "[]"), List.class);
            List<Map<String, Object>> l = define(s.room.room(r));
            for (Map<String, Object> d : l) {
                d.put("is_show", 0);
                for (Map<String, Object> e : shown) {
                    if (((Number) e.get("id")).intValue() == ((Number) d.get("id")).intValue()) {
                        d.putAll(e);
                    }
                }
            }
            aux((String) s.room.room(r).get("id")).put("define", StandInServer.GSON.toJson(l));
            return ok();
        });
        s.on("live/live-setAuxiliaryDefineList", r -> {
            aux((String) s.room.room(r).get("id")).put("define", r.get("list", "[]"));
            return ok();
        });
        s.on("live/live-auxProPosition", r -> {
            aux((String) s.room.room(r).get("id")).put("product_position", r.get("content", ""));
            return ok();
        });
        s.on("live/live-auxLivePosition", r -> {
            aux((String) s.room.room(r).get("id")).put("anchor_position", r.get("content", ""));
            return ok();
        });
        s.on("community/liveClass-productSlide", r -> {
            Map<String, Object> room = s.room.room(r);
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> e : explains) {
                if (e.get("live_id").equals(room.get("id")) && !l.contains(e.get("product"))) {
                    l.add((Map<String, Object>) e.get("product"));
                }
            }
            return StandInServer.all(l, "is_show", !l.isEmpty());
        });
        s.on("community/liveClass-productList", r -> page(s.home.productsOf(s.wid(r), r.get("keywords")), r));
        s.on("community/liveClass-productTypeNew", r -> StandInServer.all(List.of(
                map("id", "1", "name", "Products", "type", 1, "group_id", r.get("group_id")))));
        s.on("live/live-lmList", r -> {
            String id = r.get("live_id", r.get("video_id"));
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> o : s.room.rooms) {
                if (!o.get("id").equals(id)) {
                    l.add(anchor(o));
                }
            }
            return page(l, r);
        });
        s.on("live/live-getMagicExpression", r -> page(stickers, r));
    }

    static String topic(String liveId) {
        return "live/" + liveId;
    }

    /** A ChatMsg-shaped message: sender, and msg {type, content, extra pairs}. */
    static Map<String, Object> chat(String userId, String name, int type, String content, Object... kv) {
        Map<String, Object> msg = map("type", type, "content", content);
        msg.putAll(map(kv));
        return map("id", String.valueOf(System.nanoTime()), "user_id", userId, "name", name, "can_speak", 1,
                "only_self", false, "time", now(), "msg", msg);
    }

    Map<String, String> aux(String liveId) {
        return aux.computeIfAbsent(liveId, k -> new LinkedHashMap<>());
    }

    static Map<String, Object> anchor(Map<String, Object> room) {
        return map("id", room.get("id"), "xuid", room.get("user_id"), "name", room.get("group_name"), "icon", room.get("pic_path"),
                "thumb_pic", room.get("pic_path"), "popularity", "0", "live_status", room.get("live_status"),
                "is_show", false, "top", -1f, "left", -1f, "title", room.get("title"), "wid", room.get("wid"));
    }

    private static Object json(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        return JsonParser.parseString(s);
    }

    private static Map<String, Object> users(List<Map<String, Object>> viewers, boolean vipOnly) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> v : viewers) {
            if (!vipOnly || Boolean.TRUE.equals(v.get("is_vip"))) {
                l.add(v);
            }
        }
        return map("list", l, "total", l.size());
    }

    /**
     * The room's picture ads as saved; before any is saved, its merchant's products' pictures, each
     * linking to its product, none shown.
     */
    private List<Map<String, Object>> define(Map<String, Object> room) {
        String saved = aux((String) room.get("id")).get("define");
        if (saved != null) {
            return StandInServer.GSON.fromJson(saved, List.class);
        }
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> p : s.home.productsOf((String) room.get("wid"), null)) {
            l.add(map("id", Integer.parseInt((String) p.get("id")), "picUrl", p.get("pic"), "link", p.get("url"),
                    "link_type", p.get("product_type"), "goods_name", p.get("name"), "originWidth", 25, "originHeight", 25,
                    "scale", 1, "is_show", 0));
        }
        return l;
    }

    /** The products the anchor put in the commodity column (type 6 content), in its order. */
    private List<Object> slideProducts(Map<String, Object> room, String content) {
        List<Object> l = new ArrayList<>();
        if (content == null || content.isEmpty()) {
            return l;
        }
        for (JsonElement e : JsonParser.parseString(content).getAsJsonObject().getAsJsonArray("products")) {
            Map<String, Object> p = find(s.home.products, "id", e.getAsJsonObject().get("id").getAsString());
            if (p != null) {
                Map<String, Object> c = new LinkedHashMap<>(p);
                c.put("is_show", e.getAsJsonObject().get("is_show").getAsBoolean());
                c.put("order_num", l.size());
                l.add(c);
            }
        }
        return l;
    }

    /** The anchors the anchor card list holds (type 7 content), with the last reported position. */
    private List<Object> anchorsShown(String liveId, Map<String, String> a) {
        List<Object> l = new ArrayList<>();
        String content = a.get("7");
        if (content == null || content.isEmpty()) {
            return l;
        }
        String pos = a.get("anchor_position");
        for (JsonElement e : JsonParser.parseString(content).getAsJsonArray()) {
            Map<String, Object> o = find(s.room.rooms, "id", e.getAsJsonObject().get("id").getAsString());
            if (o == null) {
                continue;
            }
            Map<String, Object> an = anchor(o);
            an.putAll(StandInServer.GSON.fromJson(e, Map.class));
            if (pos != null && !pos.isEmpty() && !"null".equals(pos)) {
                for (JsonElement p : JsonParser.parseString(pos).getAsJsonArray()) {
                    if (p.getAsJsonObject().get("id").getAsString().equals(an.get("id"))) {
                        an.putAll(StandInServer.GSON.fromJson(p, Map.class));
                    }
                }
            }
            l.add(an);
        }
        return l;
    }

    /** 100 GB a merchant, less 1 GB for each started hour its rooms were live. */
    private long fluxLeft(Map<String, Object> room) {
        long used = 0;
        for (Map<String, Object> p : s.room.records) {
            if (p.get("wid").equals(room.get("wid"))) {
                used += (((Number) p.get("end_at")).longValue() - ((Number) p.get("start_at")).longValue() + 3599) / 3600;
            }
        }
        return Math.max(0, 100 - used);
    }

    private static String clock(long secs) {
        secs = Math.max(0, secs);
        return String.format("%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
    }
}
