/*
 * Stand-in for the Android Gradle plugin: AndroidVariantTask (a host program not served here).
 */
package com.android.build.gradle.internal.tasks;

import org.gradle.api.DefaultTask;

public class AndroidVariantTask extends DefaultTask {
    protected String variantName;

    public String getVariantName() {
        return variantName;
    }

    public void setVariantName(String variantName) {
        this.variantName = variantName;
    }
}
