/*
 * Wraps a list of BeautyItem objects; getItems returns the same list it was given, not a copy.
 */
package com.rensatro.tklive.beauty.panel;

import com.rensatro.tklive.beauty.BeautyItem;

import java.util.List;

public class BeautyItemList {
    private final List<BeautyItem> items;

    public BeautyItemList(List<BeautyItem> items) {
        this.items = items;
    }

    public List<BeautyItem> getItems() {
        return items;
    }
}
