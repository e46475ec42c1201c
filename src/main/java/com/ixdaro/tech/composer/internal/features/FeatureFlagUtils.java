/*
 * Gates experimental features on JVM system properties that are read only once, when the class is
 * initialized. initFeatures maps each Features constant to whether its property parses as true.
 * ensureFeatureEnabled checks that map and throws the exception built by disabledFeatureException
 * when the flag is off. Properties set after the class has loaded have no effect.
 */
package com.ixdaro.tech.composer.internal.features;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public class FeatureFlagUtils {

    public enum Features {
        MANY_TO_MANY,
        AGGREGATE_TABLES;

        private String toProperty() {
            // Example: MANY_TO_MANY maps to ixdaro.feature.many_to_many.enabled.
            return "ixdaro.feature." + name().toLowerCase() + ".enabled";
        }
    }

    /**
     * Unmodifiable snapshot taken at class initialization; it holds an entry for every constant.
     */
    private static final Map<Features, Boolean> FEATURES = initFeatures();

    public static void ensureFeatureEnabled(final Features feature) {
        // Any feature missing from the map is treated as disabled.
        if (FEATURES.getOrDefault(feature, Boolean.FALSE).equals(Boolean.FALSE)) {
            throw disabledFeatureException(feature);
        }
    }

    public static IllegalArgumentException disabledFeatureException(final Features feature) {
        return new IllegalArgumentException(
            "This feature is experimental; "
                + "you can enable it by setting the system property "
                + feature.toProperty()
                + " to true"
        );
    }

    private static Map<Features, Boolean> initFeatures() {
        return Arrays.stream(Features.values())
            .collect(Collectors.toUnmodifiableMap(feature -> feature, FeatureFlagUtils::isEnabled));
    }

    private static boolean isEnabled(final Features feature) {
        // parseBoolean ignores case, so "TRUE" enables a feature; "yes", "1" or an absent property
        // leave it disabled.
        return Boolean.parseBoolean(System.getProperty(feature.toProperty(), "false"));
    }

}
