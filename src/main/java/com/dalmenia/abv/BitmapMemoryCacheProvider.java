/*
 * Keeps page bitmaps in an in-memory LRU cache whose limit is one eighth of the VM's maximum heap,
 * with both the limit and each entry's weight counted in kilobytes. Adding, getting and removing
 * all build the same string key through getKeyFromPosition, from the position's guid and page
 * number plus the width and height. A bitmap is found only when all four values match the ones it
 * was added with, so one page can be cached at several sizes.
 */
package com.dalmenia.abv;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import com.dalmenia.abv.models.IPosition;

import java.util.Locale;

public class BitmapMemoryCacheProvider {
    private static final String TAG = "BitmapMemoryCacheProvider";
    private LruCache<String, Bitmap> m_memoryCache;


    /******************************************************************************************************************
     * Constructor
     * ****************************************************************************************************************/
    public BitmapMemoryCacheProvider() {
        try {
            // maxMemory is in bytes; dividing by 1024 gives kilobytes. A 256 MiB heap gives 262144
            // KB and a cache limit of 32768 KB.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemory / 8;

            m_memoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Weighs each entry in kilobytes to match the cache limit. A 1000x1000
                    // ARGB_8888 bitmap is 4,000,000 bytes, so it counts as 3906 KB. With integer
                    // division, a bitmap under 1 KB counts as 0.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }
        catch (OutOfMemoryError e) {
            Log.e(TAG, e.toString());
        }
    }

    /*****************************************************************************************************************
     * Add the passed in bitmap to cache, using a key built from the position and the size.
     * ***************************************************************************************************************/
    public void addBitmapToMemoryCache(IPosition position, int width, int height, Bitmap bitmap) {
        // For guid "abc", page 3 and size 200x300, the key is "abc-3-200-300".
        String key = getKeyFromPosition(position, width, height);

        // Replaces any bitmap already stored under the same key, then evicts least recently used
        // entries until the total weight fits the limit. LruCache rejects a null bitmap with a
        // NullPointerException.
        m_memoryCache.put(key, bitmap);
    }

    /*****************************************************************************************************************
     * Retrieve an item from the cache by the key built from the position and the size
     * ***************************************************************************************************************/
    public Bitmap getBitmapFromMemCache(IPosition position, int width, int height) {
        String key = getKeyFromPosition(position, width, height);

        // Returns null on a miss. A hit marks the entry as most recently used, which delays its
        // eviction.
        return m_memoryCache.get(key);
    }

    /******************************************************************************************************************
     * Build the string key we use to cache the bitmap
     * ****************************************************************************************************************/
    public String getKeyFromPosition(IPosition position, int width, int height) {
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale, so every key for the
        // same values is identical.
        return String.format(
                Locale.ENGLISH, "%s-%d-%d-%d", position.getGuid(), position.getPageNumber(), width, height);
    }

    /*****************************************************************************************************************
     * Remove bitmap from mem cache
     * ***************************************************************************************************************/
    public void removeBitmapFromMemCache(IPosition position, int width, int height) {
        String key = getKeyFromPosition(position, width, height);

        // Removing a key that isn't cached does nothing.
        m_memoryCache.remove(key);
    }

    /*****************************************************************************************************************
     * Clears the memory cache.
     * ***************************************************************************************************************/
    public void clear() {
        // Drops every entry; the cache itself stays usable afterwards.
        m_memoryCache.evictAll();
    }
}
