/*
 * Stand-in for the Android Gradle plugin: VariantScope, the variant's output locations under the build folder (a host program not served here).
 */
package com.android.build.gradle.internal.scope;

import com.android.build.gradle.internal.core.GradleVariantConfiguration;

import java.io.File;

public class VariantScope {
    private final GlobalScope globalScope;
    private final GradleVariantConfiguration variantConfiguration;

    public VariantScope(GlobalScope globalScope, GradleVariantConfiguration variantConfiguration) {
        this.globalScope = globalScope;
        this.variantConfiguration = variantConfiguration;
    }

    public GlobalScope getGlobalScope() {
        return globalScope;
    }

    public GradleVariantConfiguration getVariantConfiguration() {
        return variantConfiguration;
    }

    public String getDirName() {
        return variantConfiguration.getBaseName();
    }

    /** The folder that holds the variant's R.txt. */
    public File getSymbolTableFile() {
        return new File(globalScope.getIntermediatesDir(), "symbols" + File.separator + getDirName());
    }

    public File getApkLocation() {
        return new File(globalScope.getBuildDir(), "outputs" + File.separator + "apk" + File.separator + getDirName());
    }

    public File getGeneratedResOutputDir() {
        return new File(globalScope.getBuildDir(), "generated" + File.separator + "res" + File.separator + getDirName());
    }

    /** The folder the resource linking writes the variant's .ap_ into. */
    public File getProcessResourcePackageOutputDirectory() {
        return new File(globalScope.getIntermediatesDir(), "processed_res" + File.separator + getDirName());
    }
}
