/*
 * Wraps an access-ordered LinkedHashMap and synchronizes each method on the cache instance.
 */
package com.jalmenex.life.client.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** A small thread-safe LRU cache holding at most the given number of entries. */
public class Cache<K, V> {
    private final Map<K, V> map;

    public Cache(final int maxSize) {
        this.map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // Runs after each put. With maxSize 2, the calls put a, put b, get a, put c leave
                // a and c, since get moved a to the newest end.
                return size() > maxSize;
            }
        };
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized void put(K key, V value) {
        map.put(key, value);
    }

    public synchronized V remove(K key) {
        return map.remove(key);
    }

    public synchronized void clear() {
        map.clear();
    }
}
