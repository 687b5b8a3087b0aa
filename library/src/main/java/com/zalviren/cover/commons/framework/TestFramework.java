package com.zalviren.cover.commons.framework;

import com.zalviren.cover.commons.reflect.ClassReference;

import java.util.Optional;

/** The test frameworks that generated tests are written for. */
public enum TestFramework {
    /**
     * Each constant holds its before-each and after-each annotation; JUnit4 and JUnit5 use
     * different packages.
     */
    JUnit4(new ClassReference("org.junit", "Before"), new ClassReference("org.junit", "After")),
    JUnit5(new ClassReference("org.junit.jupiter.api", "BeforeEach"),
            new ClassReference("org.junit.jupiter.api", "AfterEach")),
    TestNG(new ClassReference("org.testng.annotations", "BeforeMethod"),
            new ClassReference("org.testng.annotations", "AfterMethod"));

    private final ClassReference beforeMethod;
    private final ClassReference afterMethod;

    TestFramework(ClassReference beforeMethod, ClassReference afterMethod) {
        this.beforeMethod = beforeMethod;
        this.afterMethod = afterMethod;
    }

    /** The annotation of a method run before each test. */
    public Optional<ClassReference> getBeforeMethodAnnotation() {
        // Never empty for the constants here, yet callers must still unwrap it; the same holds for
        // the after-method annotation.
        return Optional.of(beforeMethod);
    }

    /** The annotation of a method run after each test. */
    public Optional<ClassReference> getAfterMethodAnnotation() {
        return Optional.of(afterMethod);
    }
}
