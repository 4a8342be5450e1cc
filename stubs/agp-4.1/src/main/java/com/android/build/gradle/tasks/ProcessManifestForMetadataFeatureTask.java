/*
 * Stand-in for the Android Gradle plugin 4.1: the metadata feature manifest task (a host program not served here).
 */
package com.android.build.gradle.tasks;

import com.android.build.gradle.internal.tasks.AndroidVariantTask;

import org.gradle.api.file.RegularFileProperty;

public class ProcessManifestForMetadataFeatureTask extends AndroidVariantTask {
    private final RegularFileProperty metadataFeatureManifest = new RegularFileProperty();

    public RegularFileProperty getMetadataFeatureManifest() {
        return metadataFeatureManifest;
    }
}
