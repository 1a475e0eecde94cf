/*
 * Builds today's lunch or dinner window as a pair of epoch milliseconds in the device's default
 * time zone.
 */
package com.app.net;

import android.text.format.DateUtils;

import java.util.Calendar;

public final class TimeRanges {
    /**
     * 오늘의 점심(12-13시) 또는 저녁(18-19시) 시간 범위 {시작, 끝} (ms)
     */
    public static long[] getRange(boolean dinner) {
        // Starting from the current instant keeps today's date, and only the time-of-day fields
        // are overwritten below.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, dinner ? 18 : 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long start = calendar.getTimeInMillis();
        // The end is exactly one hour after the start, so dinner gives 18:00:00.000 to
        // 19:00:00.000.
        return new long[] { start, start + DateUtils.HOUR_IN_MILLIS };
    }
}
