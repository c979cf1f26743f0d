package com.almeren.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Bitmaps kept as files in a folder of the app's cache directory, one file per key, written with
 * the given format and quality. When the folder grows past its size, the files used least recently
 * are removed first.
 */
public class DiskLruImageCache {
    private final File directory;
    /**
     * Limit in bytes for all files together. 0 or less means no limit.
     */
    private final long maxSize;
    private final Bitmap.CompressFormat compressFormat;
    private final int quality;

    public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize,
                             Bitmap.CompressFormat compressFormat, int quality) {
        this.directory = new File(context.getCacheDir(), uniqueName);
        this.maxSize = diskCacheSize;
        this.compressFormat = compressFormat;
        this.quality = quality;
        if (!directory.isDirectory()) directory.mkdirs();
    }

    /**
     * A null key or bitmap stores nothing, so a failed download leaves the cache as it was.
     */
    public void put(String key, Bitmap data) {
        File file = getFile(key);
        if (file == null || data == null) return;

        try {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(file), Utils.IO_BUFFER_SIZE);
            try {
                data.compress(compressFormat, quality, out);
            } finally {
                out.close();
            }
            trimToSize();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the key is not cached or its file cannot be decoded. A hit counts as a use
     * for the least-recently-used order.
     */
    public Bitmap getBitmap(String key) {
        File file = getFile(key);
        if (file == null || !file.isFile()) return null;

        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap != null) file.setLastModified(System.currentTimeMillis());
        return bitmap;
    }

    public boolean containsKey(String key) {
        File file = getFile(key);
        return file != null && file.isFile();
    }

    /**
     * Removes every cached file. The folder itself stays.
     */
    public void clearCache() {
        File[] files = directory.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile()) file.delete();
        }
    }

    /**
     * Characters other than letters, digits, '.', '_' and '-' become '_', so any key makes a plain
     * file name. SHA-1 keys are used as they are.
     */
    private File getFile(String key) {
        if (key == null || key.length() == 0) return null;
        return new File(directory, key.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    private void trimToSize() {
        if (maxSize <= 0) return;

        File[] listed = directory.listFiles();
        if (listed == null) return;

        ArrayList<File> files = new ArrayList<File>();
        long total = 0;
        for (File file : Arrays.asList(listed)) {
            if (!file.isFile()) continue;
            files.add(file);
            total += file.length();
        }

        // Oldest use first.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });

        for (File file : files) {
            if (total <= maxSize) break;
            long length = file.length();
            if (file.delete()) total -= length;
        }
    }
}
