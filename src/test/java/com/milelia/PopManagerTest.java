/*
 * Unit tests for start, refresh, count upload, show conditions, the ad screen and post selection,
 * run under Robolectric against a local HTTP ad server. Before each test, the static instance
 * fields of PopManager, DbAccess and MA are cleared by reflection, and the server is stopped after
 * each test. Service starts are only queued, so runServices and refresh run MSE by hand.
 */
package com.milelia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milelia.db.CacheEntry;
import com.milelia.db.DbAccess;
import com.milelia.net.MSE;
import com.milelia.ui.MA;
import com.milelia.util.PrefsStore;
import com.milelia.util.StorageUtil;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import stubs.AdServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PopManagerTest {
    private Application app;
    private Activity activity;
    private HttpServer server;
    private String url;
    /**
     * Listener events are appended in order, each followed by a space, so assertions compare the
     * whole sequence.
     */
    private final StringBuilder calls = new StringBuilder();
    private final PopManager.CallbackListener listener = new PopManager.CallbackListener() {
        public void onClose() { calls.append("onClose "); }
        public void onOpen() { calls.append("onOpen "); }
        public void onFailed() { calls.append("onFailed "); }
    };

    @Before
    public void setUp() throws Exception {
        resetSingletons();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = AdServer.start(0, new File("stubs/ads"));
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void resetSingletons() throws Exception {
        // Each class must declare a static field named exactly instance, or getDeclaredField
        // throws and setUp fails.
        for (Class<?> c : new Class<?>[] { PopManager.class, DbAccess.class, MA.class }) {
            Field field = c.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    // Runs the MSE starts that the library asked for, as Android would.
    private void runServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildIntentService(MSE.class, intent).create().handleIntent();
        }
    }

    private void refresh() {
        // Runs the refresh action directly, without a start request, and MSE still skips it within
        // an hour of the last refresh.
        Robolectric.buildIntentService(MSE.class, new Intent(app, MSE.class).setAction(MSE.RequestType.CHECK_REFRESH.toString())).create().handleIntent();
    }

    @Test
    public void startSavesOnlyANetworkUrlAndThenAsksForARefresh() throws Exception {
        // An empty URL is not a network URL, so nothing is saved. A start with a null action is
        // still queued.
        PopManager.getInstance(app, "", 0);
        assertNull(PrefsStore.getServerUrl(app));
        assertNull(shadowOf(app).getNextStartedService().getAction());
        assertNull(shadowOf(app).getNextStartedService());

        resetSingletons();
        PopManager.getInstance(app, url, 0);
        assertEquals(url, PrefsStore.getServerUrl(app));
        // A valid URL queues two starts: one with no action, then CHECK_REFRESH.
        assertNull(shadowOf(app).getNextStartedService().getAction());
        assertEquals("CHECK_REFRESH", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void refreshStoresPostsOncePerHourAndKeepsThemOnFailure() throws Exception {
        PopManager.getInstance(app, url, 0);
        runServices();
        DbAccess db = DbAccess.getInstance(app);
        // Expects three posts from the server folder, analytics on and the server's 60000 ms
        // interval.
        assertEquals(3, db.getPostCount());
        File red = StorageUtil.imageFile(app, "red.png");
        assertArrayEquals(Files.readAllBytes(new File("stubs/ads/red.png").toPath()), Files.readAllBytes(red.toPath()));
        assertTrue(PrefsStore.isAnalyticsEnabled(app));
        assertEquals(60000, PrefsStore.getShowInterval(app));

        assertTrue(red.delete());
        // Within the hour the refresh is skipped, so the deleted image is not downloaded again.
        refresh();
        assertFalse(red.exists());

        server.stop(0);
        // Clearing the refresh time forces a refresh against the stopped server. It fails, and the
        // three rows survive.
        PrefsStore.saveRefreshTime(app, 0);
        refresh();
        assertEquals(3, db.getPostCount());
    }

    @Test
    public void analyticsSendsTheDisplayCounts() throws Exception {
        PopManager.getInstance(app, url, 0);
        runServices();
        DbAccess.getInstance(app).addDisplayCount("red.png");
        // A start takes its install time here, and asks for the service again 5 s after it.
        PopManager.getInstance(app, url, 0);
        Thread.sleep(5100);
        PopManager.getInstance(app, url, 0);
        runServices();
        // Reading the last received body ignores any earlier uploads, and red.png was counted once
        // while blue.png stays at 0.
        JSONObject counts = new JSONObject(AdServer.received.get(AdServer.received.size() - 1));
        assertEquals(1, counts.getInt("red.png"));
        assertEquals(0, counts.getInt("blue.png"));
    }

    @Test
    public void showFailsWhileStorageIsNotMounted() {
        PopManager.getInstance(app, url, 0).showNormal(activity, listener);
        assertEquals("onFailed ", calls.toString());
        // Checks the exact toast text and that the listener is dropped after the failure.
        assertEquals("82", ShadowToast.getTextOfLatestToast());
        assertNull(PopManager.getListener());
    }

    @Test
    public void settingsOpenTheGatesOfAShow() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PopManager popManager = PopManager.getInstance(app, url, 0);
        popManager.showOverlay(activity, listener);
        popManager.updateSettings(1, 0, false);
        popManager.applyConfig(false, false, 0, false, false, false);
        // Both shows fail: the first before any settings, and the second because applyConfig's
        // second flag is false.
        popManager.showOverlay(activity, listener);
        assertEquals("onFailed onFailed ", calls.toString());

        popManager.applyConfig(false, true, 0, false, false, false);
        // Past every gate, the show stops at the hidden system-service name.
        assertThrows(NullPointerException.class, () -> popManager.showOverlay(activity, listener));
        // The listener is kept once every condition passes, even though the show then throws.
        assertSame(listener, PopManager.getListener());
    }

    private ActivityController<MA> openAdScreen(String... names) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PopManager popManager = PopManager.getInstance(app, url, 0);
        popManager.updateSettings(1, 0, false);
        // Passing every condition makes showNormal throw, so the screen is built below with the
        // same two extras.
        assertThrows(NullPointerException.class, () -> popManager.showNormal(activity, listener));
        // Rows for the names must exist, or addDisplayCount in MA has nothing to update.
        DbAccess.getInstance(app).replacePosts(Arrays.asList(names));
        Intent intent = new Intent(app, MA.class)
                .putExtra(MA.toString("", 6 + (126 + 6) + 126), names)
                .putExtra(MSE.subSequence(47 + (35 + 47) + 35, ""), 1);
        return Robolectric.buildActivity(MA.class, intent).setup();
    }

    @Test
    public void adScreenShowsAndCountsItsPostsUntilClosed() {
        MA screen = openAdScreen("a", "b").get();
        ViewGroup column = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // Files a and b do not exist, so each post adds only its TextView, and the children are
        // the two names.
        assertEquals("a", ((TextView) column.getChildAt(0)).getText().toString());
        assertEquals("b", ((TextView) column.getChildAt(1)).getText().toString());
        // onCreate counted each row once.
        for (CacheEntry entry : DbAccess.getInstance(app).getTopEntries(0)) assertEquals(1, entry.getWeight());
        assertEquals("onOpen ", calls.toString());
        assertSame(screen, MA.getInstance());

        PopManager.getInstance(app, url, 0).close();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void adScreenClosesOnATapAndTellsTheListener() {
        ActivityController<MA> controller = openAdScreen("a");
        ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertTrue(controller.get().isFinishing());
        // onClose comes from onDestroy, not from the tap, so the activity is destroyed here.
        controller.destroy();
        assertEquals("onOpen onClose ", calls.toString());
        assertNull(MA.getInstance());
    }

    @Test
    public void selectionGivesDistinctPostsTheLessShownFirst() {
        DbAccess db = DbAccess.getInstance(app);
        db.replacePosts(Arrays.asList("a", "b", "c"));
        // Both 0 and a value equal to the post count return every post.
        assertEquals(3, db.getTopEntries(0).size());
        assertEquals(3, db.getTopEntries(3).size());
        List<String> two = new ArrayList<>();
        for (CacheEntry entry : db.getTopEntries(2)) two.add(entry.getName());
        assertEquals(2, new HashSet<>(two).size());
        assertTrue(Arrays.asList("a", "b", "c").containsAll(two));

        db.replacePosts(Arrays.asList("a", "b"));
        // b is shown 100 times while a stays at 0, so a should be picked in more than 90 of 100
        // draws. The threshold tolerates a few picks of b.
        for (int i = 0; i < 100; i++) db.addDisplayCount("b");
        int lessShownFirst = 0;
        for (int i = 0; i < 100; i++) if (db.getTopEntries(1).get(0).getName().equals("a")) lessShownFirst++;
        assertTrue(lessShownFirst > 90);
    }
}
