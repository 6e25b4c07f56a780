/*
 * Resolves an image for a view in three steps: the shared memory LRU on the UI thread, then the
 * cached file, then the network on a pool thread. Only the newest url asked for a view may set its
 * bitmap. Fetched bytes are kept on disk only when they decode, and every loaded bitmap goes into
 * the memory cache. Both caches are static, so all instances share them.
 */
package com.lanleza.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads an image from a URL into an ImageView off the UI thread. Images are cached in memory
 * (emptied by purge) and as files in the app's cache dir; clearCacheOnSdCart empties both, so a
 * changed photo is fetched again.
 */
public class ImageDownloader {

    private static final String LOG_TAG = "ImageDownloader";
    private static final String CACHE_DIR = "images";
    private static final int MEMORY_CACHE_SIZE = 4 * 1024 * 1024;

    /**
     * Weak keys: the map holds the last url per view without keeping views alive.
     */
    private static final Map<ImageView, String> requestedUrls = new WeakHashMap<ImageView, String>();

    private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(MEMORY_CACHE_SIZE) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Size in bytes, counted against the 4 MiB limit; a 100 by 100 bitmap with 400-byte
            // rows counts 40000.
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    };

    /**
     * An empty url leaves the view as it is. A failed download leaves it too.
     */
    public void download(final String url, final ImageView imageView) {
        // Recorded before the empty check, so an empty url also stops an older pending load from
        // landing in this view.
        requestedUrls.put(imageView, url);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Bitmap cached = memoryCache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // The file is named by the url's hash code in decimal.
        final File file = new File(getCacheDir(imageView.getContext()), String.valueOf(url.hashCode()));
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                if (file.exists()) {
                    // An unreadable file decodes to null and falls through to a fresh download.
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                    if (bitmap != null) {
                        return bitmap;
                    }
                }
                return fetch(url, file);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    // Cached even when the view has moved on to another url.
                    memoryCache.put(url, bitmap);
                    // A reused view keeps only its latest request; older results skip it.
                    if (url.equals(requestedUrls.get(imageView))) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static Bitmap fetch(String url, File file) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Ten seconds to connect, thirty between reads; a timeout is an IOException and yields
            // null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            byte[] data = out.toByteArray();
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // Only data that decodes is written, so the disk cache holds images alone.
            if (bitmap != null) {
                // Creates the images folder on first use.
                file.getParentFile().mkdirs();
                FileOutputStream fileOut = new FileOutputStream(file);
                try {
                    fileOut.write(data);
                } finally {
                    fileOut.close();
                }
            }
            return bitmap;
        } catch (IOException e) {
            Log.w(LOG_TAG, "download " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static File getCacheDir(Context context) {
        return new File(context.getCacheDir(), CACHE_DIR);
    }

    /**
     * Empties the memory cache.
     */
    public void purge() {
        memoryCache.evictAll();
    }

    /**
     * Empties the memory cache and deletes the cached image files, so the next download fetches
     * the images again.
     */
    public static void clearCacheOnSdCart(Context context) {
        memoryCache.evictAll();
        // null when the folder does not exist yet, so there is nothing to delete.
        File[] files = getCacheDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
