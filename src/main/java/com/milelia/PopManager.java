/*
 * Singleton that saves ad settings through PrefsStore, starts the MSE service and decides whether
 * to launch the MA overlay activity. getInstance builds it once with the application context,
 * saving the URL and compact mode and starting MSE, then runs checkAndStartService on every call.
 * Every show method goes through checkAndShow and then showIfAllowed, which runs a chain of gates:
 * mounted storage, onboarding, notifications, next-show time against two time ranges, an MA task
 * already on top, a finishing activity, cached posts, and connectivity or file presence. Any
 * failed gate calls onFailed and clears the single shared callback. On success MA is started with
 * the post names and ad type, and the next-show time is pushed forward by the show interval.
 */
package com.milelia;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.milelia.net.MSE;
import com.milelia.net.PR;
import com.app.net.TimeRanges;
import com.milelia.db.CacheEntry;
import com.milelia.db.DbAccess;
import com.milelia.ui.MA;
import com.milelia.util.ActivityStack;
import com.milelia.util.LogUtil;
import com.milelia.util.NetworkUtil;
import com.milelia.util.PrefsStore;
import com.milelia.util.StorageUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 오버레이 광고 관리 클래스
 */
public final class PopManager {
    /**
     * Application context taken in the constructor; every PrefsStore call and service start uses
     * it, so the singleton holds no Activity.
     */
    private Context context;
    /**
     * Listener for the latest show request; set by checkAndShow and set back to null after
     * onFailed or by close, so a failed request reports only once.
     */
    private CallbackListener callback = null;

    /**
     * Created lazily in getInstance with no synchronization.
     */
    private static PopManager instance;

    public final static String VERSION = "";

    /**
     * Events for one show request: showIfAllowed and checkAndShow send onFailed, and close sends
     * onClose when no MA instance exists.
     */
    public interface CallbackListener {
        void onClose();
        void onOpen();
        void onFailed();
    }

    private PopManager() { }
    /**
     * Settings are stored first, then MSE is started with a plain intent that carries no action.
     */
    private PopManager(Context context, String url, int compactMode) {
        this();
        this.context = context.getApplicationContext();
        PrefsStore.saveServerUrlIfValid(this.context, url);
        PrefsStore.saveCompactMode(this.context, compactMode);
        Intent intent = new Intent(this.context, MSE.class);
        this.context.startService(intent);
    }

    /**
     * 광고 관리 클래스 인스턴스를 얻는다.
     * @param context 컨텍스트
     * @param serverUrl 서버 URL
     * @param compactMode 모드 값
     * @return PopManager 인스턴스
     */
    public static PopManager getInstance(Context context, String serverUrl, int compactMode) {
        // Later calls ignore their arguments, because the URL and mode are saved only when the
        // first instance is built.
        if (instance == null) instance = new PopManager(context, serverUrl, compactMode);
        // Runs on every call, so any getInstance may send MSE new analytics and refresh requests
        // when the conditions in checkAndStartService hold.
        instance.checkAndStartService(System.currentTimeMillis());
        return instance;
    }

    /**
     * 광고 설정값을 변경한다.
     * @param onboardingVersion 온보딩 버전
     * @param postsPerShow 한 번에 표시할 포스트 수 (0: 전부)
     * @param wifiOnly 와이파이에서만 광고 실행 변경
     */
    public void updateSettings(int onboardingVersion, int postsPerShow, boolean wifiOnly) {
        // A PopException from any save is swallowed, so the values after the failing one stay
        // unsaved and nothing is reported.
        try {
            PrefsStore.saveOnboardingVersion(context, onboardingVersion);
            PrefsStore.savePostsPerShow(context, postsPerShow);
            PrefsStore.saveWifiOnly(context, wifiOnly);
        } catch (PopException e) {
        }
    }

    /**
     * 광고 설정값을 변경한다.
     */
    public void applyConfig(boolean showLoadingOverlay, boolean enableNotifications, int syncMode, boolean showRelatedTags, boolean autoPlay, boolean postOnlyOnWifi) {
        // Arguments map to different preference names: showLoadingOverlay goes to vibrate,
        // showRelatedTags to sound and postOnlyOnWifi to prefetch; saves run in this order and
        // stop at the first PopException.
        try {
            PrefsStore.saveVibrateEnabled(context, showLoadingOverlay);
            PrefsStore.saveNotificationsEnabled(context, enableNotifications);
            PrefsStore.saveSyncMode(context, syncMode);
            PrefsStore.saveSoundEnabled(context, showRelatedTags);
            PrefsStore.saveAutoPlay(context, autoPlay);
            PrefsStore.savePrefetchEnabled(context, postOnlyOnWifi);
        } catch (PopException e) {
        }
    }

    /**
     * DEBUG 전용 API
     */
    public void debug(int size) {
        // The value is stored through saveFontSize, and a PopException is dropped.
        try {
            PrefsStore.saveFontSize(context, size);
        } catch (PopException e) {
        }
    }

    /**
     * 광고를 일반모드로 화면에 표시한다.
     */
    public void showNormal(Activity activity) {
        try {
            // Ad type 1 reaches MA as the mode extra; showOverlay passes 3 through the same path.
            checkAndShow(activity, null, 1);
        } catch (PopException e) {
        }
    }

    /**
     * 광고를 일반모드로 화면에 표시한다.
     */
    public void showNormal(Activity activity, CallbackListener callback) {
        try {
            checkAndShow(activity, callback, 1);
        } catch (PopException e) {
        }
    }

    /**
     * 광고를 오버레이의 형태로 화면에 표시한다.
     */
    public void showOverlay(Activity activity) {
        try {
            checkAndShow(activity, null, 3);
        } catch (PopException e) {
        }
    }

    /**
     * 광고를 오버레이의 형태로 화면에 표시한다.
     */
    public void showOverlay(Activity activity, CallbackListener callback) {
        try {
            checkAndShow(activity, callback, 3);
        } catch (PopException e) {
        }
    }

    /**
     * API to close ads
     */
    public void close() {
        // When an MA instance exists it is finished and the callback is dropped without onClose
        // being called here; only when none exists does this method call onClose itself.
        MA popupActivity = MA.getInstance();
        if (popupActivity != null) {
            //Close PopupActivity
            popupActivity.finish();
            // Reads the static instance rather than this, so close needs getInstance to have run
            // first.
            instance.callback = null;
        } else
        if (instance.callback != null) {
            instance.callback.onClose();
            instance.callback = null;
        }
    }

    /**
     * Static access for callers with no PopManager reference; it returns null before the first
     * getInstance.
     */
    public static CallbackListener getListener() {
        try {
            return instance == null ? null : instance.callback;
        } catch (PopException e) {
            return null;
        }
    }

    private final void checkAndShow(Activity activity, CallbackListener callback, int adType) {
        try {
        // Replaces any earlier listener before the checks run, so an older request's listener gets
        // no further events.
        instance.callback = callback;
        long curTime = System.currentTimeMillis();
        // Without mounted external storage the request fails at once and showIfAllowed is never
        // reached.
        if (!StorageUtil.isExternalStorageMounted()) {
            LogUtil.logMessageWithToast(context, PR.concat(25 - -57, ""), true);
            if (instance.callback != null) {
                instance.callback.onFailed();
                instance.callback = null;
            }
        } else {
            showIfAllowed(activity, adType, curTime);
        }
        } catch (PopException e) {
        }
    }

    private final void showIfAllowed(Activity activity, int adType, long curTime) {
        DbAccess db = null;
        try {
            // Register current running activity
            ActivityStack.getInstance().addActivity(activity);

            // With ads enabled, an onboarding screen not yet marked as shown blocks the overlay.
            if (PrefsStore.isAdsEnabled(context) && !PrefsStore.isOnboardingShown(context)) {
                if (instance.callback != null) {
                    instance.callback.onFailed();
                    instance.callback = null;
                }
                LogUtil.logMessageWithToast(context, MSE.subSequence(33 + (66 + (66 + 33)), ""), true);
                return;
            }

            // start service for analytics and refresh
            boolean needToRefresh = checkAndStartService(curTime);

            // 푸시 설정이 비활성인 경우 광고를 표시하면 안된다.
            if (!needToRefresh || !PrefsStore.isNotificationsEnabled(context)) {
                // checkAndStartService returns true on every path, so this branch runs only when
                // notifications are disabled.
                LogUtil.logMessage(context, PR.concat(31 + (80 + (31 + 80)), ""));
                if (instance.callback != null) {
                    instance.callback.onFailed();
                    instance.callback = null;
                }
                return;
            }

            if (PrefsStore.isAdsEnabled(context)) {
                // A future next-show time is judged against two TimeRanges windows. For example, a
                // next-show time inside the first window fails the request. One outside both
                // windows is reset to curTime, so the later curTime < next-show check passes.
                if (curTime < PrefsStore.getNextShowTime(context)) {
                    // Check Sleeping time
                    long[] lunchTimeRange = TimeRanges.getRange(false);
                    long[] dinnerTimeRange = TimeRanges.getRange(true);
                    long sleepingTime = PrefsStore.getNextShowTime(context);
                    if ((sleepingTime >= lunchTimeRange[0] && sleepingTime <= lunchTimeRange[1]) ||
                        (sleepingTime >= dinnerTimeRange[0] && sleepingTime <= dinnerTimeRange[1])) {
                        // 해당 시간 범위에는 광고를 실행하지 않는다.
                        if (instance.callback != null) {
                            instance.callback.onFailed();
                            instance.callback = null;
                        }
                        SimpleDateFormat formatter = new SimpleDateFormat(MSE.subSequence(23 + (51 + (23 + 51)), ""));
                        LogUtil.logMessage(context, MSE.subSequence(38 + (20 + (38 + 20)), "") + formatter.format(curTime) + MSE.subSequence(20 + (88 + 20) + 88, "") + formatter.format(sleepingTime));
                        return;
                    } else {
                        // Save current time to nextShowTime
                        PrefsStore.saveNextShowTime(context, curTime);
                    }
                }
            }

            // Check whether the popup is already running
            ActivityManager am = (ActivityManager) context.getSystemService(MSE.subSequence(45 * 51, ""));
            // Looks at up to 100 running tasks; since Android 5.0 this call returns only the
            // caller's own tasks. A task whose base activity is from this package and whose top
            // activity is MA counts as an overlay already shown.
            List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(200 - 100);
            for (int i = 0; i < taskList.size(); i++) {
                ActivityManager.RunningTaskInfo task = taskList.get(i);
                if (task.baseActivity.getPackageName().equals(context.getPackageName()) && task.topActivity.getClassName().equals(MA.class.getName())) {
                    // Showing overlay is duplicated so don't run.
                    if (instance.callback != null) {
                        instance.callback.onFailed();
                        instance.callback = null;
                    }
                    LogUtil.logMessage(context, DbAccess.equals("", 3 + (31 + (3 + 31))));
                    return;
                }
            }

            db = DbAccess.getInstance(context);
            // A finishing activity fails the request here, and the same check runs again just
            // before the launch.
            if (activity.isFinishing()) {
                LogUtil.logMessage(context, DbAccess.equals("", 1297 / 254));
                if (instance.callback != null) {
                    instance.callback.onFailed();
                    instance.callback = null;
                }
                return;
            }

            // Get text from database
            if (db.getPostCount() <= 0) {
                // There is no post to display as overlay
                if (instance.callback != null) {
                    instance.callback.onFailed();
                    instance.callback = null;
                }
                return;
            }

            // The posts-per-show preference sets how many entries are asked for; the
            // updateSettings doc describes 0 as all.
            ArrayList<CacheEntry> hotList = db.getTopEntries(PrefsStore.getPostsPerShow(context));
            // Notifications are read again, so a change since the earlier gate still blocks the
            // show.
            boolean readyToShow = hotList.size() > 0 && PrefsStore.isNotificationsEnabled(context);
            String[] popList = null;
            if (readyToShow && hotList.size() > 0) {
                popList = new String[hotList.size()];
                for (int i = 0; i < hotList.size(); i++) {
                    // Offline, one missing file fails the whole request instead of skipping that
                    // entry; online, missing files are allowed.
                    if (!NetworkUtil.isConnected(context) && !StorageUtil.fileExists(hotList.get(i).getFilePath())) {
                        LogUtil.logMessage(context, MSE.subSequence(19 * 25, ""));
                        if (instance.callback != null) {
                            instance.callback.onFailed();
                            instance.callback = null;
                        }
                        return;
                    }
                    popList[i] = hotList.get(i).getName();
                }
            }

            // Show overlay activity
            if (!readyToShow || activity.isFinishing() || curTime < PrefsStore.getNextShowTime(context) || popList == null || popList.length <= 0) {
                // Reached when readiness is false, the activity began finishing, the next-show
                // time is still ahead of curTime, or no names were collected.
                LogUtil.logMessage(context, MA.toString("", 62 - -45));
                if (instance.callback != null) {
                    instance.callback.onFailed();
                    instance.callback = null;
                }
            } else {
                // Start activity to show overlay
                Intent intent = new Intent(activity, MA.class);
                // NEW_TASK is set because the launch goes through the application context, not the
                // activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The post-name array and the ad type are sent as extras under keys supplied by MA
                // and MSE.
                intent.putExtra(MA.toString("", 6 + (126 + 6) + 126), popList);
                intent.putExtra(MSE.subSequence(47 + (35 + 47) + 35, ""), adType);
                context.startActivity(intent);
                // Zero animations, so the overlay appears with no transition.
                activity.overridePendingTransition(0, 0);
                // Push back the time from which the next popup may be shown
                PrefsStore.saveNextShowTime(context, System.currentTimeMillis() + PrefsStore.getShowInterval(context));
            }
        } catch (PopException e) {
        }
    }

    private final boolean checkAndStartService(long curTime) {
        // Runs when ads are enabled and either the service was never marked as started or more
        // than 60000 / 12 = 5000 ms have passed since the install time. For example, once marked
        // as started, a call 3000 ms after install does nothing and one 6000 ms after install runs
        // again.
        if (PrefsStore.isAdsEnabled(context) && (!PrefsStore.isServiceStarted(context) || curTime - PrefsStore.getInstallTime(context) > 60000 / 12)) {
            // The analytics request needs analytics enabled as well, but the refresh request below
            // is sent either way.
            if (PrefsStore.isAdsEnabled(context) && PrefsStore.isAnalyticsEnabled(context)) {
                // To run service and check Analytics
                Intent intent = new Intent(context, MSE.class);
                intent.setAction(PR.concat(670 / 136, ""));
                context.startService(intent);
            }
            // Save that the service has been started
            PrefsStore.saveServiceStarted(context, true);

            // Check refreshing time
            Intent intent = new Intent(context, MSE.class);
            intent.setAction(MSE.RequestType.CHECK_REFRESH.toString());
            context.startService(intent);
        }
        // Returns true on every path, including when nothing was started.
        return true;
    }
}
