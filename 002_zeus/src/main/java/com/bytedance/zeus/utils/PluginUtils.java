/*
 * Looks up a project's variant data by variant name, and the files bundled in the plugin jar.
 */
package com.bytedance.zeus.utils;

import com.android.build.api.variant.impl.ApplicationVariantPropertiesImpl;
import com.android.build.api.variant.impl.DynamicFeatureVariantPropertiesImpl;
import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.internal.ComponentInfo;
import com.android.build.gradle.internal.api.ApplicationVariantImpl;
import com.android.build.gradle.internal.scope.VariantScope;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.gradle.api.Project;

public class PluginUtils {
    private static ApplicationVariantImpl getVariant(Project project, String variantName) {
        AppExtension android = (AppExtension) project.getExtensions().getByName("android");
        for (ApplicationVariant variant : android.getApplicationVariants()) {
            if (variant.getName().equals(variantName)) {
                return (ApplicationVariantImpl) variant;
            }
        }
        throw new RuntimeException("No variant " + variantName + " in " + project);
    }

    public static VariantScope getVariantScope(Project project, String variantName) {
        return getVariant(project, variantName).getVariantData().getScope();
    }

    /** The component info of an application module's variant. */
    public static ComponentInfo getAppComponentInfo(Project project, String variantName) {
        return getComponentInfo(project, variantName, ApplicationVariantPropertiesImpl.class);
    }

    /** The component info of a dynamic feature module's variant. */
    public static ComponentInfo getDynamicComponentInfo(Project project, String variantName) {
        return getComponentInfo(project, variantName, DynamicFeatureVariantPropertiesImpl.class);
    }

    private static ComponentInfo getComponentInfo(Project project, String variantName, Class<?> propertiesType) {
        ComponentInfo info = getVariant(project, variantName).getVariantData().getComponentInfo();
        if (info == null || !propertiesType.isInstance(info.getProperties())) {
            throw new RuntimeException(project + " has no " + propertiesType.getSimpleName() + " for " + variantName);
        }
        return info;
    }

    /** Copies a file bundled in the plugin jar out to a temporary file and returns that file. */
    public static File getFileResources(String name) {
        try (InputStream in = PluginUtils.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new RuntimeException("No bundled resource " + name);
            }
            File file = new File(Files.createTempDirectory("zeus").toFile(), name);
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return file;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
