/*
 * Orders commodities by ascending order_num by subtracting the two values;
 * CommodityAdOverlay.setup sorts with the one shared INSTANCE.
 */
package com.rensatro.tklive.activity.pusher;

import com.rensatro.tklive.model.Commodity;

import java.util.Comparator;

final class OrderComparator implements Comparator<Commodity> {
    public static final OrderComparator INSTANCE = new OrderComparator();

    @Override
    public int compare(Commodity o1, Commodity o2) {
        return o1.order_num - o2.order_num;
    }
}
