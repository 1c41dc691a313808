/*
 * Runs the README's integration end to end in one Robolectric test and prints what the SDK
 * delivered. A Python stub ad server is started as a child process, and its first output line is
 * taken as the server URL. Its remaining lines are collected in the background as the server's
 * reports. The SDK is then configured and started, and a tagged feed activity is built. Each
 * in-app window over that activity is tapped and closed, then ads for two placements are
 * requested. Finally the posted notifications are listed, and the server is stopped so its reports
 * can be printed.
 */
package com.mob.adpush.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mob.MobSDK;
import com.mob.adpush.AdListener;
import com.mob.adpush.MobAdTag;
import com.mob.adpush.R;
import com.mob.adpush.config.AdConfig;
import com.mob.adpush.impl.AdPushManager;
import com.mob.adpush.model.AdRequestParams;
import com.mob.adpush.ui.AdDialog;
import com.mob.adpush.view.IconAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The README's example: the few lines an app writes to show the SDK's ads, run in Robolectric (the
 * host) against the stub ad server on examples/ads.json. It prints what the SDK delivered.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * The app's feed. It is tagged, so icon ads come to it as views to place, the cached ones as
     * soon as it registers for them.
     */
    @MobAdTag
    public static class FeedActivity extends Activity {
        /**
         * By the time this runs, setup() has driven the activity through create and start, so the
         * callback for the "feed" placement is registered once the activity is in front.
         */
        @Override
        protected void onResume() {
            super.onResume();
            AdPushManager.getInstance().registerAdViewCallback("feed",
                    view -> System.out.println("icon view for the feed: " + view.getTag()));
        }
    }

    @Test
    public void run() throws Exception {
        // The port is passed as 0, so the URL cannot be fixed in advance and is read from the
        // server's output instead.
        Process server = new ProcessBuilder("python3", "stubs/ad_server.py", "--port", "0",
                "--ads", "examples/ads.json", "--files", "examples/images").start();
        BufferedReader serverOut = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the server prints its first line; everything after depends on this URL.
        String serverUrl = serverOut.readLine();
        // A copy-on-write list, because the reader thread appends to it while the test thread
        // later iterates it.
        List<String> reports = new CopyOnWriteArrayList<String>();
        // Reads the server's output until the stream closes, which follows server.destroy().
        new Thread(() -> serverOut.lines().forEach(reports::add)).start();

        // The app's Application.onCreate, once the user has agreed to the privacy policy
        MobSDK.init(RuntimeEnvironment.getApplication());
        // Must come before any fetch: RequestAdTask returns early and only logs while
        // MobSDK.isForb() holds.
        MobSDK.submitPolicyGrantResult(true);
        // Set before init() so the SDK's first fetch goes to the stub server.
        AdConfig.serverUrl = serverUrl;
        // Listeners are keyed by placement id, so only ads of the "home" placement report to this
        // one.
        AdConfig.adListeners.put("home", new AdListener() {
            @Override
            public void onShow(String tag) {
                System.out.println("in-app message shown: " + tag);
            }

            @Override
            public void onDissmiss(String tag) {
                System.out.println("in-app message closed: " + tag);
            }

            @Override
            public void onClick(String tag) {
                System.out.println("in-app message clicked: " + tag);
            }
        });
        AdPushManager.getInstance().setPreloadEnabled(true);
        // Preloading is switched on before init(), and the pump that follows gives the SDK two
        // seconds to fetch.
        AdPushManager.getInstance().init();
        pump(20);

        // setup() runs create, start and resume on the main looper, so onResume registers the feed
        // callback at this point.
        Activity feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
        pump(30);
        // The user taps each in-app message, then closes it; the next one then shows.
        for (View window = window(feed); window != null; window = window(feed)) {
            TextView title = window.findViewById(R.id.adpush_tvTitle);
            System.out.println("window over the feed: " + title.getText());
            window.findViewById(R.id.adpush_llView).performClick();
            window.findViewById(R.id.adpush_ivClose).performClick();
            // Gives the next in-app message a second to be added before window() looks again.
            pump(10);
        }

        // Each request is fetched on a task thread, and its callbacks are posted to the main
        // looper, so they run only during the pump(20) below.
        for (String placement : new String[]{"home", "feed"}) {
            AdPushManager.getInstance().requestAd(new AdRequestParams(placement,
                    ads -> System.out.println("requested icon ads of " + placement + ": " + ads.keySet()
                            + ", the first drawn as a " + IconAdView.show(ads.values().iterator().next(), null)
                            .getClass().getSimpleName()),
                    ads -> System.out.println("requested in-app messages of " + placement + ": " + ads.keySet()),
                    ads -> System.out.println("requested notifications of " + placement + ": " + ads.keySet())));
        }
        pump(20);

        // Under Robolectric, the notification manager lists what the SDK posted during the run.
        NotificationManager notifications = (NotificationManager) feed.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : notifications.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            System.out.println("notification posted: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " - " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        // Ends the server process, which closes its output and lets the reader thread finish.
        server.destroy();
        System.out.println("the ad server got:");
        reports.forEach(line -> System.out.println("  " + line));
    }

    /**
     * Scans only the direct children of the content view and returns the first AdDialog, or null
     * when none stands over the activity.
     */
    private static View window(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof AdDialog) {
                return content.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Each tenth runs the main looper's pending tasks and then sleeps 100 ms, so pump(20) is about
     * two seconds; background threads meanwhile post work that the next idle() runs.
     */
    private static void pump(int tenths) throws InterruptedException {
        for (int i = 0; i < tenths; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
