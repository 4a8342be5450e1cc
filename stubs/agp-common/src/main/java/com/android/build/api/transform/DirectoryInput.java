/*
 * Stand-in for the Android Gradle plugin's transform API: DirectoryInput (a host program not served here).
 */
package com.android.build.api.transform;

public interface DirectoryInput extends QualifiedContent {
}
