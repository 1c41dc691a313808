/*
 * Drives the whole SDK under Robolectric. Each test starts the harness with the ads the server
 * will hand out, then acts as an app would: it grants consent, changes settings, moves activities
 * through their lifecycle, clicks views and sends notification intents. It then checks posted
 * notifications, overlay windows, the top-left pixel of loaded images, listener events and the
 * report lines that reach the server. Timed behaviour is driven by advancing the main looper's
 * clock instead of real waiting, and tearDown stops the harness after each test.
 */
package com.mob.adpush;

import static com.mob.adpush.SdkHarness.ad;
import static com.mob.adpush.SdkHarness.text;
import static com.mob.adpush.SdkHarness.waitFor;
import static com.mob.adpush.SdkHarness.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mob.MobSDK;
import com.mob.adpush.SdkHarness.HostActivity;
import com.mob.adpush.SdkHarness.LaunchActivity;
import com.mob.adpush.SdkHarness.TaggedActivity;
import com.mob.adpush.config.AdConfig;
import com.mob.adpush.impl.AdPushManager;
import com.mob.adpush.model.AdModel;
import com.mob.adpush.model.AdRequestParams;
import com.mob.adpush.view.IconAdView;
import com.mob.adpush.view.InAppMsgView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One test for each thing the SDK does, each as an app runs it against the stub ad server.
 */
@RunWith(RobolectricTestRunner.class)
public class AdPushTest {
    /**
     * The three items are listed out of priority order, and the tests see them shown as priority 1
     * (1 s, with a landing URL), then 2 (2 s), then 3 (1 s, showClose 0), so one full cycle takes
     * 4 seconds. {server} is replaced by the stub server's URL before use.
     */
    static final String ICON_ITEMS = ",\"items\":["
            + "{\"priority\":2,\"imageUrl\":\"{server}/files/item2.png\",\"durationSeconds\":2,\"title\":\"second\"},"
            + "{\"priority\":1,\"imageUrl\":\"{server}/files/item1.png\",\"durationSeconds\":1,\"title\":\"first\","
            + "\"landingUrl\":\"{server}/landing/1\"},"
            + "{\"priority\":3,\"imageUrl\":\"{server}/files/item3.png\",\"durationSeconds\":1,\"showClose\":0}]";
    /**
     * The colors pixel reads back while the first and the second item of ICON_ITEMS are showing.
     */
    static final int RED = 0xFFC62828;
    static final int PURPLE = 0xFF6A1B9A;

    /**
     * JUnit makes a new test instance per test, so each test gets its own harness.
     */
    private final SdkHarness sdk = new SdkHarness();

    @After
    public void tearDown() throws Exception {
        sdk.stop();
    }

    /**
     * Robolectric's shadow lists every notification the SDK has posted.
     */
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) sdk.app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private List<String> notificationTitles() {
        List<String> titles = new ArrayList<String>();
        for (Notification notification : notifications().getAllNotifications()) {
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }

    /**
     * The first child of the first overlay window: the ad's own view inside the window frame.
     */
    static View content(Activity activity) {
        return windows(activity).get(0).getChildAt(0);
    }

    /**
     * The top-left pixel tells which picture is loaded. It assumes the ImageView holds a
     * BitmapDrawable.
     */
    static int pixel(View root) {
        ImageView image = root.findViewById(R.id.adpush_ivImg);
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
    }

    /**
     * Moves the main looper's clock forward and runs everything that falls due, so item rotations
     * and auto-hides fire at once.
     */
    static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void initFetchesTheDevicesAdsOnlyWithConsent() throws Exception {
        sdk.start(ad("n1", 1, ""));
        // Without consent, init does not get as far as AdScheduler.start, which is what sets
        // callbacksReady, so the flag is still false once the queued work drains.
        MobSDK.submitPolicyGrantResult(false);
        AdPushManager.getInstance().init();
        sdk.drain();
        assertFalse(AdConfig.callbacksReady.get());

        // With consent the second init goes through: one fetch posts n1 as a notification and
        // reports it shown.
        MobSDK.submitPolicyGrantResult(true);
        AdPushManager.getInstance().init();
        waitFor("a notification", () -> notifications().size() == 1);
        assertEquals("[Title n1]", notificationTitles().toString());
        sdk.waitForReport("report event=show id=n1");
    }

    @Test
    public void systemNotificationsWaitForTheBackgroundAtMostMaxPollCountAPass() throws Exception {
        // old's expireTime is long past, last is an in-app ad, and the other three are
        // notifications.
        sdk.start(ad("old", 1, ",\"expireTime\":1000"), ad("n1", 1, ""), ad("n2", 1, ""), ad("n3", 1, ""),
                ad("last", 2, ""));
        // Notifications are held for the background, at most two leave per pass, and innerAdStatus
        // 0 keeps the in-app ad cached rather than shown.
        AdConfig.cacheNotiEnabled = true;
        AdConfig.maxPollCount = 2;
        AdConfig.innerAdStatus.set(0);
        AdPushManager.getInstance().setRefreshEnabled(true);
        ActivityController<HostActivity> host = sdk.startApp(HostActivity.class);
        sdk.waitForReport("report event=cached id=last");
        // While the host is in the foreground, nothing is posted.
        assertEquals(0, notifications().size());

        // The first trip to the background reports the expired ad as error 60004 rather than
        // showing it, then posts n1 and n2.
        host.pause().stop();
        sdk.waitForReport("report event=error id=old code=60004");
        waitFor("two notifications", () -> notifications().size() == 2);
        assertEquals("[Title n1, Title n2]", notificationTitles().toString());
        // A second trip to the background releases the third notification, with maxPollCount
        // reached on the first pass.
        host.restart().resume().pause().stop();
        waitFor("the third", () -> notifications().size() == 3);
    }

    @Test
    public void inAppNotificationsShowOneAtATime() throws Exception {
        // m1 is style 5 with an app name, a banner and an icon. m2 is style 4 and waits behind it.
        sdk.start(ad("m1", 2, ",\"style\":5,\"appName\":\"Shop\",\"imageUrl\":\"{server}/files/banner.png\","
                + "\"iconUrl\":\"{server}/files/icon.png\""), ad("m2", 2, ",\"style\":4"));
        AdConfig.adListeners.put("p1", sdk.listener);
        Activity host = sdk.startApp(HostActivity.class).get();
        waitFor("m1 shown", () -> windows(host).size() == 1);
        View m1 = content(host);
        assertEquals("Title m1", text(m1, R.id.adpush_tvTitle));
        assertEquals("Content m1", text(m1, R.id.adpush_tvContent));
        assertEquals("Shop", text(m1, R.id.adpush_tvAppName));
        assertEquals(0xFFFF8F00, pixel(m1));
        ImageView icon = m1.findViewById(R.id.adpush_ivIcon);
        assertEquals(48, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        sdk.waitForReport("report event=show id=m1");

        // A click on the body reports a click without closing. The close button then dismisses m1,
        // and m2 takes its place in a window of its own.
        m1.findViewById(R.id.adpush_llView).performClick();
        sdk.waitForReport("report event=click id=m1");
        m1.findViewById(R.id.adpush_ivClose).performClick();
        waitFor("m2 shown", () -> windows(host).size() == 1 && content(host) != m1);
        assertEquals("Title m2", text(content(host), R.id.adpush_tvTitle));
        // The listener sees m1's whole life, shown, clicked and dismissed, before m2 shows.
        assertEquals("[show tag-m1, click tag-m1, dismiss tag-m1, show tag-m2]", sdk.events.toString());
    }

    @Test
    public void iconAdsRotateOpenTheirLandingAndClose() throws Exception {
        // i1 uses position 1 and enter style 2, checked as bottom-right gravity and a translate
        // animation. i2 hides itself after 5 s, and i3 has default settings.
        sdk.start(ad("i1", 3, ",\"position\":1,\"enterStyle\":2,\"exitStyle\":1" + ICON_ITEMS),
                ad("i2", 3, ",\"autoHideType\":1,\"autoHideTime\":5" + ICON_ITEMS),
                ad("i3", 3, ICON_ITEMS));
        Activity host = sdk.startApp(HostActivity.class).get();
        waitFor("i1 shown", () -> windows(host).size() == 1);
        FrameLayout window = windows(host).get(0);
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, ((FrameLayout.LayoutParams) window.getLayoutParams()).gravity);
        assertTrue(shadowOf(window).getAnimations().get(0) instanceof TranslateAnimation);
        View i1 = content(host);
        assertEquals(RED, pixel(i1));
        // Traces one cycle: red at 0 s, purple once item 1's second is up, item 3 with its close
        // button hidden after item 2's two seconds, and red again one second later.
        advance(1);
        assertEquals(PURPLE, pixel(i1));
        assertEquals("second", text(i1, R.id.adpush_tvContent));
        advance(2);
        assertEquals(View.INVISIBLE, i1.findViewById(R.id.adpush_ivClose).getVisibility());
        advance(1);
        assertEquals(RED, pixel(i1));

        // The click lands while item 1 shows again, so its landing URL opens in an ACTION_VIEW
        // activity and the click is reported.
        i1.findViewById(R.id.adpush_ivImg).performClick();
        Intent opened = shadowOf(sdk.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(sdk.serverUrl + "/landing/1", opened.getDataString());
        sdk.waitForReport("report event=click id=i1");

        waitFor("i2 shown", () -> windows(host).size() == 1 && content(host) != i1);
        View i2 = content(host);
        // i2's five seconds run out, it hides itself, and i3 follows.
        advance(5);
        waitFor("i3 shown", () -> windows(host).size() == 1 && content(host) != i2);
        // Closing the last icon leaves no window, even after the queued work drains.
        content(host).findViewById(R.id.adpush_ivClose).performClick();
        sdk.drain();
        assertTrue(windows(host).isEmpty());
    }

    @Test
    public void inAppAdsWaitOffTheLaunchActivity() throws Exception {
        sdk.start(ad("m1", 2, ",\"style\":6"));
        // On the launch activity the in-app ad is cached, not shown.
        ActivityController<LaunchActivity> launch = sdk.startApp(LaunchActivity.class);
        sdk.waitForReport("report event=cached id=m1");
        assertTrue(windows(launch.get()).isEmpty());

        // Once another activity comes up, the cached m1 shows there.
        launch.pause();
        Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        waitFor("m1 shown", () -> windows(host).size() == 1);
        assertEquals("Title m1", text(content(host), R.id.adpush_tvTitle));
    }

    @Test
    public void taggedActivitiesGetIconAdsAsViews() throws Exception {
        sdk.start(ad("i1", 3, ICON_ITEMS));
        List<View> views = new CopyOnWriteArrayList<View>();
        AdViewCallback callback = view -> {
            // The callback has to be called on the main thread.
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            views.add(view);
        };
        // An empty placement id and a null callback are both refused, so nothing has been
        // registered.
        AdPushManager.getInstance().registerAdViewCallback("", callback);
        AdPushManager.getInstance().registerAdViewCallback("p1", null);
        assertTrue(AdConfig.adViewCallbacks.isEmpty());
        AdPushManager.getInstance().registerAdViewCallback("p1", callback);

        // A tagged activity gets the icon as a view through the callback and no overlay window.
        Activity tagged = sdk.startApp(TaggedActivity.class).get();
        waitFor("the icon view", () -> views.size() == 1);
        assertEquals(RED, pixel(views.get(0)));
        assertTrue(windows(tagged).isEmpty());
    }

    @Test
    public void requestedAdsComeBackByType() throws Exception {
        // x1 belongs to placement p2, so it must not come back for p1.
        sdk.start(ad("n1", 1, ""), ad("m1", 2, ",\"style\":6"), ad("i1", 3, ICON_ITEMS),
                ad("x1", 2, ",\"placementId\":\"p2\""));
        List<Map<String, AdModel>> got = new CopyOnWriteArrayList<Map<String, AdModel>>();
        // Each of the three callbacks gets a map keyed by ad id, and they arrive in icon, message,
        // notification order.
        AdPushManager.getInstance().requestAd(new AdRequestParams("p1", got::add, got::add, got::add));
        waitFor("three callbacks", () -> got.size() == 3);
        assertEquals("[[i1], [m1], [n1]]", "[" + got.get(0).keySet() + ", " + got.get(1).keySet() + ", "
                + got.get(2).keySet() + "]");

        // The returned models can be rendered directly through IconAdView and InAppMsgView.
        assertEquals(RED, pixel(IconAdView.show(got.get(0).get("i1"), sdk.listener)));
        assertEquals("Title m1", text(InAppMsgView.createView(got.get(1).get("m1"), sdk.listener), R.id.adpush_tvTitle));
    }

    @Test
    public void settingsHoldAndReleaseAds() throws Exception {
        sdk.start(ad("n1", 1, ""), ad("old", 3, ",\"expireTime\":1000" + ICON_ITEMS), ad("m1", 2, ",\"style\":6"));
        AdConfig.cacheNotiEnabled = true;
        // Refresh every 5 s, preload off and notifications held: n1 waits and m1 is cached.
        AdPushManager.getInstance().setRefreshEnabledWithInterval(true, 5);
        AdPushManager.getInstance().setPreloadEnabled(false);
        Activity host = sdk.startApp(HostActivity.class).get();
        sdk.waitForReport("report event=cached id=m1");
        sdk.drain();
        assertEquals(0, notifications().size());
        assertTrue(windows(host).isEmpty());

        // Debug mode lets the held notification out, and turning preload on shows the cached m1.
        AdPushManager.getInstance().setDebugMode(true);
        waitFor("n1 posted", () -> notifications().size() == 1);
        AdPushManager.getInstance().setPreloadEnabled(true);
        waitFor("m1 shown", () -> windows(host).size() == 1);
        assertEquals("Title m1", text(content(host), R.id.adpush_tvTitle));
        // After draining, m1 is still the only window.
        sdk.drain();
        assertEquals(1, windows(host).size());
    }

    @Test
    public void aTappedNotificationOpensItsLandingAndASwipeIsReported() throws Exception {
        // Only n1's item carries a landing URL.
        sdk.start(ad("n1", 1, ",\"items\":[{\"landingUrl\":\"{server}/landing/n1\"}]"), ad("n2", 1, ""));
        AdPushManager.getInstance().init();
        waitFor("two notifications", () -> notifications().size() == 2);
        for (Notification notification : notifications().getAllNotifications()) {
            if ("Title n1".equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                // The tap on n1 and the swipe on n2 reach AdClickBroadcastReceiver as broadcasts.
                notification.contentIntent.send();
            } else {
                notification.deleteIntent.send();
            }
        }
        sdk.waitForReport("report event=click id=n1");
        sdk.waitForReport("report event=dismiss id=n2");
        // The tap opened n1's landing URL in the app.
        assertEquals(sdk.serverUrl + "/landing/n1", shadowOf(sdk.app).getNextStartedActivity().getDataString());
    }

    @Test
    public void reportsReachTheServer() throws Exception {
        // bad's left and right bounds are both 5, and it is reported notshown. gone's image is
        // missing, and it is reported as error 60001.
        sdk.start(ad("bad", 3, ",\"bounds\":{\"left\":5,\"right\":5}" + ICON_ITEMS),
                ad("gone", 2, ",\"style\":2,\"imageUrl\":\"{server}/files/missing.png\""));
        AdConfig.listener = sdk.stateListener;
        sdk.startApp(HostActivity.class);
        sdk.waitForReport("report event=notshown id=bad");
        sdk.waitForReport("report event=error id=gone code=60001");
        // Neither ad reaches the state listener.
        assertEquals("[]", sdk.events.toString());
    }
}
