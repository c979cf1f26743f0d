/*
 * Caches bitmaps on disk through DiskLruImageCache, in a directory named by cacheDirName, with
 * keys built as the SHA1 of some data through AeSimpleSHA1. Both constructors call init, which
 * must run before any other call. Calling init again replaces the cache object.
 */
package com.almeren.utils;

import android.content.Context;
import android.graphics.Bitmap;

public class ImageCacher {
    private String cacheDirName = "twitterizator_cache";
    private Context context;
    private DiskLruImageCache imgCache;

    public ImageCacher(Context context) {
        this.context = context;
        init();
    }

    public ImageCacher(Context context, String dir) {
        this.context = context;
        cacheDirName = dir;
        init();
    }

    public ImageCacher init() {
        imgCache = new DiskLruImageCache(context, cacheDirName, 0, Bitmap.CompressFormat.JPEG, 100);
        return this;
    }

    public boolean exist(String key) {
        return imgCache.containsKey(key);
    }

    public void clearCache() {
        imgCache.clearCache();
    }

    public Bitmap get(String key) {
        return imgCache.getBitmap(key);
    }

    /**
     * Stores the bitmap under the key and hands back the same bitmap, so a caller can cache and
     * use it in one expression.
     */
    public Bitmap get(String key, Bitmap bitmap) {
        imgCache.put(key, bitmap);
        return bitmap;
    }

    public String getKey(String data) {
        return AeSimpleSHA1.SHA1(data);
    }

}
