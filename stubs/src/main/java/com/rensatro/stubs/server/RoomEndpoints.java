/*
 * Stand-in for the app's server: room endpoints (create and edit rooms, pay types, relay of
 * another room, admins and viewers, playback records).
 */
package com.rensatro.stubs.server;

import static com.rensatro.stubs.server.HomeEndpoints.find;
import static com.rensatro.stubs.server.StandInServer.map;
import static com.rensatro.stubs.server.StandInServer.ok;
import static com.rensatro.stubs.server.StandInServer.page;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class RoomEndpoints {

    /** Rooms, newest first; each a LiveRoom-shaped map. */
    final List<Map<String, Object>> rooms = new ArrayList<>();
    /** Viewers of each room (UserInfo-shaped), by room id. */
    final Map<String, List<Map<String, Object>>> viewers = new LinkedHashMap<>();
    /** Admin user ids of each room. */
    final Map<String, List<String>> admins = new LinkedHashMap<>();
    /** Playback records (Playback-shaped), newest first. */
    final List<Map<String, Object>> records = new ArrayList<>();
    private final StandInServer s;

    RoomEndpoints(StandInServer s) {
        this.s = s;
        s.on("live/live-createInit", r -> {
            Map<String, Object> room = find(rooms, "id", r.get("live_id"));
            // Every viewer of a paid room's last live paid for it.
            boolean paidLive = room != null && room.get("pay_type").equals(1) && room.get("live_status").equals(2);
            return ok("type_options", payTypes(), "pay_num", paidLive ? viewers.get(room.get("id")).size() : 0);
        });
        s.on("community/liveClass-postLive", r -> {
            Map<String, Object> merchant = find(s.home.merchants, "wid", r.get("wid"));
            if (merchant == null) {
                throw new StandInServer.Fail(StandInServer.REFUSED, "Choose a merchant");
            }
            String id = s.newId();
            Map<String, Object> u = s.account.user(r);
            Map<String, Object> room = map("id", id, "wid", r.get("wid"), "unid", merchant.get("unid"),
                    "group_id", "g" + id, "group_name", u.get("name"), "merchant_name", merchant.get("name"),
                    "user_id", u.get("user_id"), "start_time", 0L, "live_status", 0, "status", "Not started",
                    "rtmp_url", "rtmp://127.0.0.1/live/" + id, "url", map("origin", "rtmp://127.0.0.1/live/" + id),
                    "is_trans", false, "be_trans_live_name", null, "has_notice", false,
                    "notice_edit", s.baseUrl() + "notice/edit/" + id, "notice_create", s.baseUrl() + "notice/create/" + id,
                    "statistic_url", s.baseUrl() + "statistic/" + id, "order_top_url", s.baseUrl() + "orders/" + id,
                    "paid_user_url", s.baseUrl() + "paid/" + id,
                    "pc_play_obs", List.of("rtmp://127.0.0.1/live/", "pc-" + id), "pc_live_docs", s.baseUrl() + "docs/obs",
                    "push_device", 0, "redpaper_show", true, "visitor_speak", 1);
            edit(room, r);
            rooms.add(0, room);
            List<Map<String, Object>> v = new ArrayList<>();
            for (int i = 1; i <= 12; i++) {
                v.add(map("id", id + "-v" + i, "user_id", id + "-v" + i, "name", "Viewer " + i, "thumb_pic", s.pic,
                        "is_focus", i % 2 == 0, "lev", String.valueOf(i % 5), "rank", i, "total", String.valueOf(130 - 10 * i),
                        "is_vip", i % 3 == 0, "can_speak", "1"));
            }
            viewers.put(id, v);
            admins.put(id, new ArrayList<>());
            return ok("id", id);
        });
        s.on("community/liveClass-updateBatch", r -> {
            edit(room(r), r);
            return ok();
        });

        s.on("community/liveClass-transList", r -> {
            Map<String, Object> room = room(r);
            List<Map<String, Object>> l = new ArrayList<>();
            Map<String, Object> ongoing = null;
            for (Map<String, Object> o : rooms) {
                if (o != room && o.get("live_status").equals(1) && !Boolean.TRUE.equals(o.get("is_trans"))) {
                    Map<String, Object> t = map("id", o.get("id"), "title", o.get("title"), "anchor", o.get("group_name"),
                            "horizontal_icon", o.get("horizontal_icon"), "url", o.get("url"));
                    if (o.get("id").equals(room.get("trans_live_id"))) {
                        ongoing = t;
                    } else {
                        l.add(t);
                    }
                }
            }
            // The relayed room is left out of the list and sent apart; the app shows it first.
            return ongoing == null ? page(l, r) : page(l, r, "ongoing", ongoing, "total", l.size() + 1);
        });
        s.on("community/liveClass-transBind", r -> {
            Map<String, Object> room = room(r);
            Map<String, Object> other = find(rooms, "id", r.get("trans_live_id"));
            if (other == null || !other.get("live_status").equals(1)) {
                throw new StandInServer.Fail(StandInServer.REFUSED, "That room is not live");
            }
            room.put("is_trans", true);
            room.put("trans_live_id", other.get("id"));
            room.put("be_trans_live_name", other.get("group_name"));
            return ok();
        });
        s.on("community/liveClass-transUnbind", r -> {
            Map<String, Object> room = room(r);
            room.put("is_trans", false);
            room.remove("trans_live_id");
            room.put("be_trans_live_name", null);
            return ok();
        });

        s.on("live/live-member", r -> {
            String id = room(r).get("id").toString();
            if (r.num("type", 0) != 1) {
                return page(viewers.get(id), r);
            }
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> v : viewers.get(id)) {
                if (admins.get(id).contains(v.get("id"))) {
                    l.add(v);
                }
            }
            return page(l, r);
        });
        s.on("live/live-memSet", r -> {
            String id = room(r).get("id").toString();
            List<String> ids = new ArrayList<>();
            for (String u : r.get("user_ids", "").split(",")) {
                if (find(viewers.get(id), "id", u.trim()) != null) {
                    ids.add(u.trim());
                }
            }
            admins.put(id, ids);
            return ok();
        });

        s.on("live/live-recordList", r -> {
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> p : records) {
                if (p.get("live_id").equals(r.get("live_id"))) {
                    l.add(p);
                }
            }
            return page(l, r);
        });
        s.on("live/live-recordInfo", r -> ok("info", StandInServer.GSON.toJson(record(r))));
        s.on("live/live-delRecord", r -> {
            records.remove(record(r));
            return ok();
        });
        s.on("live/live-changeVideoState", r -> {
            for (Map<String, Object> p : records) {
                if (p.get("live_id").equals(r.get("id"))) {
                    p.put("show", r.num("status", 1));
                }
            }
            return ok();
        });
        s.on("live/live-userInfo", r -> {
            for (List<Map<String, Object>> l : viewers.values()) {
                Map<String, Object> v = find(l, "id", r.get("user_id"));
                if (v != null) {
                    Map<String, Object> m = ok();
                    m.putAll(v);
                    return m;
                }
            }
            throw new StandInServer.Fail(StandInServer.REFUSED, "No such user");
        });
        s.on("live/live-updateRecord", r -> {
            Map<String, Object> p = record(r);
            p.put("title", r.get("title", (String) p.get("title")));
            p.put("show", r.num("is_show", 1));
            p.put("pay_type", r.num("pay_type", 0));
            p.put("price", r.get("price", "0"));
            p.put("benefit", r.get("benefit", ""));
            return ok();
        });
    }

    static List<Map<String, Object>> payTypes() {
        return Arrays.asList(map("label", "Free", "value", 0), map("label", "Paid", "value", 1), map("label", "Password", "value", 2));
    }

    /** Applies the create/edit form fields to a room. */
    private void edit(Map<String, Object> room, StandInServer.Req r) {
        if (r.get("title", "").isEmpty()) {
            throw new StandInServer.Fail(StandInServer.REFUSED, "Enter a title");
        }
        int payType = r.num("pay_type", 0);
        if (payType == 1 && r.get("price", "").isEmpty() || payType == 2 && r.get("code", "").isEmpty()) {
            throw new StandInServer.Fail(StandInServer.REFUSED, payType == 1 ? "Enter a price" : "Enter a password");
        }
        room.put("title", r.get("title"));
        room.put("content", r.get("content", ""));
        room.put("pic_path", r.get("icon", ""));
        room.put("horizontal_icon", r.get("horizontal_icon", ""));
        room.put("pay_type", payType);
        room.put("price", payType == 1 ? Float.parseFloat(r.get("price")) : 0f);
        room.put("benefit", payType == 1 ? r.get("benefit") : null);
        room.put("code", payType == 2 ? r.get("code") : null);
        String link = s.baseUrl() + "watch/" + room.get("id");
        room.put("share_info", map("title", room.get("title"), "desc", room.get("content"), "link", link, "imgUrl", room.get("pic_path")));
        room.put("share_notice", map("title", "Coming up: " + room.get("title"), "desc", room.get("content"),
                "link", link + "/notice", "imgUrl", room.get("pic_path")));
    }

    /** The room the request's live_id (or video_id) names. */
    Map<String, Object> room(StandInServer.Req r) {
        Map<String, Object> room = find(rooms, "id", r.get("live_id", r.get("video_id")));
        if (room == null) {
            throw new StandInServer.Fail(StandInServer.REFUSED, "No such room");
        }
        return room;
    }

    private Map<String, Object> record(StandInServer.Req r) {
        Map<String, Object> p = find(records, "id", r.get("id"));
        if (p == null) {
            throw new StandInServer.Fail(StandInServer.REFUSED, "No such playback");
        }
        return p;
    }

    /** The rooms the user created. */
    List<Map<String, Object>> roomsOf(Object userId) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> m : rooms) {
            if (m.get("user_id").equals(userId)) {
                l.add(m);
            }
        }
        return l;
    }
}
