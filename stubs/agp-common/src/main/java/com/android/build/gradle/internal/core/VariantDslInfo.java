/*
 * Stand-in for the Android Gradle plugin: VariantDslInfo (a host program not served here).
 */
package com.android.build.gradle.internal.core;

import org.gradle.api.provider.Provider;

/**
 * Each getter wraps the constructor's fixed value in a Provider lambda.
 */
public class VariantDslInfo {
    private final String applicationId;
    private final int versionCode;
    private final String versionName;

    public VariantDslInfo(String applicationId, int versionCode, String versionName) {
        this.applicationId = applicationId;
        this.versionCode = versionCode;
        this.versionName = versionName;
    }

    public Provider<String> getApplicationId() {
        return () -> applicationId;
    }

    public Provider<Integer> getVersionCode() {
        return () -> versionCode;
    }

    public Provider<String> getVersionName() {
        return () -> versionName;
    }
}
