/*
 * Unchecked exception type adding no state beyond RuntimeException.
 */
package com.milelia.db;

public class DbIoException extends RuntimeException {
}
