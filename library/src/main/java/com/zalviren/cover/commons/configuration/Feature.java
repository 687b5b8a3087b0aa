package com.zalviren.cover.commons.configuration;

/** Optional behaviours of the merge that a configuration can switch on. */
public enum Feature {
    /** A new test made only of assertions joins an existing one of the same name. */
    JOIN_SIMPLE_TESTS,
    /** TestNG mock set-up and teardown run a strict Mockito session. */
    MOCKITO_SESSION
}
