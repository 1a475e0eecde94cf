/*
 * Walks through the host app's usual calls under Robolectric against a local HTTP ad server and
 * prints what happens: a start and refresh, the stored posts, shows before and after their
 * settings, an overlay, a close, and the counts the server got. Robolectric only queues service
 * starts, so call runs each queued MSE by hand after every step.
 */
package com.milelia;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.milelia.db.CacheEntry;
import com.milelia.db.DbAccess;
import com.milelia.net.MSE;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import stubs.AdServer;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host app's part, under Robolectric: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private Activity activity;

    // Makes a call, prints what it threw, then runs the MSE starts that the library asked for, as Android would.
    private void call(Runnable call) {
        try {
            call.run();
        } catch (RuntimeException e) {
            System.out.println(e);
        }
        // Loops until the queue is empty, so every start queued by the step runs here in order.
        for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            Robolectric.buildIntentService(MSE.class, intent).create().handleIntent();
        }
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = AdServer.start(0, new File("stubs/ads"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        PopManager popManager = PopManager.getInstance(activity, url, 0);
        // An empty call only runs the services queued by getInstance, which store the posts.
        call(() -> { });
        for (CacheEntry entry : DbAccess.getInstance(activity).getTopEntries(0)) {
            System.out.println("stored post: " + entry.getName() + " at " + entry.getFilePath());
        }

        PopManager.CallbackListener listener = new PopManager.CallbackListener() {
            public void onClose() { System.out.println("onClose"); }
            public void onOpen() { System.out.println("onOpen"); }
            public void onFailed() { System.out.println("onFailed"); }
        };
        call(() -> popManager.showNormal(activity, listener));
        // Storage reads as unmounted until here, so the first show above fails.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        call(() -> popManager.updateSettings(1, 0, false));
        call(() -> popManager.applyConfig(false, true, 0, false, false, false));
        call(() -> popManager.showNormal(activity, listener));
        // The library asks for its service again 5 s after its install time, taken by the show above.
        Thread.sleep(5100);
        call(() -> popManager.showOverlay(activity, listener));
        call(popManager::close);
        System.out.println("the stand-in received: " + AdServer.received);
        server.stop(0);
    }
}
