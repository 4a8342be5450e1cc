/*
 * Stand-in for the Android Gradle plugin 3.2: the resource linking task (a host program not served here).
 */
package com.android.build.gradle.internal.res;

import com.android.build.gradle.internal.tasks.AndroidVariantTask;
import com.android.builder.internal.aapt.AaptOptions;

import java.io.File;
import java.util.ArrayList;

/**
 * Only holds settings and has no action of its own, unlike the real task, which runs aapt2 to link
 * resources.
 */
public class LinkApplicationAndroidResourcesTask extends AndroidVariantTask {
    private final AaptOptions aaptOptions = new AaptOptions(new ArrayList<>());
    private File sourceOutputDir;
    private File resPackageOutputFolder;

    public AaptOptions getAaptOptions() {
        return aaptOptions;
    }

    public File getSourceOutputDir() {
        return sourceOutputDir;
    }

    public void setSourceOutputDir(File sourceOutputDir) {
        this.sourceOutputDir = sourceOutputDir;
    }

    public File getResPackageOutputFolder() {
        return resPackageOutputFolder;
    }

    public void setResPackageOutputFolder(File resPackageOutputFolder) {
        this.resPackageOutputFolder = resPackageOutputFolder;
    }
}
