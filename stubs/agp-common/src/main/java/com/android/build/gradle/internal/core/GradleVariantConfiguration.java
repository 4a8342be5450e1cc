/*
 * Stand-in for the Android Gradle plugin: GradleVariantConfiguration (a host program not served here).
 */
package com.android.build.gradle.internal.core;

public class GradleVariantConfiguration {
    private final String fullName;
    private final String applicationId;

    public GradleVariantConfiguration(String fullName, String applicationId) {
        this.fullName = fullName;
        this.applicationId = applicationId;
    }

    public String getFullName() {
        return fullName;
    }

    /** The base name, e.g. "debug" or "free-debug". */
    public String getBaseName() {
        return fullName;
    }

    public String getApplicationId() {
        return applicationId;
    }
}
