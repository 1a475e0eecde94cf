/*
 * Unchecked exception type with no fields or constructors of its own.
 */
package com.milelia.db;

public class DbException extends RuntimeException {
}
