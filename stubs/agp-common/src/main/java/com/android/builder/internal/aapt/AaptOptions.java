/*
 * Stand-in for the Android Gradle plugin: AaptOptions (a host program not served here).
 */
package com.android.builder.internal.aapt;

import java.util.List;

public class AaptOptions {
    private List<String> additionalParameters;

    public AaptOptions(List<String> additionalParameters) {
        this.additionalParameters = additionalParameters;
    }

    public List<String> getAdditionalParameters() {
        return additionalParameters;
    }
}
