/*
 * Produces a drawable for an image URI, first trying ImageCacher by the URI's key. On a miss it
 * downloads the image and passes it through the cache's two-argument get. The resulting bitmap,
 * which may be null, is wrapped in a BitmapDrawable.
 */
package com.almeren.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.almeren.utils.ImageCacher;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetLayoutBackground extends MainTasks<TaskResult> {
    private String uri;
    private ImageCacher mCache;

    public GetLayoutBackground(Context context, Tasks.OnCompleteListener<TaskResult> listener) {
        super(context, listener);
    }

    public GetLayoutBackground setUri(String value) {
        uri = value;

        return this;
    }

    @Override
    protected void init() {
        super.init();

        mCache = new ImageCacher(context);
    }

    @Override
    protected void initTask() {
        task = new Tasks.Task<TaskResult>(context, listener) {
            @Override
            public TaskResult runTask() throws IOException {
                String key = mCache.getKey(uri);
                result.bitmap = null;

                // A null key skips the lookup, going straight to download.
                if (key != null) {
                    result.bitmap = mCache.get(key);
                }
                if (result.bitmap == null) {
                    // The downloaded bitmap, possibly null, goes to the cache with the key;
                    // whatever the cache returns becomes the result.
                    result.bitmap = mCache.get(key, getBitmapFromURL(uri));
                }

                result.drawable = new BitmapDrawable(context.getResources(), result.bitmap);

                return result;
            }
        };
    }

    /**
     * Performs a blocking HTTP GET and decodes the body. It returns null when an IOException
     * occurs or when BitmapFactory cannot decode the stream.
     */
    public Bitmap getBitmapFromURL(String src) {
        Bitmap bitmap = null;
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }
}
