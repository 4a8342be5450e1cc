/*
 * Stand-in for the Android Gradle plugin: the application extension (a host program not served here).
 */
package com.android.build.gradle;

import com.android.build.api.transform.Transform;
import com.android.build.gradle.api.ApplicationVariant;

import org.gradle.api.DomainObjectSet;

import java.util.ArrayList;
import java.util.List;

public class AppExtension {
    /** The defaultConfig values a build script sets. */
    public int versionCode = 1;
    public String versionName;
    private final DomainObjectSet<ApplicationVariant> applicationVariants = new DomainObjectSet<>();
    private final List<Transform> transforms = new ArrayList<>();

    public void registerTransform(Transform transform, Object... dependencies) {
        transforms.add(transform);
    }

    public List<Transform> getTransforms() {
        return transforms;
    }

    public DomainObjectSet<ApplicationVariant> getApplicationVariants() {
        return applicationVariants;
    }
}
