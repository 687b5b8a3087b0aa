/*
 * Exception that records both the class-under-test package and the test class package. getMessage
 * appends both to the base message, e.g. "Mismatch" with a.b and a.c gives "Mismatch. Class under
 * test package is a.b : test class package is a.c".
 */
package com.zalviren.combiner.changeset;

import java.text.MessageFormat;

public class PackageMismatchException extends CombinerException {
  private final String cutPackage;
  private final String testClassPackage;

  public PackageMismatchException(String message, String cutPackage, String testClassPackage) {
    super(message);
    this.cutPackage = cutPackage;
    this.testClassPackage = testClassPackage;
  }

  public String getCutPackage() {
    return cutPackage;
  }

  public String getTestClassPackage() {
    return testClassPackage;
  }

  @Override
  public String getMessage() {
    return MessageFormat.format("{0}. Class under test package is {1} : test class package is {2}",
        super.getMessage(), cutPackage, testClassPackage);
  }
}
