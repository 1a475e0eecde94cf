/*
 * Unchecked exception that the WeightedSampler comparator and seed generation catch and ignore.
 */
package com.milelia.db;

public class SampleException extends RuntimeException {
}
