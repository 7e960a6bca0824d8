package com.rensatro.tklive.beauty;

/**
 * One beauty setting: the key the pusher knows it by and its level (0 to 9).
 */
public class BeautyItem {
    private final String key;
    private int level;

    public BeautyItem(String key, int level) {
        this.key = key;
        this.level = level;
    }

    public String getKey() {
        return key;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
