/*
 * Stand-in for the Android Gradle plugin: ApplicationVariantPropertiesImpl (a host program not served here).
 */
package com.android.build.api.variant.impl;

import com.android.build.gradle.internal.core.VariantDslInfo;

public class ApplicationVariantPropertiesImpl extends VariantPropertiesImpl {
    public ApplicationVariantPropertiesImpl(VariantDslInfo variantDslInfo) {
        super(variantDslInfo);
    }
}
