package com.zalviren.combiner.i18n;

import java.util.ResourceBundle;

/** Gives the combiner's messages for the default locale. */
public final class BundleFactory {
    private BundleFactory() {}

    /**
     * Throws MissingResourceException when the messages bundle cannot be found; ResourceBundle
     * caches loaded bundles between calls.
     */
    public static ResourceBundle getBundle() {
        return ResourceBundle.getBundle("com.zalviren.combiner.i18n.messages");
    }
}
