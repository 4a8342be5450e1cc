/*
 * Stand-in for the Android Gradle plugin 4.1's dynamic feature plugin (a host program not served
 * here): the application stand-in whose variants carry dynamic feature properties and whose
 * resources are linked at the first feature's package id.
 */
package com.android.build.gradle;

import com.android.build.api.variant.impl.DynamicFeatureVariantPropertiesImpl;
import com.android.build.api.variant.impl.VariantPropertiesImpl;
import com.android.build.gradle.internal.core.VariantDslInfo;

public class DynamicFeaturePlugin extends AppPlugin {
    @Override
    protected VariantPropertiesImpl createProperties(VariantDslInfo dslInfo) {
        return new DynamicFeatureVariantPropertiesImpl(dslInfo);
    }

    @Override
    protected String packageId() {
        return "0x80";
    }
}
