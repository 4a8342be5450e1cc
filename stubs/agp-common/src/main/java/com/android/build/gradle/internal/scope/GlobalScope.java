/*
 * Stand-in for the Android Gradle plugin: GlobalScope (a host program not served here).
 */
package com.android.build.gradle.internal.scope;

import java.io.File;

public class GlobalScope {
    private final File buildDir;

    public GlobalScope(File buildDir) {
        this.buildDir = buildDir;
    }

    public File getBuildDir() {
        return buildDir;
    }

    public File getIntermediatesDir() {
        return new File(buildDir, "intermediates");
    }
}
