package com.zalviren.cover.spring;

/**
 * The Spring test annotations that test classes are merged by.
 */
public enum SpringTestType {
  /**
   * SpringTestRegistry.find gives empty for any constant it has no entry for.
   */
  SPRING_BOOT_TEST,
  WEB_MVC_TEST,
  CONTEXT_CONFIGURATION
}
