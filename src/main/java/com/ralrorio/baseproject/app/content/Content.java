package com.ralrorio.baseproject.app.content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.ralrorio.baseproject.util.Util;

import java.io.File;
import java.io.InputStream;

/**
 * An image shown in a view from a source: an http address (downloaded into the app's cache
 * first), an "@assets/" file, or a file on disk.
 */
public class Content {

    /** putContentInView: show the source itself, or the cached download of it. */
    public static final int FROM_SOURCE = 1, FROM_CACHE = 2;

    /**
     * Hashed into the cache file name, so contents with the same key share one file.
     */
    public String key;
    String source;
    ImageView view;

    public Content(String key, ImageView view) {
        this.key = key;
        this.view = view;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * The cache file of this content; a non-null suffix names a file beside it.
     */
    public String getFileName(String suffix) {
        File dir = view.getContext().getCacheDir();
        // With suffix "_x" the name becomes content_<hash of key>_x in the cache directory.
        return new File(dir, "content_" + Util.md5(key) + (suffix != null ? suffix : "")).getPath();
    }

    public void load() {
        // With no source the view keeps what it shows.
        if (source == null) {
            return;
        }
        // Matches https as well.
        if (source.startsWith("http")) {
            final String url = source;
            // Bound to the main looper, so the view is touched only on the main thread.
            final Handler handler = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Shows the file only when add reports it new or changed; an unchanged or
                    // failed download leaves the view as it is.
                    if (CacheManager.add(url, getFileName(null))) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                putContentInView(FROM_CACHE);
                            }
                        });
                    }
                }
            }).start();
        } else {
            putContentInView(FROM_SOURCE);
        }
    }

    /**
     * Shows the content; false when the view can no longer show it (it left the window).
     */
    public boolean putContentInView(int from) {
        // Checked first, so a download that finishes after the view has left the window does not
        // set a bitmap.
        if (!view.isAttachedToWindow()) {
            return false;
        }
        Bitmap bitmap = null;
        try {
            if (from == FROM_CACHE) {
                bitmap = BitmapFactory.decodeFile(getFileName(null));
            } else if (source.startsWith("@assets/")) {
                // "@assets/web/x.png" opens "web/x.png" from the assets.
                try (InputStream in = view.getContext().getAssets().open(source.substring("@assets/".length()))) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } else {
                bitmap = BitmapFactory.decodeFile(source);
            }
        } catch (Exception e) {
            // A read failure is only printed; the view keeps its old image.
            e.printStackTrace();
        }
        // A file that does not decode gives null and leaves the old image, yet the result is still
        // true.
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        }
        return true;
    }
}
