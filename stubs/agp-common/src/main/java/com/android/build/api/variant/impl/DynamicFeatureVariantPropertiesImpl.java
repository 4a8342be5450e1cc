/*
 * Stand-in for the Android Gradle plugin: DynamicFeatureVariantPropertiesImpl (a host program not served here).
 */
package com.android.build.api.variant.impl;

import com.android.build.gradle.internal.core.VariantDslInfo;

public class DynamicFeatureVariantPropertiesImpl extends VariantPropertiesImpl {
    public DynamicFeatureVariantPropertiesImpl(VariantDslInfo variantDslInfo) {
        super(variantDslInfo);
    }
}
