/*
 * Talks to the ad server with plain HTTP GETs. fetchAds reads a JSON array, turns each element
 * into an AdModel and passes it to MessageStoreImpl.onMessage. The report methods send one GET per
 * event, with the ad id URL-encoded. prepare has to run before start, because the device id it
 * copies goes into every fetch. start sets callbacksReady, queues one fetch at once and arms the
 * refresh loop. Queued fetches and reports share one executor, so they run one at a time, in the
 * order they were queued.
 */
package com.mob.adpush.util;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.mob.MobSDK;
import com.mob.adpush.config.AdConfig;
import com.mob.adpush.impl.AdPushManager;
import com.mob.adpush.impl.MessageStoreImpl;
import com.mob.adpush.model.AdModel;
import com.mob.adpush.model.item.AdItem;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The link to the ad server at AdConfig.serverUrl: fetches this device's ads into the message
 * store, and reports what became of each ad. All server calls run on one background thread.
 */
public class AdScheduler {
    /**
     * Eager singleton, so the executor and its thread exist from the first touch of the class.
     */
    private static final AdScheduler instance = new AdScheduler();

    /**
     * One daemon thread: tasks run strictly one after another, and the thread does not hold back
     * JVM exit.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "adpush-server");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * volatile because prepare writes it on the caller's thread while fetch usually reads it on
     * the executor thread.
     */
    private volatile String deviceId;

    /**
     * Fetches again every refreshInterval seconds while refreshEnabled is set.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            if (AdConfig.refreshEnabled) {
                fetchAds();
            }
            // Reschedules itself whether or not refresh is on, so switching refreshEnabled back on
            // takes effect at the next tick. The interval is read again each time, so a new
            // refreshInterval applies from the following run. fetchAds catches every Throwable, so
            // a failed fetch never breaks the chain.
            executor.schedule(this, AdConfig.refreshInterval, TimeUnit.SECONDS);
        }
    };

    public static AdScheduler getInstance() {
        return instance;
    }

    /**
     * Takes the device id that AdPushManager.init has just authorized.
     */
    public void prepare() {
        // Without this call, string concatenation puts the literal text null into every fetch URL
        // as the device id.
        deviceId = AdPushManager.getInstance().deviceId;
    }

    public void start() {
        AdConfig.callbacksReady.set(true);
        executor.execute(this::fetchAds);
        // The first refresh comes one interval after start. Each call to start arms its own chain,
        // and that chain then reschedules itself for good.
        executor.schedule(refresh, AdConfig.refreshInterval, TimeUnit.SECONDS);
    }

    public void onAllActivitiesStopped() {
        // Queues one fetch outside the refresh timer, behind any work already waiting on the
        // thread.
        executor.execute(this::fetchAds);
    }

    /**
     * The server hands each ad to a device once.
     */
    private void fetchAds() {
        // Errors from the request, from the JSON or from onMessage are logged and end this pass.
        // Ads already passed to onMessage stay delivered, and the next refresh or background fetch
        // tries again.
        try {
            for (AdModel ad : fetch(null)) {
                MessageStoreImpl.getInstance().onMessage(ad);
            }
        } catch (Throwable t) {
            AdErrorLogger.getInstance().error("fetch ads: " + t);
        }
    }

    /**
     * With a placement id, every ad of that placement; without, the ads not yet sent to this
     * device.
     */
    public List<AdModel> fetch(String placementId) throws IOException, JSONException {
        String url = AdConfig.serverUrl + "/ads?deviceId=" + deviceId;
        if (placementId != null) {
            // The placement id is URL-encoded as UTF-8, so spaces or ampersands in it cannot break
            // the query.
            url += "&placementId=" + URLEncoder.encode(placementId, "UTF-8");
        }
        // The body has to be a JSON array of objects. An empty array gives an empty list. A body
        // that is not an array, or an element that is not an object, throws JSONException, and the
        // partly built list is dropped.
        JSONArray array = new JSONArray(get(url));
        List<AdModel> ads = new ArrayList<AdModel>();
        for (int i = 0; i < array.length(); i++) {
            ads.add(AdModel.fromJson(array.getJSONObject(i)));
        }
        return ads;
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200 fails, other 2xx codes such as 204 included.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Reads in 4 KB chunks until read returns -1 at end of stream. n is how many bytes
                // the last read filled, so only those bytes are copied.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            // The body is decoded as UTF-8, whatever charset the server declares.
            return body.toString("UTF-8");
        } finally {
            // Runs on success and on every exception, so the connection is released either way.
            connection.disconnect();
        }
    }

    private void report(final String event, final String id, final String extra) {
        // The request is queued on the server thread, so the caller never waits on the network,
        // and reports leave in the order they were made. A failed report is logged once and not
        // retried.
        executor.execute(() -> {
            try {
                get(AdConfig.serverUrl + "/report?event=" + event + "&id=" + URLEncoder.encode(id, "UTF-8") + extra);
            } catch (Throwable t) {
                AdErrorLogger.getInstance().error("report " + event + " " + id + ": " + t);
            }
        });
    }

    public void reportCached(String id) {
        report("cached", id, "");
    }

    public void reportError(AdModel model, int code) {
        // extra starts with an ampersand and is appended to the query as is. For example, code
        // 60004 for ad old ends the URL with id=old&code=60004.
        report("error", model.id, "&code=" + code);
    }

    public void reportFailure(AdModel model, int code) {
        // A failure reaches the server as the same error event as reportError.
        reportError(model, code);
    }

    public void recordShow(String id, AdModel model) {
        report("show", id, "");
    }

    public void recordNotShown(String id, AdModel model) {
        report("notshown", id, "");
    }

    public void recordClick(AdModel model) {
        report("click", model.id, "");
    }

    public void recordClick(AdModel model, AdItem item) {
        // Clicks are counted per ad, not per item: the report carries only model.id.
        recordClick(model);
    }

    public void recordDismiss(AdModel model) {
        report("dismiss", model.id, "");
    }

    /**
     * Opens the item's landing page, else its download, then records the click.
     */
    public void handleClick(AdModel model, AdItem item) {
        // landingUrl wins when it is non-empty, otherwise downloadUrl is used. A null item, or an
        // item with both URLs empty, leaves nothing to open.
        String url = item == null ? null : TextUtils.isEmpty(item.landingUrl) ? item.downloadUrl : item.landingUrl;
        if (!TextUtils.isEmpty(url)) {
            try {
                // The application context starts the viewer, and outside an activity that needs
                // FLAG_ACTIVITY_NEW_TASK. If no app can open the URL, the error is logged.
                MobSDK.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Throwable t) {
                AdErrorLogger.getInstance().error("open " + url + ": " + t);
            }
        }
        // The click is recorded even when no URL was opened or opening it failed.
        recordClick(model, item);
    }
}
