/*
 * Unchecked exception for failures while combining test code. Each constructor passes its message
 * and cause straight to RuntimeException.
 */
package com.zalviren.combiner.changeset;

public class CombinerException extends RuntimeException {
    public CombinerException() {
        super();
    }

    public CombinerException(String message) {
        super(message);
    }

    public CombinerException(Throwable t) {
        super(t);
    }

    public CombinerException(String message, Throwable t) {
        super(message, t);
    }
}
