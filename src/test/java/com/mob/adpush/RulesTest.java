/*
 * Checks the SDK's rules one at a time, often on models parsed straight from JSON instead of
 * fetched. It covers what AdModel derives from its fields, how settings route ads, how the cache
 * and the bounded queue treat duplicates, overflow and restarts, how icon ads handle clicks,
 * timers and activity changes, and how failed images are reported. It reuses AdPushTest's item
 * fixtures and helpers together with the same harness, which tearDown stops after each test.
 */
package com.mob.adpush;

import static com.mob.adpush.AdPushTest.ICON_ITEMS;
import static com.mob.adpush.AdPushTest.PURPLE;
import static com.mob.adpush.AdPushTest.advance;
import static com.mob.adpush.AdPushTest.content;
import static com.mob.adpush.AdPushTest.pixel;
import static com.mob.adpush.SdkHarness.ad;
import static com.mob.adpush.SdkHarness.text;
import static com.mob.adpush.SdkHarness.waitFor;
import static com.mob.adpush.SdkHarness.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mob.adpush.SdkHarness.HostActivity;
import com.mob.adpush.SdkHarness.LaunchActivity;
import com.mob.adpush.SdkHarness.TaggedActivity;
import com.mob.adpush.config.AdConfig;
import com.mob.adpush.impl.AdCacheQueue;
import com.mob.adpush.impl.AdPushManager;
import com.mob.adpush.impl.BoundedQueue;
import com.mob.adpush.model.AdModel;
import com.mob.adpush.view.IconAdView;
import com.mob.adpush.view.InAppAdManager;
import com.mob.adpush.view.InAppMsgView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * The rules the SDK follows: ad models, routing, queues, icon clicks and failures.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * One item of one second with no landing or download URL, so an icon built from it has nothing
     * to rotate to.
     */
    private static final String ONE_ITEM = ",\"items\":[{\"imageUrl\":\"{server}/files/item1.png\",\"durationSeconds\":1}]";

    private final SdkHarness sdk = new SdkHarness();

    @After
    public void tearDown() throws Exception {
        sdk.stop();
    }

    /**
     * Builds the JSON the stub server would serve, fills in {server}, and parses it directly, with
     * no fetch.
     */
    private AdModel model(String id, int type, String more) throws Exception {
        return AdModel.fromJson(new JSONObject(ad(id, type, more).replace("{server}", sdk.serverUrl)));
    }

    @Test
    public void adModelRules() throws Exception {
        sdk.start();
        long now = System.currentTimeMillis();
        // Items come back sorted by priority, and the priority-3 item has no title.
        AdModel icon = model("i", 3, ICON_ITEMS);
        assertEquals("[first, second, null]", "[" + icon.items.get(0).title + ", " + icon.items.get(1).title
                + ", " + icon.items.get(2).title + "]");
        // An icon ad is in-app and showable, and by default it neither keeps showing nor closes
        // after a click.
        assertTrue(icon.isInnerAd() && icon.isValidForShow() && !icon.keepShowingAfterClick() && !icon.closeAfterClick());

        // An expireTime of 1000 is long past, so the ad is expired and not showable. persistent
        // makes both click flags true.
        AdModel expired = model("e", 2, ",\"expireTime\":1000,\"persistent\":true");
        assertTrue(expired.isExpired() && expired.closeAfterClick() && expired.keepShowingAfterClick());
        assertFalse(expired.isInnerAd() || expired.isValidForShow());
        // status 0 switches an ad off, and isInTime holds only between startTime and endTime,
        // checked a minute either side of now.
        assertFalse(model("off", 3, ",\"status\":0").isValidForShow());
        assertFalse(model("later", 3, ",\"startTime\":" + (now + 60000)).isInTime());
        assertFalse(model("over", 3, ",\"endTime\":" + (now - 60000)).isInTime());
        assertTrue(model("now", 3, ",\"startTime\":" + (now - 60000) + ",\"endTime\":" + (now + 60000)).isInTime());
    }

    @Test
    public void settingsRouteAdsPastTheLaunchActivityAndTheNotificationSwitch() throws Exception {
        sdk.start(ad("n1", 1, ""), ad("m1", 2, ",\"style\":3"));
        // With notifications switched off, n1 is only cached. innerAdStatus 1 lets m1 show even on
        // the launch activity.
        AdConfig.notificationEnabled.set(false);
        AdConfig.innerAdStatus.set(1);
        Activity launch = sdk.startApp(LaunchActivity.class).get();
        sdk.waitForReport("report event=cached id=n1");
        waitFor("m1 shown on the launch activity", () -> windows(launch).size() == 1);
        // Style 3 without an appName shows the app's own label.
        assertEquals(sdk.app.getApplicationInfo().loadLabel(sdk.app.getPackageManager()).toString(),
                text(content(launch), R.id.adpush_tvAppName));
        // Even after draining, no notification is active.
        sdk.drain();
        assertEquals(0, ((NotificationManager) sdk.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getActiveNotifications().length);
    }

    @Test
    public void queuesRefuseDuplicatesAndOverflowAndTheCacheOutlivesARestart() throws Exception {
        sdk.start();
        // A cache stored under the name rules, which a later cache of that name reads back.
        AdCacheQueue cache = new AdCacheQueue("rules");
        assertTrue(cache.offer(model("a1", 2, "")));
        // The ids differ only in case, and the second offer is refused as a duplicate.
        assertFalse(cache.offer(model("A1", 2, "")));
        // An expired ad is still accepted and counted in size.
        assertTrue(cache.offer(model("old", 2, ",\"expireTime\":1000")));
        assertEquals(2, cache.size());
        // A new cache of the same name holds only a1, so the expired ad does not survive the
        // restart. waitFor allows for the save landing later.
        waitFor("the saved cache", () -> {
            AdCacheQueue restarted = new AdCacheQueue("rules");
            return restarted.size() == 1 && restarted.containsId("a1");
        });

        // With capacity 2 the third offer is refused, and the oldest ad comes out first.
        BoundedQueue queue = new BoundedQueue(2);
        assertTrue(queue.offer(model("b1", 1, "")) && queue.offer(model("b2", 1, "")));
        assertFalse(queue.offer(model("b3", 1, "")));
        assertEquals("b1", queue.poll().id);
    }

    @Test
    public void aPersistentIconStaysAfterAClickAndIgnoresItemsWithoutLinks() throws Exception {
        // Item 1 has no link, and item 2 has only a download URL.
        sdk.start(ad("p", 3, ",\"persistent\":true,\"items\":["
                + "{\"priority\":1,\"imageUrl\":\"{server}/files/item1.png\",\"durationSeconds\":1},"
                + "{\"priority\":2,\"imageUrl\":\"{server}/files/item2.png\",\"durationSeconds\":1,"
                + "\"downloadUrl\":\"{server}/download/p\"}]"));
        AdConfig.listener = sdk.stateListener;
        Activity host = sdk.startApp(HostActivity.class).get();
        waitFor("p shown", () -> windows(host).size() == 1);
        View icon = content(host);
        // A click on an item without links opens nothing.
        icon.findViewById(R.id.adpush_ivImg).performClick();
        assertNull(shadowOf(sdk.app).getNextStartedActivity());

        // One second later item 2 shows. Its click opens the download URL and is reported, and the
        // persistent icon stays.
        advance(1);
        icon.findViewById(R.id.adpush_ivImg).performClick();
        assertEquals(sdk.serverUrl + "/download/p", shadowOf(sdk.app).getNextStartedActivity().getDataString());
        sdk.waitForReport("report event=click id=p");
        assertEquals(1, windows(host).size());

        // The close button removes it. The listener saw an exposure and a close, and no click.
        icon.findViewById(R.id.adpush_ivClose).performClick();
        assertTrue(windows(host).isEmpty());
        assertEquals("[exposure, close]", sdk.events.toString());
    }

    @Test
    public void anIconShownFromTheCacheStaysClosed() throws Exception {
        sdk.start(ad("i1", 3, ICON_ITEMS));
        // innerAdStatus 0 caches the icon, and turning preload on shows it from the cache.
        AdConfig.innerAdStatus.set(0);
        Activity host = sdk.startApp(HostActivity.class).get();
        sdk.waitForReport("report event=cached id=i1");
        AdPushManager.getInstance().setPreloadEnabled(true);
        waitFor("i1 shown", () -> windows(host).size() == 1);
        // Once closed and drained, nothing brings it back.
        content(host).findViewById(R.id.adpush_ivClose).performClick();
        sdk.drain();
        assertTrue(windows(host).isEmpty());
    }

    @Test
    public void aSelfRenderedIconRotatesAndHidesItself() throws Exception {
        // Item 1 gets timeType 1 with timeSeconds 3, which the test shows as the icon hiding
        // itself three seconds in.
        sdk.start(ad("i1", 3, ICON_ITEMS.replace("\"title\":\"first\"", "\"title\":\"first\",\"timeType\":1,\"timeSeconds\":3")));
        AdConfig.adListeners.put("p1", sdk.listener);
        List<View> views = new CopyOnWriteArrayList<View>();
        AdPushManager.getInstance().registerAdViewCallback("p1", views::add);
        Activity tagged = sdk.startApp(TaggedActivity.class).get();
        waitFor("the icon view", () -> views.size() == 1);
        View icon = views.get(0);
        ((ViewGroup) tagged.findViewById(android.R.id.content)).addView(icon);
        // At 1 s it has rotated to purple. By 3 s it has left its parent.
        advance(1);
        assertEquals(PURPLE, pixel(icon));
        advance(2);
        waitFor("the icon hidden", () -> icon.getParent() == null);
    }

    @Test
    public void aSelfRenderedIconCountsShowsOnlyWhenItsOwnActivityShowsIt() throws Exception {
        sdk.start(ad("i1", 3, ONE_ITEM));
        AdConfig.adListeners.put("p1", sdk.listener);
        List<View> views = new CopyOnWriteArrayList<View>();
        AdPushManager.getInstance().registerAdViewCallback("p1", views::add);
        ActivityController<TaggedActivity> tagged = sdk.startApp(TaggedActivity.class);
        waitFor("the icon view", () -> views.size() == 1);
        View icon = views.get(0);
        // The icon sits in the tagged activity's own layout.
        FrameLayout feed = new FrameLayout(tagged.get());
        tagged.get().setContentView(feed);
        feed.addView(icon);
        // Another activity starting and stopping must not count as a show.
        Robolectric.buildActivity(HostActivity.class).setup().pause().stop();
        // The tagged activity coming back leaves no message 3 on iconHandler, since a single item
        // has nothing to rotate.
        tagged.pause().stop().restart().resume();
        assertFalse(IconAdView.iconHandler.hasMessages(3));
        // After the close, a further resume still queues nothing.
        icon.findViewById(R.id.adpush_ivClose).performClick();
        tagged.pause().stop().restart().resume();
        assertFalse(IconAdView.iconHandler.hasMessages(3));
        sdk.drain();
        // Only two show reports for i1 arrive over the whole run.
        assertEquals(2, sdk.reports.stream().filter("report event=show id=i1"::equals).count());
    }

    @Test
    public void anIconWindowResumesOnlyWhenShownAndWithItemsToRotate() throws Exception {
        // bad cannot be shown, and one has a single item.
        sdk.start(ad("bad", 3, ",\"bounds\":{\"left\":5,\"right\":5}" + ICON_ITEMS),
                ad("one", 3, ONE_ITEM));
        ActivityController<HostActivity> host = sdk.startApp(HostActivity.class);
        waitFor("one shown", () -> windows(host.get()).size() == 1);
        // After a stop and a resume, the icon window's handler holds no message 1, since one item
        // has nothing to rotate.
        host.pause().stop().restart().resume();
        assertFalse(InAppAdManager.getInstance(null).getIconView().handler.hasMessages(1));
        sdk.drain();
        // one is reported shown twice, and bad never is.
        assertEquals("[report event=show id=one, report event=show id=one]",
                sdk.reports.stream().filter(r -> r.contains("event=show")).collect(Collectors.toList()).toString());
    }

    @Test
    public void windowsGoWithTheActivityTheyWereShownOn() throws Exception {
        sdk.start();
        ActivityController<HostActivity> first = sdk.startApp(HostActivity.class);
        Activity second = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        InAppAdManager manager = InAppAdManager.getInstance(null);
        // Each activity gets a message window and an icon window of its own.
        manager.showSysNotification(first.get(), model("m1", 2, ",\"style\":6"));
        manager.showIconAd(first.get(), model("i1", 3, ICON_ITEMS), null);
        waitFor("both shown", () -> windows(first.get()).size() == 2);
        manager.showSysNotification(second, model("m2", 2, ",\"style\":6"));
        manager.showIconAd(second, model("i2", 3, ICON_ITEMS), null);
        sdk.drain();
        // Destroying the first activity takes its two windows with it.
        first.pause().stop().destroy();
        assertTrue(windows(first.get()).isEmpty());
    }

    @Test
    public void adsWhoseImagesFailAreReported() throws Exception {
        sdk.start();
        String missing = ",\"imageUrl\":\"{server}/files/missing.png\"";
        // An icon whose only image is missing is not built: show returns null and reports error
        // 70001.
        assertNull(IconAdView.show(model("i1", 3, ",\"items\":[{" + missing.substring(1) + "}]"), null));
        sdk.waitForReport("report event=error id=i1 code=70001");
        // A message view is still built, with an empty title, and it reports the same code.
        View view = InAppMsgView.createView(model("m1", 2, ",\"style\":2" + missing), null);
        assertEquals("", text(view, R.id.adpush_tvTitle));
        sdk.waitForReport("report event=error id=m1 code=70001");
    }
}
