/*
 * Mutable holder for one curation entry: its position, request type, image URL, display count and
 * enabled flag. The fields start at 0, null, null, 0 and false until set. Getters return the
 * fields directly. Each setter is a plain assignment wrapped in a catch of RecordException, so it
 * acts as an ordinary setter.
 */
package com.milelia.db;

import com.milelia.net.MSE;

/**
 * 큐레이션 리스트
 * DB 구조체
 */
public class PopRecord {
    // ID 값의 위치
    private int position = 0;
    // 요청 타입
    private MSE.RequestType action;
    // Image URL
    private String url;
    // 노출 카운트
    private int displayCount = 0;
    // 큐레이션 설정값
    private boolean enabled = false;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        try {
            this.position = position;
        } catch (RecordException e) {
        }
    }

    public MSE.RequestType getAction() {
        return action;
    }

    public void setAction(MSE.RequestType action) {
        try {
            this.action = action;
        } catch (RecordException e) {
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        try {
            this.url = url;
        } catch (RecordException e) {
        }
    }

    public int getDisplayCount() {
        return displayCount;
    }

    public void setDisplayCount(int displayCount) {
        try {
            this.displayCount = displayCount;
        } catch (RecordException e) {
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        try {
            this.enabled = enabled;
        } catch (RecordException e) {
        }
    }
}
