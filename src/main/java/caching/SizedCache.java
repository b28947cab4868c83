/*
 * Keeps at most maxEntries values in an access-ordered LinkedHashMap, evicting the least recently
 * used entry on overflow; get, put and clear lock the cache.
 */
package caching;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small in-memory cache that keeps at most maxEntries values, dropping the least recently used.
 */
public final class SizedCache<K, V> {
    public final int maxEntries;
    public final LinkedHashMap<K, V> entries;

    public SizedCache(final int maxEntries) {
        this.maxEntries = maxEntries;
        // True orders entries by access, so a get moves an entry to the newest end.
        this.entries = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // With maxEntries 2, putting a third distinct key makes size 3, dropping the
                // eldest.
                return size() > SizedCache.this.maxEntries;
            }
        };
    }

    public synchronized V get(K key) {
        return entries.get(key);
    }

    public synchronized void put(K key, V value) {
        entries.put(key, value);
    }

    public synchronized void clear() {
        entries.clear();
    }
}
