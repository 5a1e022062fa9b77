package com.valdania.b2c.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of downloaded images keyed by their request URL. It is sized to an eighth of the
 * maximum heap, counted in kilobytes of bitmap data; the least recently used images are dropped
 * first.
 */
public class BitmapLruCache {

    private LruCache<String, CachedImage> mCache;

    public BitmapLruCache() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
        mCache = new LruCache<String, CachedImage>(maxKb / 8) {
            @Override
            protected int sizeOf(String key, CachedImage image) {
                // An entry without a bitmap still counts, so it can be evicted like the others.
                if (image.bitmap == null) {
                    return 1;
                }
                return Math.max(1, image.bitmap.getRowBytes() * image.bitmap.getHeight() / 1024);
            }
        };
    }

    /**
     * Null when nothing is cached under the key.
     */
    public CachedImage getBitmap(String key) {
        return mCache.get(key);
    }

    public void putImage(String key, CachedImage image) {
        mCache.put(key, image);
    }

    /**
     * A cached image and the uuid the server gave it.
     */
    public static class CachedImage {
        public Bitmap bitmap;
        public String uuid;

        public CachedImage() {
        }
    }
}
