/*
 * Lazily builds one Volley request queue and one image loader on top of it, held in a static field
 * so all callers share them; the loader checks a small in-memory bitmap cache first.
 */
package com.dorlevex.easydinner;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One request queue and one image loader, with a small memory cache, for the whole process.
 */
public class VolleySingleton {
    private static VolleySingleton sInstance;
    private final ImageLoader mImageLoader;

    private VolleySingleton(Context context) {
        // Using the application context keeps the shared queue from holding on to the first
        // caller's activity.
        RequestQueue requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        mImageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // sizeOf is not overridden, so the limit counts entries: at most 20 bitmaps, with the
            // least recently used dropped first.
            private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }
        });
    }

    /**
     * Only the context from the first call is used; contexts passed later are ignored.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VolleySingleton(context);
        }
        return sInstance;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
