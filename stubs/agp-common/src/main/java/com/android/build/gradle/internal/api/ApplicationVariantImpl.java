/*
 * Stand-in for the Android Gradle plugin: ApplicationVariantImpl (a host program not served here).
 */
package com.android.build.gradle.internal.api;

import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.internal.variant.BaseVariantData;

public class ApplicationVariantImpl implements ApplicationVariant {
    private final BaseVariantData variantData;

    public ApplicationVariantImpl(BaseVariantData variantData) {
        this.variantData = variantData;
    }

    @Override
    public String getName() {
        return variantData.getName();
    }

    public BaseVariantData getVariantData() {
        return variantData;
    }
}
