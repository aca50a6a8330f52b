// Stand-in for android.support.v4.util.LruCache of the old support library, which the served
// bitmap cache (uk.co.senab.bitmapcache, BitmapMemoryLruCache) extends; the app is built on
// AndroidX, so that support class is not on the classpath. A working LRU cache with the members
// the bitmap cache uses.
package android.support.v4.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache<K, V> {
    private final LinkedHashMap<K, V> mMap;
    private final int mMaxSize;
    private int mSize;

    public LruCache(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        mMaxSize = maxSize;
        // Access order: the least recently used entry comes first.
        mMap = new LinkedHashMap<>(0, 0.75f, true);
    }

    public final V get(K key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        synchronized (this) {
            return mMap.get(key);
        }
    }

    public final V put(K key, V value) {
        if (key == null || value == null) {
            throw new NullPointerException("key == null || value == null");
        }
        final V previous;
        synchronized (this) {
            mSize += safeSizeOf(key, value);
            previous = mMap.put(key, value);
            if (previous != null) {
                mSize -= safeSizeOf(key, previous);
            }
        }
        if (previous != null) {
            entryRemoved(false, key, previous, value);
        }
        trimToSize(mMaxSize);
        return previous;
    }

    public final V remove(K key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        final V previous;
        synchronized (this) {
            previous = mMap.remove(key);
            if (previous != null) {
                mSize -= safeSizeOf(key, previous);
            }
        }
        if (previous != null) {
            entryRemoved(false, key, previous, null);
        }
        return previous;
    }

    public void trimToSize(int maxSize) {
        while (true) {
            final K key;
            final V value;
            synchronized (this) {
                // An emptied map with a nonzero mSize just ends the loop in this stub; the support
                // library's LruCache first throws IllegalStateException when sizeOf reports
                // inconsistent results, such as a negative size or an empty map with a nonzero
                // size.
                if (mSize <= maxSize || mMap.isEmpty()) {
                    break;
                }
                final Map.Entry<K, V> eldest = mMap.entrySet().iterator().next();
                key = eldest.getKey();
                value = eldest.getValue();
                mMap.remove(key);
                mSize -= safeSizeOf(key, value);
            }
            entryRemoved(true, key, value, null);
        }
    }

    public final void evictAll() {
        trimToSize(-1);
    }

    public final synchronized int size() {
        return mSize;
    }

    public final synchronized int maxSize() {
        return mMaxSize;
    }

    public final synchronized Map<K, V> snapshot() {
        return new LinkedHashMap<>(mMap);
    }

    protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
    }

    protected int sizeOf(K key, V value) {
        return 1;
    }

    private int safeSizeOf(K key, V value) {
        final int result = sizeOf(key, value);
        if (result < 0) {
            throw new IllegalStateException("Negative size: " + key + "=" + value);
        }
        return result;
    }
}
