/*
 * Picks N entries from a list at random, with each entry's weight shifting its odds. Each entry
 * gets the score weight + 1 plus a random value in [0, sum), where sum totals weight + 1 over all
 * entries. Indices are sorted by score in ascending order, and the entries for the first N are
 * returned. The generator is seeded from four SecureRandom bytes packed big-endian into an int.
 */
package com.milelia.db;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

class WeightedSampler {
    /**
     * Select random top value by weighted random sampling algorithms.
     */
    static ArrayList<CacheEntry> weightedSample(final ArrayList<CacheEntry> aList, final int N) {
        // A null list, a list of N or fewer entries, or an N of zero or less comes back as the
        // same list object, not sampled.
        if (aList == null || aList.size() <= N || N <= 0) {
            return aList;
        }

        // 전체 합을 구한다.
        int sum = 0;
        for (int i = 0; i < aList.size(); i++) {
            // In order to sort list count 0
            sum += aList.get(i).getWeight() + 1;
        }

        // 랜덤 생성
        Random rand = new Random(randomSeed());
        List<RankedIndex> rankList = new ArrayList<>();
        for (int i = 0; i < aList.size(); i++) {
            // In order to sort list count 0
            int score = aList.get(i).getWeight() + 1 + rand.nextInt(sum);
            rankList.add(new RankedIndex(i, score));
        }

        // 가중치 오름차순으로 정렬
        Collections.sort(rankList, new Comparator<RankedIndex>() {
            public int compareRanked(RankedIndex r1, RankedIndex r2) {
                try {
                    return r1.getScore() - r2.getScore();
                } catch (SampleException e) {
                }
                return 0;
            }

            @Override
            public int compare(RankedIndex o1, RankedIndex o2) {
                try {
                    return compareRanked(o1, o2);
                } catch (SampleException e) {
                }
                return 0;
            }
        });

        // 가중치 순으로 반환한다.
        final ArrayList<CacheEntry> retList = new ArrayList<>();
        for (int i = 0; i < N; i++) {
            retList.add(aList.get(rankList.get(i).getIndex()));
        }
        return retList;
    }

    private static int randomSeed() {
        try {
            final SecureRandom sr = new SecureRandom();
            byte buf[] = new byte[Integer.BYTES];
            sr.nextBytes(buf);
            return bytesToInt(buf);
        } catch (SampleException e) {
        }
        return 0;
    }

    public static int bytesToInt(byte[] buf){
        int intValue = 0;
        for (int i = 0; i < Integer.BYTES; i++) {
            int shift = (Integer.BYTES - 1 - i) * 8;
            // Byte 0 lands in the top 8 bits, and masking makes each byte add 0 to 255; bytes 01
            // 02 03 04 give 0x01020304.
            intValue += (buf[i]& 0x0FF) << shift;
        }
        return intValue;
    }
}
