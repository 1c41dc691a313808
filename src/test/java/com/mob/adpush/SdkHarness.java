package com.mob.adpush;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mob.MobSDK;
import com.mob.adpush.config.AdConfig;
import com.mob.adpush.impl.AdPushManager;
import com.mob.adpush.impl.MessageStoreImpl;
import com.mob.adpush.ui.AdDialog;
import com.mob.adpush.util.AdScheduler;
import com.mob.adpush.util.TaskRunner;
import com.mob.adpush.view.InAppAdManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the tests: a fresh SDK as a new app process has it, the stub ad server,
 * and the app's activities. The SDK's singletons live as long as the JVM, so start() sets them
 * back to null and the settings back to their defaults.
 */
public class SdkHarness {
    public static class LaunchActivity extends Activity {
    }

    public static class HostActivity extends Activity {
    }

    @MobAdTag
    public static class TaggedActivity extends Activity {
    }

    /**
     * Lines the server prints after its URL, added by the reader thread while tests read them,
     * hence the copy-on-write list.
     */
    public final List<String> reports = new CopyOnWriteArrayList<String>();
    /**
     * What the app's AdListener heard.
     */
    public final List<String> events = new CopyOnWriteArrayList<String>();
    /**
     * Both listeners write to the one events list, so a test sees the order of calls across the
     * two.
     */
    public final AdListener listener = new AdListener() {
        @Override
        public void onShow(String tag) {
            events.add("show " + tag);
        }

        @Override
        public void onDissmiss(String tag) {
            events.add("dismiss " + tag);
        }

        @Override
        public void onClick(String tag) {
            events.add("click " + tag);
        }
    };
    /**
     * What the SDK's AdStateListener heard.
     */
    public final AdConfig.AdStateListener stateListener = new AdConfig.AdStateListener() {
        @Override
        public void onAdClose() {
            events.add("close");
        }

        @Override
        public void onAdExposure() {
            events.add("exposure");
        }
    };
    public Application app;
    public String serverUrl;
    private Process server;

    /**
     * A fresh SDK, consent given, the launch activity declared, and the server serving the ads.
     */
    public void start(String... ads) throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Nulling the instance fields makes each getInstance() build a new object, as in a new
        // process.
        setStatic(AdPushManager.class, "instance", null);
        setStatic(MessageStoreImpl.class, "instance", null);
        setStatic(InAppAdManager.class, "instance", null);
        AdConfig.adViewCallbacks.clear();
        AdConfig.adListeners.clear();
        AdConfig.notificationEnabled.set(true);
        AdConfig.innerAdStatus.set(-1);
        AdConfig.debugMode.set(false);
        AdConfig.refreshEnabled = false;
        AdConfig.refreshInterval = 60;
        AdConfig.callbacksReady.set(false);
        AdConfig.innerAdOpened.set(false);
        AdConfig.cacheNotiEnabled = false;
        AdConfig.maxPollCount = 3;
        AdConfig.listener = null;
        MobSDK.init(app);
        // Without this grant, MobSDK.isForb() stays true.
        MobSDK.submitPolicyGrantResult(true);
        // Robolectric knows no launcher for these nested activities, so LaunchActivity is declared
        // with MAIN and LAUNCHER here.
        ComponentName launch = new ComponentName(app, LaunchActivity.class);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addActivityIfNotPresent(launch);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launch, filter);
        // With no ads given, the server gets the empty array "[]".
        startServer("[" + String.join(",", ads) + "]");
    }

    /**
     * Inits the SDK, then opens the activity, and only then lets the ads come: the server is
     * asked again every second.
     */
    public <T extends Activity> ActivityController<T> startApp(Class<T> activity) {
        AdConfig.refreshEnabled = true;
        AdConfig.refreshInterval = 1;
        // Init and the activity's setup run with no server URL. The ads come only through the
        // one-second refresh after the URL is set back.
        AdConfig.serverUrl = null;
        AdPushManager.getInstance().init();
        ActivityController<T> controller = Robolectric.buildActivity(activity).setup();
        AdConfig.serverUrl = serverUrl;
        return controller;
    }

    private void startServer(String ads) throws Exception {
        File file = File.createTempFile("ads", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), ads.getBytes(StandardCharsets.UTF_8));
        // The paths are relative, so the tests must run with the project root as working
        // directory. Errors are merged into stdout, so they land in reports too.
        server = new ProcessBuilder("python3", "stubs/ad_server.py", "--port", "0", "--ads", file.getPath(),
                "--files", "examples/images").redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        // The server's first line is taken as its URL. This blocks until the line comes, and gives
        // null if the server exits first.
        serverUrl = out.readLine();
        AdConfig.serverUrl = serverUrl;
        // Reading to the end keeps the server from blocking on a full pipe. As a daemon, the
        // thread never holds the JVM open.
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    reports.add(line);
                }
            } catch (Exception ignored) {
                // the server was stopped
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Lets the SDK's background work finish, then stops the server.
     */
    public void stop() throws Exception {
        // Draining first lets queued requests finish before the server goes away.
        drain();
        if (server != null) {
            server.destroy();
            // Waiting frees the process and its port before the next test starts.
            server.waitFor();
        }
    }

    /**
     * Waits until the SDK's two background threads and the main looper have run what they were
     * given, and what that gave them, a few hand-offs deep.
     */
    public void drain() throws Exception {
        // Each round covers work queued so far. Work that this work queues runs in the next round,
        // so hand-offs deeper than five are not waited for.
        for (int i = 0; i < 5; i++) {
            CountDownLatch tasks = new CountDownLatch(2);
            TaskRunner.execute(tasks::countDown);
            serverThread().execute(tasks::countDown);
            // The await's result is ignored: after ten seconds the loop goes on without failing.
            tasks.await(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The field is read by name, so renaming AdScheduler's "executor" makes this throw
     * NoSuchFieldException.
     */
    private static ExecutorService serverThread() throws Exception {
        Field field = AdScheduler.class.getDeclaredField("executor");
        field.setAccessible(true);
        return (ExecutorService) field.get(AdScheduler.getInstance());
    }

    /**
     * Static fields only, since the receiver is null. A static final field makes set() throw.
     */
    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper until the condition holds; fails after twenty seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // The looper is idled before each check, and the condition is checked once more after
            // the deadline has passed before failing.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // The pause gives the background threads and the server time to progress.
            Thread.sleep(20);
        }
    }

    public void waitForReport(String report) throws InterruptedException {
        // The message lists reports as they were when this was called, not at the timeout.
        waitFor(report + " in " + reports, () -> reports.contains(report));
    }

    /**
     * The ad windows standing over the activity.
     */
    public static List<AdDialog> windows(Activity activity) {
        // Only direct children of the content view are found. An AdDialog nested deeper is missed.
        ViewGroup content = activity.findViewById(android.R.id.content);
        List<AdDialog> windows = new ArrayList<AdDialog>();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof AdDialog) {
                windows.add((AdDialog) content.getChildAt(i));
            }
        }
        return windows;
    }

    public static String text(View root, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if no
        // view has the id.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * An ad of the given type for placement p1, with a title and content from its id.
     */
    public static String ad(String id, int type, String more) {
        // Nothing is escaped. more is pasted in raw and must start with a comma, e.g.
        // ",\"url\":\"x\"". ad("a", 1, "") gives
        // {"id":"a","type":1,"placementId":"p1","tag":"tag-a","title":"Title a","content":"Content
        // a"}.
        return "{\"id\":\"" + id + "\",\"type\":" + type + ",\"placementId\":\"p1\",\"tag\":\"tag-" + id
                + "\",\"title\":\"Title " + id + "\",\"content\":\"Content " + id + "\"" + more + "}";
    }
}
