/*
 * Stand-in for the Android Gradle plugin 4.1: the resource linking task (a host program not served here).
 */
package com.android.build.gradle.internal.res;

import com.android.build.gradle.internal.tasks.AndroidVariantTask;

import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.provider.ListProperty;

import java.io.File;
import java.util.ArrayList;

/**
 * Only holds settings and has no action of its own, unlike the real task, which runs aapt2 to link
 * resources.
 */
public class LinkApplicationAndroidResourcesTask extends AndroidVariantTask {
    private final ListProperty<String> aaptAdditionalParameters = new ListProperty<>();
    private final DirectoryProperty resPackageOutputFolder = new DirectoryProperty();
    private File sourceOutputDir;
    private File textSymbolOutputFile;

    public LinkApplicationAndroidResourcesTask() {
        aaptAdditionalParameters.set(new ArrayList<>());
    }

    public ListProperty<String> getAaptAdditionalParameters() {
        return aaptAdditionalParameters;
    }

    public DirectoryProperty getResPackageOutputFolder() {
        return resPackageOutputFolder;
    }

    public File getSourceOutputDir() {
        return sourceOutputDir;
    }

    public void setSourceOutputDir(File sourceOutputDir) {
        this.sourceOutputDir = sourceOutputDir;
    }

    public File getTextSymbolOutputFile() {
        return textSymbolOutputFile;
    }

    public void setTextSymbolOutputFile(File textSymbolOutputFile) {
        this.textSymbolOutputFile = textSymbolOutputFile;
    }
}
