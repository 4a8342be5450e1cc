/*
 * Stand-in for the Android Gradle plugin: BaseVariantData, with the variant's component info (a host program not served here).
 */
package com.android.build.gradle.internal.variant;

import com.android.build.gradle.internal.ComponentInfo;
import com.android.build.gradle.internal.scope.VariantScope;

public class BaseVariantData {
    private final VariantScope scope;
    private final ComponentInfo componentInfo;

    public BaseVariantData(VariantScope scope, ComponentInfo componentInfo) {
        this.scope = scope;
        this.componentInfo = componentInfo;
    }

    public String getName() {
        return scope.getVariantConfiguration().getFullName();
    }

    public String getApplicationId() {
        return scope.getVariantConfiguration().getApplicationId();
    }

    public VariantScope getScope() {
        return scope;
    }

    public ComponentInfo getComponentInfo() {
        return componentInfo;
    }
}
