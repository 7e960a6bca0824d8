/*
 * Stand-in for the app's server: room endpoints (create/edit rooms, merchants, members, relay,
 * records, live end).
 */
package com.rensatro.stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class RoomEndpoints {

    /** Rooms, newest first; each a LiveRoom-shaped map. */
    final List<Map<String, Object>> rooms = new ArrayList<>();

    RoomEndpoints(StandInServer s) {
    }

    List<Map<String, Object>> roomsOf(String wid) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> m : rooms) {
            if (wid == null || wid.equals(m.get("wid"))) {
                l.add(m);
            }
        }
        return l;
    }
}
