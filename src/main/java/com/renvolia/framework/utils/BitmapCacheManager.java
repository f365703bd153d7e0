/*
 * Keeps one process-wide LRU memory cache of bitmaps keyed by string and sized as a percentage of
 * the VM's maximum heap, measured in KB. getInstance builds the instance and its cache together on
 * the first call. createCache reads maxMemoryPercentage only then, so setMaxMemoryPercentage
 * changes the cache size only if it is called before the first getInstance. Adding a bitmap never
 * replaces one already stored under the same key.
 */
package com.renvolia.framework.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.collection.LruCache;

public class BitmapCacheManager {

    private static BitmapCacheManager instance = null;
    private static final int DEFAULT_MAX_MEMORY_PERCENTAGE = 10;
    private static int maxMemoryPercentage = DEFAULT_MAX_MEMORY_PERCENTAGE;

    private LruCache<String, Bitmap> mMemoryCache = null;

    protected BitmapCacheManager() {
    }

    public synchronized static BitmapCacheManager getInstance() {
        if (instance == null) {
            instance = new BitmapCacheManager();
            instance.createCache();
        }
        return instance;
    }

    public synchronized static void setMaxMemoryPercentage(final int percentage) {
        maxMemoryPercentage = percentage;
    }

    private void createCache() {
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // The division runs before the multiplication, so the result is truncated first; a 262144
        // KB heap gives 262144 / 100 = 2621, then 2621 * 10 = 26210 KB.
        final int cacheSize = maxMemory / 100 * maxMemoryPercentage; // use the configured percentage of the available memory (KB)
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @SuppressLint("NewApi")
            @Override
            protected int sizeOf(final String key, final Bitmap bitmap) {
                // Sizes must be in KB like the cache limit, so the byte counts are converted to KB.
                if (Build.VERSION.SDK_INT >= 19) return bitmap.getAllocationByteCount() / 1024;
                // On API 12 to 18, getByteCount gives the bitmap's pixel bytes; below API 12 the
                // same figure is rebuilt as row bytes times height.
                if (Build.VERSION.SDK_INT >= 12) return bitmap.getByteCount() / 1024;
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }

            @Override
            protected void entryRemoved(final boolean evicted, final String key, final Bitmap oldValue,
                    final Bitmap newValue) {
            }
        };
    }

    public void addBitmapToMemoryCache(final String key, final Bitmap bitmap) {
        if (key == null || bitmap == null) return;
        synchronized (this) {
            // Looking the key up first keeps the existing entry; the get also marks that entry as
            // most recently used.
            if (getBitmapFromMemCache(key) == null) mMemoryCache.put(key, bitmap);
        }
    }

    public synchronized Bitmap getBitmapFromMemCache(final String key) {
        if (key != null) return mMemoryCache.get(key);
        return null;
    }

}
