/*
 * Loads thumbnails through one shared instance. loadImage serves a cached bitmap at once;
 * otherwise it decodes on one of two pool threads, caches the result and posts it to the main
 * thread. The cache holds up to an eighth of the heap, measured in bitmap bytes.
 */
package com.priratia.svwentrynaviapp.about.userfeedback;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.priratia.svwentrynaviapp.util.CommonUtils2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片缩略图异步加载。Thumbnails are decoded off the main thread and kept in a memory cache. The
 * view is tagged (key com.pulltorefresh.R.color.black) with the path it should show, so a recycled
 * view never receives a picture meant for an earlier position.
 */
public class ImageLoader {
    private static final int THUMB_SIZE = 200;
    private static ImageLoader instance;

    private LruCache<String, Bitmap> cache;
    private ExecutorService pool = Executors.newFixedThreadPool(2);
    private Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    private ImageLoader() {
        // e.g. a 256 MB heap limit gives a 32 MB cache, since sizeOf counts bytes rather than
        // entries.
        int size = (int) (Runtime.getRuntime().maxMemory() / 8);
        cache = new LruCache<String, Bitmap>(size) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    public void clearCache() {
        cache.evictAll();
    }

    public void loadImage(final String path, final ImageView imageView) {
        // The tag is set first, even on a cache hit, so a pending load for an earlier path sees
        // the change and leaves the view alone.
        imageView.setTag(com.pulltorefresh.R.color.black, path);
        Bitmap cached = cache.get(path);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        pool.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = CommonUtils2.getThumbnail(path, THUMB_SIZE, THUMB_SIZE);
                if (bitmap == null) {
                    // A failed decode leaves the view as it was and caches nothing, so a later
                    // call tries again.
                    return;
                }
                cache.put(path, bitmap);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread at delivery time, since the view may have
                        // been rebound to another path meanwhile.
                        if (path.equals(imageView.getTag(com.pulltorefresh.R.color.black))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }
}
