/*
 * Stand-in for the Android Gradle plugin: VariantPropertiesImpl (a host program not served here).
 */
package com.android.build.api.variant.impl;

import com.android.build.gradle.internal.core.VariantDslInfo;

public class VariantPropertiesImpl {
    private final VariantDslInfo variantDslInfo;

    public VariantPropertiesImpl(VariantDslInfo variantDslInfo) {
        this.variantDslInfo = variantDslInfo;
    }

    public VariantDslInfo getVariantDslInfo() {
        return variantDslInfo;
    }
}
