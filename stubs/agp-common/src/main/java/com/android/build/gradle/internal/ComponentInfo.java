/*
 * Stand-in for the Android Gradle plugin: ComponentInfo (a host program not served here).
 */
package com.android.build.gradle.internal;

import com.android.build.api.variant.impl.VariantPropertiesImpl;

public class ComponentInfo {
    private final VariantPropertiesImpl properties;

    public ComponentInfo(VariantPropertiesImpl properties) {
        this.properties = properties;
    }

    public VariantPropertiesImpl getProperties() {
        return properties;
    }
}
