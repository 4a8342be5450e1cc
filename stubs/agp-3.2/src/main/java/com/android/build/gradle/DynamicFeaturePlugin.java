/*
 * Stand-in for the Android Gradle plugin 3.2's dynamic feature plugin (a host program not served
 * here): the application stand-in whose resources are linked at the first feature's package id.
 */
package com.android.build.gradle;

public class DynamicFeaturePlugin extends AppPlugin {
    @Override
    protected String packageId() {
        return "0x80";
    }
}
