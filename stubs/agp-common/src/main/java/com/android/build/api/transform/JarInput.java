/*
 * Stand-in for the Android Gradle plugin's transform API: JarInput (a host program not served here).
 */
package com.android.build.api.transform;

public interface JarInput extends QualifiedContent {
}
