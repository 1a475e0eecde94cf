/*
 * Immutable holder for one post as read from the database: its name, the path of the image file
 * derived from that name, and its display count.
 */
package com.milelia.db;

/**
 * 표시할 포스트: 이름, 이미지 파일 경로, 노출 카운트
 */
public class CacheEntry {
    private final String name;
    private final String filePath;
    private final int weight;

    public CacheEntry(String name, String filePath, int weight) {
        this.name = name;
        this.filePath = filePath;
        this.weight = weight;
    }

    public String getName() {
        return name;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getWeight() {
        return weight;
    }
}
