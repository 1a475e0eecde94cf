/*
 * Unchecked exception that the RankedIndex index setter catches and ignores.
 */
package com.milelia.db;

public class DbStateException extends RuntimeException {
}
