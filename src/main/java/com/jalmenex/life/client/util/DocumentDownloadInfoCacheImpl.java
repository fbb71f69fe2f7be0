/*
 * Caches download info by id in a ConcurrentHashMap. put stamps each entry with an absolute expiry
 * time, and get removes stale entries lazily when they are read.
 */
package com.jalmenex.life.client.util;

import com.jalmenex.life.client.data.DocumentDownloadInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;

public class DocumentDownloadInfoCacheImpl {
    /**
     * Each pair holds the expiry time as A and the cached info as B.
     */
    private final Map<String, Pair<DateTime, DocumentDownloadInfo>> map = new ConcurrentHashMap<>();

    public DocumentDownloadInfo get(String id) {
        Pair<DateTime, DocumentDownloadInfo> info = map.get(id);

        // entries expiring within the next 5 seconds are treated as expired
        if (info != null && info.getA().isBefore(DateTime.now().plusSeconds(5))) {
            map.remove(id);
            info = null;
        }

        return info != null ? info.getB() : null;
    }

    public void put(String id, DocumentDownloadInfo info) {
        // expires is counted in seconds: 60 stored at 12:00:00 expires at 12:01:00, and get
        // returns null from 12:00:55 on.
        map.put(id, new Pair<>(DateTime.now().plusSeconds(info.getExpires()), info));
    }

    public void remove(String id) {
        map.remove(id);
    }
}
