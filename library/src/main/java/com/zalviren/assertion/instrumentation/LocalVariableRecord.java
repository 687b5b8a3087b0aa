package com.zalviren.assertion.instrumentation;

/**
 * What was recorded of the local variables of a run; handed to the combiner as it is.
 */
public final class LocalVariableRecord {
}
