/*
 * Unchecked exception that every PopRecord setter catches and ignores.
 */
package com.milelia.db;

public class RecordException extends RuntimeException {
}
