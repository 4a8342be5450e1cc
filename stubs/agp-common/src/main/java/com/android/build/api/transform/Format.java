/*
 * Stand-in for the Android Gradle plugin's transform API: Format (a host program not served here).
 */
package com.android.build.api.transform;

public enum Format {
    JAR, DIRECTORY
}
