/*
 * Returns text with the decimal id appended, so concat(5, "a") gives "a5".
 */
package com.milelia.net;

public final class PR {
    public static String concat(int id, String text) {
        return text + id;
    }
}
