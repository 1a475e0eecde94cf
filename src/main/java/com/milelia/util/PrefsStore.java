/*
 * Wraps one private SharedPreferences file that holds the ad settings and timestamps, with a save
 * method and, for some keys, a read method per setting. Every save uses apply, so it is written in
 * the background but seen at once by later reads in the process. Some key strings differ from
 * their method names, for example posts-per-show under "textSize", and those key strings must stay
 * fixed for saved values to be read back.
 */
package com.milelia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.URLUtil;

/**
 * 광고 설정값 저장소
 */
public final class PrefsStore {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("milelia", Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor edit(Context context) {
        return prefs(context).edit();
    }

    public static void saveServerUrlIfValid(Context context, String url) {
        // Anything but an http or https URL, including null or empty, is ignored and leaves any
        // earlier URL in place.
        if (URLUtil.isNetworkUrl(url)) edit(context).putString("serverUrl", url).apply();
    }

    public static String getServerUrl(Context context) {
        return prefs(context).getString("serverUrl", null);
    }

    // 서버 URL 이 저장된 경우에만 광고를 사용한다.
    public static boolean isAdsEnabled(Context context) {
        return getServerUrl(context) != null;
    }

    public static void saveCompactMode(Context context, int mode) {
        edit(context).putInt("compactMode", mode).apply();
    }

    public static void saveOnboardingVersion(Context context, int version) {
        edit(context).putInt("onboardingVersion", version).apply();
    }

    public static boolean isOnboardingShown(Context context) {
        // Any version above 0 counts as shown, while 0 or unset means not shown.
        return prefs(context).getInt("onboardingVersion", 0) > 0;
    }

    // 한 번에 표시할 포스트 수 (0: 전부)
    public static void savePostsPerShow(Context context, int size) {
        edit(context).putInt("textSize", size).apply();
    }

    public static int getPostsPerShow(Context context) {
        // Reads 0, meaning all posts, until a size is saved.
        return prefs(context).getInt("textSize", 0);
    }

    public static void saveWifiOnly(Context context, boolean wifiOnly) {
        edit(context).putBoolean("wifiOnly", wifiOnly).apply();
    }

    public static void saveVibrateEnabled(Context context, boolean enabled) {
        edit(context).putBoolean("vibrate", enabled).apply();
    }

    public static void saveNotificationsEnabled(Context context, boolean enabled) {
        edit(context).putBoolean("notifications", enabled).apply();
    }

    public static boolean isNotificationsEnabled(Context context) {
        // Notifications count as on until saved otherwise.
        return prefs(context).getBoolean("notifications", true);
    }

    public static void saveSyncMode(Context context, int mode) {
        edit(context).putInt("syncMode", mode).apply();
    }

    public static void saveSoundEnabled(Context context, boolean enabled) {
        edit(context).putBoolean("sound", enabled).apply();
    }

    public static void saveAutoPlay(Context context, boolean enabled) {
        edit(context).putBoolean("autoPlay", enabled).apply();
    }

    public static void savePrefetchEnabled(Context context, boolean enabled) {
        edit(context).putBoolean("prefetch", enabled).apply();
    }

    public static void saveFontSize(Context context, int size) {
        edit(context).putInt("fontSize", size).apply();
    }

    // 다음 광고를 표시할 수 있는 시각
    public static void saveNextShowTime(Context context, long time) {
        edit(context).putLong("lastSyncTime", time).apply();
    }

    public static long getNextShowTime(Context context) {
        // Unset reads as 0, so a show is allowed at once.
        return prefs(context).getLong("lastSyncTime", 0);
    }

    public static void saveRefreshTime(Context context, long time) {
        edit(context).putLong("refreshTime", time).apply();
    }

    public static long getRefreshTime(Context context) {
        // MSE compares this with the current time to allow at most one refresh per hour. It reads
        // 0 before the first refresh.
        return prefs(context).getLong("refreshTime", 0);
    }

    public static void saveServiceStarted(Context context, boolean started) {
        edit(context).putBoolean("darkMode", started).apply();
    }

    public static boolean isServiceStarted(Context context) {
        return prefs(context).getBoolean("darkMode", false);
    }

    // 처음 호출된 시각을 설치 시각으로 저장한다.
    public static long getInstallTime(Context context) {
        // The contains check keeps the first call's time for good, and apply makes it visible to
        // the read on the next line.
        if (!prefs(context).contains("installTime")) edit(context).putLong("installTime", System.currentTimeMillis()).apply();
        return prefs(context).getLong("installTime", 0);
    }

    public static void saveAnalyticsEnabled(Context context, boolean enabled) {
        edit(context).putBoolean("analytics", enabled).apply();
    }

    public static boolean isAnalyticsEnabled(Context context) {
        return prefs(context).getBoolean("analytics", false);
    }

    // 광고 표시 후 다음 광고까지의 간격 (ms)
    public static void saveShowInterval(Context context, int interval) {
        // Stored as an int, so the largest interval is Integer.MAX_VALUE ms, about 24.8 days. A
        // refresh saves the server's value, such as 60000 for one minute.
        edit(context).putInt("interval", interval).apply();
    }

    public static int getShowInterval(Context context) {
        return prefs(context).getInt("interval", 0);
    }
}
