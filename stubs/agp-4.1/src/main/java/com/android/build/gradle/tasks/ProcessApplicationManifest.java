/*
 * Stand-in for the Android Gradle plugin 4.1: the manifest merging task (a host program not served here).
 */
package com.android.build.gradle.tasks;

import com.android.build.gradle.internal.tasks.AndroidVariantTask;
import com.android.manifmerger.ManifestMerger2;

import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.provider.SetProperty;

import java.util.EnumSet;

/**
 * Only holds settings and merges nothing itself, unlike the real task, which runs the manifest
 * merger.
 */
public class ProcessApplicationManifest extends AndroidVariantTask {
    private final SetProperty<ManifestMerger2.Invoker.Feature> optionalFeatures = new SetProperty<>();
    private final RegularFileProperty mergedManifest = new RegularFileProperty();

    public ProcessApplicationManifest() {
        optionalFeatures.set(EnumSet.of(ManifestMerger2.Invoker.Feature.ADD_DYNAMIC_FEATURE_ATTRIBUTES));
        optionalFeatures.disallowChanges();
    }

    public SetProperty<ManifestMerger2.Invoker.Feature> getOptionalFeatures() {
        return optionalFeatures;
    }

    public RegularFileProperty getMergedManifest() {
        return mergedManifest;
    }
}
