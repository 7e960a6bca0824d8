/*
 * Stand-in for the app's server: live tool endpoints (music, audience and VIP lists, fans group,
 * contest, PK and co-host invites (60/61 to the invited room; 62/64 to both once the invitation is
 * returned), red envelopes (57 with the room's count to its topic), tasks, gift and invitation ranks, share
 * settings, fan notices, pay types).
 */
package com.rensatro.stubs.server;

import static com.rensatro.stubs.server.HomeEndpoints.find;
import static com.rensatro.stubs.server.StandInServer.map;
import static com.rensatro.stubs.server.StandInServer.now;
import static com.rensatro.stubs.server.StandInServer.ok;
import static com.rensatro.stubs.server.StandInServer.page;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers each route's handler with the StandInServer in the constructor, then answers from
 * in-memory lists that the handlers share: songs seeded from one silent WAV, envelopes and grabs
 * kept for every room and filtered by live_id, invites added by live-share, and pending
 * invitations matched in either direction. Gift totals, fans, votes and contest ranks are
 * recomputed on each request from the room's viewer maps, so toggling a viewer's is_focus through
 * liveClass-focus changes the fans list, the votes and the rank at once.
 */
final class ToolsEndpoints {

    final List<Map<String, Object>> albums = new ArrayList<>();
    final Map<String, List<Map<String, Object>>> songs = new LinkedHashMap<>();
    /** Favourite songs (Music-shaped) by user id. */
    final Map<Object, List<Map<String, Object>>> favourites = new HashMap<>();
    final List<Map<String, Object>> envelopes = new ArrayList<>();
    final List<Map<String, Object>> grabs = new ArrayList<>();
    final List<Map<String, Object>> invites = new ArrayList<>();
    /** PK ("pk") and co-host ("acc") invitations not answered yet, as kind + from + ">" + to. */
    final java.util.Set<String> pending = new java.util.HashSet<>();
    final Map<String, Object> contest;
    private final StandInServer s;

    ToolsEndpoints(StandInServer s) {
        this.s = s;
        String song = s.store("song.wav", "audio/wav", silentWav());
        String[] names = {"Pop", "Light music", "Classics"};
        for (int a = 0; a < names.length; a++) {
            String id = "a" + (a + 1);
            List<Map<String, Object>> l = new ArrayList<>();
            for (int i = 1; i <= 15; i++) {
                l.add(map("title", names[a] + " song " + i, "thumbnail", s.pic, "author", "Band " + (a + 1), "duration", 60 + i,
                        "time", String.format("01:%02d", i), "hash", id + "-" + i, "code", 1, "url", song, "free", true, "collected", false));
            }
            songs.put(id, l);
            albums.add(map("id", id, "icon", s.pic, "name", names[a], "total", l.size(), "desc", ""));
        }
        contest = map("aid", "c1", "title", "Anchor contest", "is_over", false, "start_time", now() - 86400, "end_time", now() + 7 * 86400,
                "end_time_txt", "7 days left", "rules", "Most votes wins.", "state", "ongoing", "reward", "Home page banner");

        s.on("music/music-list", r -> StandInServer.all(albums,
                "info", StandInServer.GSON.toJson(map("total", fav(r).size(), "title", "My favourites"))));
        s.on("music/music-play", r -> {
            String album = r.get("album_id", "");
            List<Map<String, Object>> l = "favorite".equals(album) ? fav(r) : marked(r, songs.get(album));
            if (l == null) {
                throw new StandInServer.Fail(StandInServer.REFUSED, "No such album");
            }
            return page(l, r);
        });
        s.on("music/music-search", r -> {
            List<Map<String, Object>> l = new ArrayList<>();
            String kw = r.get("keywords", "").toLowerCase();
            for (List<Map<String, Object>> album : songs.values()) {
                for (Map<String, Object> m : album) {
                    if (!kw.isEmpty() && (m.get("title") + " " + m.get("author")).toLowerCase().contains(kw)) {
                        l.add(m);
                    }
                }
            }
            return StandInServer.all(marked(r, l));
        });
        s.on("music/music-collect", r -> {
            List<Map<String, Object>> f = fav(r);
            f.removeIf(m -> m.get("url").equals(r.get("url")) && m.get("title").equals(r.get("title")));
            if ("1".equals(r.get("action"))) {
                f.add(0, map("title", r.get("title"), "thumbnail", r.get("thumbnail"), "author", r.get("author"), "duration", 0,
                        "time", "", "hash", r.get("title"), "code", r.num("source", 1), "url", r.get("url"), "free", true, "collected", true));
            }
            return ok();
        });

        s.on("live/live-onlineUser", r -> {
            List<Map<String, Object>> v = viewers(r);
            int amount = 0;
            for (Map<String, Object> m : v) {
                amount += Integer.parseInt((String) m.get("total"));
            }
            return page(v, r, "rank", 0, "amount", String.valueOf(amount));
        });
        s.on("live/live-vipList", r -> {
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> m : viewers(r)) {
                if (Boolean.TRUE.equals(m.get("is_vip"))) {
                    l.add(m);
                }
            }
            return page(l, r, "url", s.baseUrl() + "vip/" + s.room.room(r).get("id"));
        });
        s.on("community/liveClass-focus", r -> {
            Map<String, Object> v = find(viewers(r), "id", r.get("user_id", r.get("set_user_id")));
            if (v == null) {
                throw new StandInServer.Fail(StandInServer.REFUSED, "No such viewer");
            }
            v.put("is_focus", !Boolean.TRUE.equals(v.get("is_focus")));
            return ok("result", String.valueOf(v.get("is_focus")));
        });

        s.on("live/live-gangInit", r -> {
            Map<String, Object> room = s.room.room(r);
            return ok("gang_name", room.getOrDefault("gang_name", "Fan club"), "gang_total", fans(r).size());
        });
        s.on("live/live-setGangName", r -> {
            String name = r.get("name", "").trim();
            if (name.isEmpty() || name.length() > 8) {
                throw new StandInServer.Fail(StandInServer.REFUSED, "The name takes 1 to 8 characters");
            }
            s.room.room(r).put("gang_name", name);
            return ok();
        });
        s.on("live/live-gangList", r -> page(fans(r), r));
        s.on("live/live-giftsInit", r -> ok("total", String.valueOf(gifts(r)), "unit", "coins",
                "url", s.baseUrl() + "gifts/" + s.room.room(r).get("id")));
        s.on("live/live-giftsTop", r -> {
            List<Map<String, Object>> l = new ArrayList<>(viewers(r));
            l.sort(Comparator.comparingInt(m -> -Integer.parseInt((String) m.get("total"))));
            return page(l, r, "unit", "coins");
        });

        s.on("live/activity-init", r -> {
            Map<String, Object> room = s.room.room(r);
            List<Map<String, Object>> ranks = ranks();
            Map<String, Object> me = find(ranks, "live_id", room.get("id"));
            Map<String, Object> votes = votes(room);
            return ok("is_live", room.get("live_status").equals(1), "assistance", me.get("assistance"), "rank", me.get("rank"),
                    "today_num", votes.get("today"), "type", 1, "available_vote_num", 0, "unit", "votes", "can_vote", false,
                    "anchor", PusherEndpoints.anchor(room), "activity", contest);
        });
        s.on("live/activity-top", r -> page(ranks(), r, "unit", "votes"));

        s.on("live/pk-invite", r -> invite(r, "pk", "pk_video_id"));
        s.on("live/acc-apply", r -> invite(r, "acc", "to_video_id"));

        s.on("live/redPaper-type", r -> StandInServer.all(List.of(map("type", 1, "name", "Lucky draw"), map("type", 2, "name", "Equal share"))));
        s.on("live/redPaper-open", r -> {
            Map<String, Object> room = s.room.room(r);
            double amount;
            int num = r.num("num", 0);
            try {
                amount = Double.parseDouble(r.get("amount", r.get("money", "0")));
            } catch (NumberFormatException e) {
                amount = 0;
            }
            if (amount <= 0 || num <= 0 || amount / num < 0.01) {
                throw new StandInServer.Fail(StandInServer.REFUSED, "Each envelope needs at least 0.01");
            }
            String id = s.newId();
            List<Map<String, Object>> v = s.room.viewers.get(room.get("id"));
            int taken = Math.min(num, v.size());
            long cents = Math.round(amount * 100);
            for (int i = 0; i < taken; i++) {
                long share = cents / num + (i < cents % num ? 1 : 0);
                Map<String, Object> u = v.get(i);
                grabs.add(map("id", s.newId(), "red_paper_id", id, "live_id", room.get("id"), "user_id", u.get("id"), "name", u.get("name"),
                        "thumb_pic", u.get("thumb_pic"), "amount", String.format("%.2f", share / 100.0), "time", now()));
            }
            envelopes.add(0, map("id", id, "live_id", room.get("id"), "type", r.num("type", 1), "amount", String.format("%.2f", amount),
                    "num", num, "get_num", taken, "title", r.get("title", "Red envelope"), "time", now()));
            s.publish(PusherEndpoints.topic((String) room.get("id")), PusherEndpoints.chat("system", "System", 57, null,
                    "red_paper_num", ofRoom(envelopes, r).size()));
            return ok();
        });
        s.on("live/redPaper-allList", r -> page(ofRoom(envelopes, r), r));
        s.on("live/redPaper-getList", r -> {
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> g : ofRoom(grabs, r)) {
                if (r.get("red_paper_id") == null || g.get("red_paper_id").equals(r.get("red_paper_id", r.get("id")))) {
                    l.add(g);
                }
            }
            return page(l, r);
        });
        s.on("live/redPaper-getAllList", r -> page(ofRoom(grabs, r), r));
        s.on("live/redPaper-census", r -> {
            double sent = 0, got = 0;
            int num = 0;
            for (Map<String, Object> e : ofRoom(envelopes, r)) {
                sent += Double.parseDouble((String) e.get("amount"));
                num += (Integer) e.get("num");
            }
            List<Map<String, Object>> g = ofRoom(grabs, r);
            for (Map<String, Object> e : g) {
                got += Double.parseDouble((String) e.get("amount"));
            }
            return StandInServer.all(List.of(map("name", "Sent", "value", String.format("%.2f", sent), "num", num),
                    map("name", "Taken", "value", String.format("%.2f", got), "num", g.size())));
        });

        s.on("live/live-grade", r -> {
            Map<String, Object> room = s.room.room(r);
            String id = (String) room.get("id");
            int chats = s.pusher.chats.getOrDefault(id, List.of()).size();
            int explained = 0;
            for (Map<String, Object> e : s.pusher.explains) {
                if (e.get("live_id").equals(id)) {
                    explained++;
                }
            }
            long minutes = room.get("live_status").equals(1) ? (now() - ((Number) room.get("start_time")).longValue()) / 60 : 0;
            List<Map<String, Object>> tasks = List.of(task("Go live for 30 minutes", minutes, 30), task("Explain 3 products", explained, 3),
                    task("Send 5 chat messages", chats, 5));
            int star = 0;
            for (Map<String, Object> t : tasks) {
                star += Boolean.TRUE.equals(t.get("done")) ? 10 : 0;
            }
            return ok("lev", 1 + star / 20, "star", star, "next_star", (star / 20 + 1) * 20, "list", tasks);
        });
        s.on("user/promotion-me", r -> {
            Object me = s.account.user(r).get("user_id");
            int n = 0;
            for (Map<String, Object> i : invites) {
                n += i.get("user_id").equals(me) ? 1 : 0;
            }
            return ok("num", String.valueOf(n), "info", s.baseUrl() + "invite/" + me);
        });
        s.on("user/promotion-top", r -> {
            Map<Object, Map<String, Object>> by = new LinkedHashMap<>();
            for (Map<String, Object> i : invites) {
                by.computeIfAbsent(i.get("user_id"), k -> map("user_id", k, "name", i.get("name"), "thumb_pic", s.pic, "num", 0))
                        .merge("num", 1, (a, b) -> (Integer) a + (Integer) b);
            }
            List<Map<String, Object>> l = new ArrayList<>(by.values());
            l.sort(Comparator.comparingInt(m -> -(Integer) m.get("num")));
            return page(l, r);
        });
        s.on("user/promotion-log", r -> {
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> i : invites) {
                if (i.get("user_id").equals(s.account.user(r).get("user_id"))) {
                    l.add(i);
                }
            }
            return page(l, r);
        });
        s.on("live/live-share", r -> {
            Map<String, Object> room = s.room.room(r);
            String key = "2".equals(r.get("type")) ? "share_notice" : "share_info";
            Map<String, Object> info = new LinkedHashMap<>((Map<String, Object>) room.get(key));
            info.put("title", r.get("title", (String) info.get("title")));
            info.put("desc", r.get("desc", (String) info.get("desc")));
            room.put(key, info);
            Map<String, Object> u = s.account.user(r);
            invites.add(0, map("id", s.newId(), "user_id", u.get("user_id"), "name", u.get("name"), "thumb_pic", u.get("avatar"),
                    "live_id", room.get("id"), "time", now()));
            return ok();
        });
        s.on("live/live-fansNotice", this::fansNotice);
        s.on("common/user-exchangeBalance", r -> StandInServer.all(List.of(
                map("id", "1", "name", "Balance", "icon", s.pic, "type", 1, "balance", "0.00"),
                map("id", "2", "name", "WeChat Pay", "icon", s.pic, "type", 2, "balance", ""))));
        s.on("community/liveClass-liveNotice", r -> {
            // The pusher sends its two-step fans notice here (getLiveNotice with check).
            if (r.get("check") != null) {
                return fansNotice(r);
            }
            Map<String, Object> room = s.room.room(r);
            return ok("has_notice", room.get("has_notice"), "url", room.get("notice_edit"), "share", room.get("share_notice"));
        });
    }

    /** The fans notice (check "1" only asks whether it may be sent now): once in 30 minutes. */
    private Map<String, Object> fansNotice(StandInServer.Req r) {
        Map<String, Object> room = s.room.room(r);
        long last = ((Number) room.getOrDefault("fans_notice_at", 0L)).longValue();
        if (now() - last < 30 * 60) {
            throw new StandInServer.Fail(StandInServer.REFUSED, "Fans were notified less than 30 minutes ago");
        }
        if (!"1".equals(r.get("check"))) {
            room.put("fans_notice_at", now());
        }
        return ok();
    }

    /** The current contest as the ActivityInit live-init carries. */
    Map<String, Object> contestOf(Map<String, Object> room) {
        Map<String, Object> me = find(ranks(), "live_id", room.get("id"));
        return map("is_start", true, "aid", contest.get("aid"), "rank", me == null ? 0 : me.get("rank"),
                "url", s.baseUrl() + "contest/" + contest.get("aid"), "start_time", contest.get("start_time"));
    }

    /** Rooms ranked by votes (the seeded viewers' votes: one per VIP viewer, two per followed one). */
    private List<Map<String, Object>> ranks() {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> room : s.room.rooms) {
            l.add(map("id", room.get("id"), "wid", room.get("wid"), "unid", room.get("unid"), "live_id", room.get("id"),
                    "anchor", PusherEndpoints.anchor(room), "is_live", room.get("live_status").equals(1),
                    "assistance", String.valueOf(votes(room).get("total"))));
        }
        l.sort(Comparator.comparingInt(m -> -Integer.parseInt((String) m.get("assistance"))));
        for (int i = 0; i < l.size(); i++) {
            l.get(i).put("rank", i + 1);
        }
        return l;
    }

    private Map<String, Object> votes(Map<String, Object> room) {
        int total = 0;
        for (Map<String, Object> v : s.room.viewers.get(room.get("id"))) {
            total += (Boolean.TRUE.equals(v.get("is_vip")) ? 1 : 0) + (Boolean.TRUE.equals(v.get("is_focus")) ? 2 : 0);
        }
        return map("total", total, "today", room.get("live_status").equals(1) ? total : 0);
    }

    private Map<String, Object> invite(StandInServer.Req r, String kind, String targetField) {
        Map<String, Object> room = s.room.room(r);
        Map<String, Object> other = find(s.room.rooms, "id", r.get(targetField));
        if (other == null || !other.get("live_status").equals(1) || other == room) {
            throw new StandInServer.Fail(StandInServer.REFUSED, "That anchor is not live");
        }
        String id = s.newId();
        boolean pk = "pk".equals(kind);
        // An invitation the other anchor already sent this room is answered: both rooms get the start.
        if (pending.remove(kind + other.get("id") + ">" + room.get("id"))) {
            for (Map<String, Object>[] pair : List.of(new Map[]{room, other}, new Map[]{other, room})) {
                s.publish(PusherEndpoints.topic((String) pair[0].get("id")), PusherEndpoints.chat("system", "System", pk ? 62 : 64,
                        StandInServer.GSON.toJson(map("video_id", pair[1].get("id")))));
            }
        } else {
            pending.add(kind + room.get("id") + ">" + other.get("id"));
            s.publish(PusherEndpoints.topic((String) other.get("id")),
                    PusherEndpoints.chat((String) room.get("id"), (String) room.get("group_name"), pk ? 60 : 61,
                            StandInServer.GSON.toJson(map("invite_id", id, "video_id", room.get("id"), "title", room.get("title")))));
        }
        return ok("result", "1", "id", id, "data", id);
    }

    private List<Map<String, Object>> viewers(StandInServer.Req r) {
        return s.room.viewers.get(s.room.room(r).get("id"));
    }

    /** The coins the room's viewers gave. */
    int gifts(StandInServer.Req r) {
        int total = 0;
        for (Map<String, Object> m : viewers(r)) {
            total += Integer.parseInt((String) m.get("total"));
        }
        return total;
    }

    /** The room's viewers who follow it. */
    List<Map<String, Object>> fans(StandInServer.Req r) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> v : viewers(r)) {
            if (Boolean.TRUE.equals(v.get("is_focus"))) {
                l.add(v);
            }
        }
        return l;
    }

    private List<Map<String, Object>> ofRoom(List<Map<String, Object>> all, StandInServer.Req r) {
        Object id = s.room.room(r).get("id");
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> m : all) {
            if (m.get("live_id").equals(id)) {
                l.add(m);
            }
        }
        return l;
    }

    private List<Map<String, Object>> fav(StandInServer.Req r) {
        return favourites.computeIfAbsent(s.account.user(r).get("user_id"), k -> new ArrayList<>());
    }

    /** Copies of the songs with "collected" set from the user's favourites. */
    private List<Map<String, Object>> marked(StandInServer.Req r, List<Map<String, Object>> l) {
        if (l == null) {
            return null;
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : l) {
            Map<String, Object> c = new LinkedHashMap<>(m);
            for (Map<String, Object> f : fav(r)) {
                if (f.get("url").equals(m.get("url")) && f.get("title").equals(m.get("title"))) {
                    c.put("collected", true);
                }
            }
            out.add(c);
        }
        return out;
    }

    private static Map<String, Object> task(String title, long progress, long target) {
        return map("title", title, "progress", Math.min(progress, target), "total", target, "done", progress >= target);
    }

    /** One second of 8 kHz 8-bit mono silence as a WAV file. */
    private static byte[] silentWav() {
        int n = 8000;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
        for (int i = 0; i < n; i++) {
            b.put((byte) 128);
        }
        return b.array();
    }
}
