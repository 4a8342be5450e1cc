/*
 * Stand-in for the Android Gradle plugin 4.1's application plugin (a host program not served here):
 * it creates the "android" extension and, after evaluation, the debug variant with the tasks the
 * zeus plugin looks up by name, each doing its part of the build on the module's real files.
 */
package com.android.build.gradle;

import com.android.build.api.variant.impl.ApplicationVariantPropertiesImpl;
import com.android.build.api.variant.impl.VariantPropertiesImpl;
import com.android.build.gradle.internal.ComponentInfo;
import com.android.build.gradle.internal.StandInSteps;
import com.android.build.gradle.internal.api.ApplicationVariantImpl;
import com.android.build.gradle.internal.core.GradleVariantConfiguration;
import com.android.build.gradle.internal.core.VariantDslInfo;
import com.android.build.gradle.internal.res.LinkApplicationAndroidResourcesTask;
import com.android.build.gradle.internal.scope.GlobalScope;
import com.android.build.gradle.internal.scope.VariantScope;
import com.android.build.gradle.internal.variant.BaseVariantData;
import com.android.build.gradle.tasks.ProcessApplicationManifest;
import com.android.build.gradle.tasks.ProcessManifestForMetadataFeatureTask;
import com.android.manifmerger.ManifestMerger2;
import com.android.manifmerger.MergingReport;
import com.android.utils.StdLogger;

import java.io.File;
import java.nio.file.Files;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;

public class AppPlugin implements Plugin<Project> {
    @Override
    public void apply(Project project) {
        AppExtension android = project.getExtensions().create("android", AppExtension.class);
        // Only a debug variant is created; the real Android Gradle plugin also creates a release
        // variant by default.
        project.afterEvaluate(p -> createVariant(project, android, "debug"));
    }

    protected VariantPropertiesImpl createProperties(VariantDslInfo dslInfo) {
        return new ApplicationVariantPropertiesImpl(dslInfo);
    }

    /** The base app's resource package id; a dynamic feature gets its own. */
    protected String packageId() {
        return "0x7f";
    }

    private void createVariant(Project project, AppExtension android, String name) {
        File manifest = new File(project.getProjectDir(), "src/main/AndroidManifest.xml");
        String applicationId = StandInSteps.manifestPackage(manifest);
        VariantScope scope = new VariantScope(new GlobalScope(project.getBuildDir()), new GradleVariantConfiguration(name, applicationId));
        ComponentInfo componentInfo = new ComponentInfo(createProperties(new VariantDslInfo(applicationId, android.versionCode, android.versionName)));
        android.getApplicationVariants().add(new ApplicationVariantImpl(new BaseVariantData(scope, componentInfo)));
        String variant = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        File intermediates = scope.getGlobalScope().getIntermediatesDir();

        Task preBuild = project.getTasks().create("pre" + variant + "Build");
        ProcessApplicationManifest processManifest = project.getTasks().create("process" + variant + "MainManifest", ProcessApplicationManifest.class, task -> {
            task.setVariantName(name);
            task.getMergedManifest().set(new File(intermediates, "merged_manifest/" + name + "/AndroidManifest.xml"));
        });
        processManifest.dependsOn(preBuild);
        processManifest.doLast(task -> {
            try {
                // Merges only this module's own main manifest; the real task also merges the
                // manifests of libraries and other source sets.
                MergingReport report = ManifestMerger2.newMerger(manifest, new StdLogger(StdLogger.Level.WARNING), ManifestMerger2.MergeType.APPLICATION)
                        .withFeatures(processManifest.getOptionalFeatures().get().toArray(new ManifestMerger2.Invoker.Feature[0]))
                        .setFeatureName(project.getName().replaceAll("\\W", "_"))
                        .merge();
                File out = processManifest.getMergedManifest().get().getAsFile();
                out.getParentFile().mkdirs();
                Files.writeString(out.toPath(), report.getMergedDocument(MergingReport.MergedManifestKind.MERGED));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        ProcessManifestForMetadataFeatureTask metadataManifest = project.getTasks().create("processManifest" + variant + "ForFeature", ProcessManifestForMetadataFeatureTask.class, task -> {
            task.setVariantName(name);
            task.getMetadataFeatureManifest().set(new File(intermediates, "metadata_feature_manifest/" + name + "/AndroidManifest.xml"));
        });
        metadataManifest.dependsOn(processManifest);
        metadataManifest.doLast(task -> {
            try {
                File out = metadataManifest.getMetadataFeatureManifest().get().getAsFile();
                out.getParentFile().mkdirs();
                Files.copy(processManifest.getMergedManifest().get().getAsFile().toPath(), out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        LinkApplicationAndroidResourcesTask processResources = project.getTasks().create("process" + variant + "Resources", LinkApplicationAndroidResourcesTask.class, task -> {
            task.setVariantName(name);
            task.setSourceOutputDir(new File(project.getBuildDir(), "generated/not_namespaced_r_class_sources/" + name));
            task.getResPackageOutputFolder().set(scope.getProcessResourcePackageOutputDirectory());
            task.setTextSymbolOutputFile(new File(scope.getSymbolTableFile(), "R.txt"));
        });
        processResources.dependsOn(metadataManifest);
        File apFile = new File(scope.getProcessResourcePackageOutputDirectory(), "resources-" + name + ".ap_");
        processResources.doLast(task -> StandInSteps.link(project.getProjectDir(), apFile, processResources.getTextSymbolOutputFile(),
                processResources.getSourceOutputDir(), packageId(), processResources.getAaptAdditionalParameters().get()));

        StandInSteps.createJavaAndPackageTasks(project, android, scope, variant, processResources, processResources.getSourceOutputDir(), apFile);
    }
}
