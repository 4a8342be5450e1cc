/*
 * Stand-in for the Android Gradle plugin 3.2: the manifest merging task (a host program not served here).
 */
package com.android.build.gradle.tasks;

import com.android.build.gradle.internal.tasks.AndroidVariantTask;
import com.android.manifmerger.ManifestMerger2;

import java.io.File;
import java.util.EnumSet;
import java.util.Set;

/**
 * Only holds settings and merges nothing itself, unlike the real task, which runs the manifest
 * merger.
 */
public class ProcessApplicationManifest extends AndroidVariantTask {
    private final Set<ManifestMerger2.Invoker.Feature> optionalFeatures = EnumSet.of(
            ManifestMerger2.Invoker.Feature.ADD_FEATURE_SPLIT_ATTRIBUTE,
            ManifestMerger2.Invoker.Feature.ADD_INSTANT_APP_FEATURE_SPLIT_INFO);
    private File metadataFeatureManifestOutputDirectory;

    public Set<ManifestMerger2.Invoker.Feature> getOptionalFeatures() {
        return optionalFeatures;
    }

    public File getMetadataFeatureManifestOutputDirectory() {
        return metadataFeatureManifestOutputDirectory;
    }

    public void setMetadataFeatureManifestOutputDirectory(File dir) {
        this.metadataFeatureManifestOutputDirectory = dir;
    }
}
