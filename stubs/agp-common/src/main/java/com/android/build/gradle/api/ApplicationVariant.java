/*
 * Stand-in for the Android Gradle plugin: ApplicationVariant (a host program not served here).
 */
package com.android.build.gradle.api;

public interface ApplicationVariant {
    String getName();
}
