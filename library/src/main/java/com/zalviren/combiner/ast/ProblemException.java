/*
 * Checked exception that gathers problems through addProblem, each made from one of the Severity
 * integer codes and a message.
 */
package com.zalviren.combiner.ast;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("PMD.LongVariable")
public final class ProblemException extends Exception {

  public static final class Severity {

    public static final int ERROR = 1;

    public static final int INFO = 2;

    public static final int WARNING = 3;
  }

  public static final class Problem {

    public Problem( //
        @SuppressWarnings("unused") final int severity, //
        @SuppressWarnings("unused") final String message) //
    {}
  }

  private static final long serialVersionUID = -1832796990003362047L;

  private final List<Problem> problems = new ArrayList<>();

  public final void addProblem( //
      final int severity, //
      final String message) //
  { //
    // Problems accumulate in call order; nothing here clears or deduplicates them.
    problems.add(new Problem(severity, message));
  }

}
