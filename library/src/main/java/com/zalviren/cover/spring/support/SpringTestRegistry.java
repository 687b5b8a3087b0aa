/*
 * Maps each SpringTestType to the FrameworkAnnotation of its qualified name, in an EnumMap filled
 * once when the class loads; find looks a type up in it.
 */
package com.zalviren.cover.spring.support;

import com.zalviren.cover.spring.FrameworkAnnotation;
import com.zalviren.cover.spring.SpringTestType;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

/**
 * The annotation that stands for each supported kind of Spring test.
 */
public final class SpringTestRegistry {

  private static final Map<SpringTestType, FrameworkAnnotation> ANNOTATIONS =
      new EnumMap<>(SpringTestType.class);

  static {
    ANNOTATIONS.put(SpringTestType.SPRING_BOOT_TEST,
        new FrameworkAnnotation("org.springframework.boot.test.context.SpringBootTest"));
    ANNOTATIONS.put(SpringTestType.WEB_MVC_TEST,
        new FrameworkAnnotation("org.springframework.boot.test.autoconfigure.web.servlet.WebMvcTest"));
    ANNOTATIONS.put(SpringTestType.CONTEXT_CONFIGURATION,
        new FrameworkAnnotation("org.springframework.test.context.ContextConfiguration"));
  }

  private SpringTestRegistry() {
  }

  /**
   * Every constant is mapped, so the Optional is empty only for null, for which EnumMap.get
   * returns null rather than throwing.
   */
  public static Optional<FrameworkAnnotation> find(final SpringTestType type) {
    return Optional.ofNullable(ANNOTATIONS.get(type));
  }
}
