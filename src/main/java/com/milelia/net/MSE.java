/*
 * Background worker that talks to the ad server whose URL PrefsStore holds, and it does nothing
 * when no URL is saved. One action uploads every stored post's display count as a JSON POST. Any
 * other action refreshes, but only if an hour has passed since the last successful refresh. A
 * refresh downloads the list and each image, stores the settings, replaces the rows and only then
 * stamps the time. Failures are logged and swallowed.
 */
package com.milelia.net;

import android.app.IntentService;
import android.content.Intent;
import android.text.format.DateUtils;

import com.milelia.db.CacheEntry;
import com.milelia.db.DbAccess;
import com.milelia.util.LogUtil;
import com.milelia.util.PrefsStore;
import com.milelia.util.StorageUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 광고 서버에서 포스트를 받아 오고 노출 카운트를 보내는 서비스
 */
public class MSE extends IntentService {
    public enum RequestType { CHECK_REFRESH }

    public MSE() {
        super("MSE");
    }

    public static String subSequence(int id, String text) {
        return text + id;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String serverUrl = PrefsStore.getServerUrl(this);
        if (serverUrl == null) return;
        try {
            // Only an intent whose action equals this PR.concat result uploads counts.
            // CHECK_REFRESH and a null action both fall through to the refresh branch.
            if (PR.concat(670 / 136, "").equals(intent.getAction())) {
                JSONObject counts = new JSONObject();
                // getTopEntries(0) returns every post, so all counts are sent, for example
                // {"red.png":1,"blue.png":0}.
                for (CacheEntry entry : DbAccess.getInstance(this).getTopEntries(0)) counts.put(entry.getName(), entry.getWeight());
                request(serverUrl, counts.toString().getBytes(StandardCharsets.UTF_8));
            } else if (System.currentTimeMillis() - PrefsStore.getRefreshTime(this) >= DateUtils.HOUR_IN_MILLIS) {
                refresh(serverUrl);
            }
        } catch (Exception e) {
            LogUtil.logMessage(this, e.toString());
        }
    }

    private void refresh(String serverUrl) throws Exception {
        JSONObject answer = new JSONObject(new String(request(serverUrl, null), StandardCharsets.UTF_8));
        JSONArray posts = answer.getJSONArray("posts");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < posts.length(); i++) {
            JSONObject post = posts.getJSONObject(i);
            // Images are written before anything else changes. If a download fails partway, files
            // already written stay, but the rows, settings and refresh time are untouched, so the
            // next run retries.
            try (OutputStream out = new FileOutputStream(StorageUtil.imageFile(this, post.getString("name")))) {
                out.write(request(post.getString("url"), null));
            }
            names.add(post.getString("name"));
        }
        PrefsStore.saveAnalyticsEnabled(this, answer.getBoolean("analytics"));
        PrefsStore.saveShowInterval(this, answer.getInt("interval"));
        DbAccess.getInstance(this).replacePosts(names);
        // Stamped last, so only a fully successful refresh starts the one-hour wait.
        PrefsStore.saveRefreshTime(this, System.currentTimeMillis());
    }

    // GET, 또는 body 가 있으면 POST
    private static byte[] request(String url, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.getOutputStream().write(body);
            }
            // An error status makes getInputStream throw, which reaches the catch in
            // onHandleIntent.
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            connection.disconnect();
        }
    }
}
