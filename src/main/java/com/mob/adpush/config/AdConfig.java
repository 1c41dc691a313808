package com.mob.adpush.config;

import com.mob.adpush.AdListener;
import com.mob.adpush.AdViewCallback;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide settings of the SDK, read and set by the app and by the SDK itself.
 */
public class AdConfig {

    /**
     * Base URL of the ad server, e.g. http://host:port.
     */
    public static volatile String serverUrl;

    /**
     * App callbacks for self-rendered ads, by placement id.
     */
    public static final Map<String, AdViewCallback> adViewCallbacks = new ConcurrentHashMap<String, AdViewCallback>();

    /**
     * App listeners of ad views, by placement id.
     */
    public static final Map<String, AdListener> adListeners = new ConcurrentHashMap<String, AdListener>();

    public static final AtomicBoolean notificationEnabled = new AtomicBoolean(true);

    /**
     * In-app ads: -1 shown except on the launch activity, 0 held in the cache, 1 shown at once.
     */
    public static final AtomicInteger innerAdStatus = new AtomicInteger(-1);

    /**
     * Gates AdErrorLogger trace and debug and AdLogger.log; warnings and errors are logged
     * regardless.
     */
    public static final AtomicBoolean debugMode = new AtomicBoolean(false);

    public static volatile boolean refreshEnabled = false;

    /**
     * Seconds between two fetches while refreshEnabled.
     */
    public static volatile int refreshInterval = 60;

    public static final AtomicBoolean callbacksReady = new AtomicBoolean(false);

    /**
     * Set through AdPush.setOpenInnerAd.
     */
    public static final AtomicBoolean innerAdOpened = new AtomicBoolean(false);

    public static final AtomicBoolean enabled = new AtomicBoolean(true);

    /**
     * Holds system notifications while an activity is in front, to post them in the background.
     */
    public static volatile boolean cacheNotiEnabled = false;

    /**
     * Cached system notifications posted in one pass.
     */
    public static volatile int maxPollCount = 3;

    public static volatile AdBounds iconLayout;

    public static volatile AdLayoutConfig layoutConfig;

    public static volatile AdStateListener listener;

    public interface AdStateListener {
        void onAdClose();

        void onAdExposure();
    }

    /**
     * An area in pixels.
     */
    public static class AdBounds implements Serializable {
        /**
         * AdBounds is held by the Serializable AdModel, whose in-app ads are cached across
         * restarts, so every field here must stay serializable.
         */
        public int left;
        public int top;
        public int right;
        public int bottom;
    }

    /**
     * The icon's close button margins and image size in pixels; see InAppIconView.applyCustomStyle.
     */
    public static class AdLayoutConfig {
        /**
         * -1 until configured.
         */
        public int topMargin = -1;
        public int rightMargin = -1;
        public int width;
        public int height;
    }
}
