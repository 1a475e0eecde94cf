/*
 * Unchecked exception type that the ad manager's methods catch and silently discard.
 */
package com.milelia;

public class PopException extends RuntimeException {
}
