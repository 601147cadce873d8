package com.mm.live.player.catchup;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the latest value of each stat category for as long as it stays valid.
 */
public class StatInfoManager {

    private Map<String, Item> mItems = new HashMap<>();

    public synchronized void updateItem(String category, Object value, long validMillis) {
        // Expiry is absolute: an update at time T with validMillis 5000 stays readable until
        // T+5000, and a later update of the same category replaces both value and deadline.
        mItems.put(category, new Item(value, System.currentTimeMillis() + validMillis));
    }

    /**
     * Returns null when the category was never updated or its value has expired.
     */
    public synchronized Object getItemValue(String category) {
        Item item = mItems.get(category);
        // The deadline itself still counts as valid; only a time strictly after it expires the
        // item.
        if (item == null || System.currentTimeMillis() > item.expireTime) {
            return null;
        }
        return item.value;
    }

    private static class Item {
        Object value;
        long expireTime;

        Item(Object value, long expireTime) {
            this.value = value;
            this.expireTime = expireTime;
        }
    }
}
