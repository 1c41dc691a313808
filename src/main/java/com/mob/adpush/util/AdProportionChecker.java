package com.mob.adpush.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.LruCache;

import com.mob.adpush.config.AdConfig.AdBounds;
import com.mob.adpush.model.AdModel;
import com.mob.adpush.model.item.AdItem;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches the pictures an ad needs before it is shown.
 */
public class AdProportionChecker {
    /**
     * The views load an ad's pictures again on the main thread, where they are found here.
     */
    private static final LruCache<String, Bitmap> loaded = new LruCache<String, Bitmap>(16);

    /**
     * An icon ad's item pictures in item order; for other ads the image, then the icon. Null when
     * one of them cannot be loaded.
     */
    public static ArrayList<Bitmap> checkBitmaps(AdModel adModel) {
        ArrayList<String> urls = new ArrayList<String>();
        // Icon ads take every item's image, even an empty one; other ads skip empty URLs.
        if (adModel.type == 3) {
            for (AdItem item : adModel.items) {
                urls.add(item.imageUrl);
            }
        } else {
            if (!TextUtils.isEmpty(adModel.imageUrl)) {
                urls.add(adModel.imageUrl);
            }
            if (!TextUtils.isEmpty(adModel.iconUrl)) {
                urls.add(adModel.iconUrl);
            }
        }
        ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
        for (String url : urls) {
            Bitmap bitmap = load(url);
            // One missing picture fails the whole ad; nothing partial is returned.
            if (bitmap == null) {
                return null;
            }
            bitmaps.add(bitmap);
        }
        return bitmaps;
    }

    private static Bitmap load(String url) {
        // LruCache refuses null keys, hence the check; a null URL then fails in new URL and is
        // logged.
        Bitmap bitmap = url == null ? null : loaded.get(url);
        if (bitmap == null) {
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    // Only decoded pictures are cached. The cache counts entries, so the 17th
                    // evicts the least recently used.
                    loaded.put(url, bitmap);
                }
            } catch (Throwable t) {
                // Any failure here yields null after a warning.
                AdErrorLogger.getInstance().warn("image " + url + ": " + t);
            }
        }
        return bitmap;
    }

    /**
     * An ad shows only in an area that has a width and a height; no area means anywhere.
     */
    public static boolean isInProportion(AdBounds bounds) {
        // Needs both width and height: e.g. left 10, right 10 is zero-wide and fails.
        return bounds == null || (bounds.right > bounds.left && bounds.bottom > bounds.top);
    }
}
