/*
 * Holds one test framework and the set of features chosen at construction; isEnabled reports
 * whether a feature is in that set.
 */
package com.zalviren.cover.commons.configuration;

import com.zalviren.cover.commons.framework.TestFramework;

import java.util.EnumSet;
import java.util.Set;

/** The test framework of the project and the features switched on for it. */
public final class Configuration {
    private final TestFramework testFramework;
    /**
     * Starts empty, so a configuration built with no features reports every feature off; a feature
     * passed twice is stored once.
     */
    private final Set<Feature> features = EnumSet.noneOf(Feature.class);

    public Configuration(TestFramework testFramework, Feature... enabled) {
        this.testFramework = testFramework;
        for (Feature feature : enabled) {
            features.add(feature);
        }
    }

    public boolean isEnabled(Feature feature) {
        return features.contains(feature);
    }

    public TestFramework getTestFramework() {
        return testFramework;
    }
}
