/*
 * CombinerException built only from an underlying cause, passed to the superclass constructor.
 */
package com.zalviren.combiner.changeset;

public class WrappedMergeException extends CombinerException {
  public WrappedMergeException(Throwable cause) {
    super(cause);
  }
}
