package com.zalviren.cover.combination;

/**
 * The outcome of combining generated tests into a test class, handed to listeners.
 */
public interface CombinationResult {
}
