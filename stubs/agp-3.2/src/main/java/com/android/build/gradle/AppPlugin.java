/*
 * Stand-in for the Android Gradle plugin 3.2's application plugin (a host program not served here):
 * it creates the "android" extension and, after evaluation, the debug variant with the tasks the
 * zeus plugin looks up by name, each doing its part of the build on the module's real files.
 */
package com.android.build.gradle;

import com.android.build.gradle.internal.StandInSteps;
import com.android.build.gradle.internal.api.ApplicationVariantImpl;
import com.android.build.gradle.internal.core.GradleVariantConfiguration;
import com.android.build.gradle.internal.res.LinkApplicationAndroidResourcesTask;
import com.android.build.gradle.internal.scope.GlobalScope;
import com.android.build.gradle.internal.scope.VariantScope;
import com.android.build.gradle.internal.variant.BaseVariantData;
import com.android.build.gradle.tasks.ProcessApplicationManifest;
import com.android.manifmerger.ManifestMerger2;
import com.android.manifmerger.MergingReport;
import com.android.utils.StdLogger;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;

public class AppPlugin implements Plugin<Project> {
    @Override
    public void apply(Project project) {
        AppExtension android = project.getExtensions().create("android", AppExtension.class);
        // Only a debug variant is created here; the real Android Gradle plugin also creates a
        // release variant by default.
        project.afterEvaluate(p -> createVariant(project, android, "debug"));
    }

    /** The base app's resource package id; a dynamic feature gets its own. */
    protected String packageId() {
        return "0x7f";
    }

    private void createVariant(Project project, AppExtension android, String name) {
        File manifest = new File(project.getProjectDir(), "src/main/AndroidManifest.xml");
        VariantScope scope = new VariantScope(new GlobalScope(project.getBuildDir()),
                new GradleVariantConfiguration(name, StandInSteps.manifestPackage(manifest)));
        android.getApplicationVariants().add(new ApplicationVariantImpl(new BaseVariantData(scope, null)));
        String variant = Character.toUpperCase(name.charAt(0)) + name.substring(1);

        Task preBuild = project.getTasks().create("pre" + variant + "Build");
        ProcessApplicationManifest processManifest = project.getTasks().create("process" + variant + "Manifest", ProcessApplicationManifest.class, task -> {
            task.setVariantName(name);
            task.setMetadataFeatureManifestOutputDirectory(new File(scope.getGlobalScope().getIntermediatesDir(), "metadata_feature_manifest/" + name));
        });
        processManifest.dependsOn(preBuild);
        processManifest.doLast(task -> {
            try {
                // Merges only this module's own main manifest; the real task also merges the
                // manifests of libraries and other source sets.
                MergingReport report = ManifestMerger2.newMerger(manifest, new StdLogger(StdLogger.Level.WARNING), ManifestMerger2.MergeType.APPLICATION)
                        .withFeatures(processManifest.getOptionalFeatures().toArray(new ManifestMerger2.Invoker.Feature[0]))
                        .setFeatureName(project.getName().replaceAll("\\W", "_"))
                        .merge();
                String merged = report.getMergedDocument(MergingReport.MergedManifestKind.MERGED);
                for (File out : List.of(new File(scope.getGlobalScope().getIntermediatesDir(), "merged_manifest/" + name + "/AndroidManifest.xml"),
                        new File(processManifest.getMetadataFeatureManifestOutputDirectory(), "AndroidManifest.xml"))) {
                    out.getParentFile().mkdirs();
                    Files.writeString(out.toPath(), merged);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        LinkApplicationAndroidResourcesTask processResources = project.getTasks().create("process" + variant + "Resources", LinkApplicationAndroidResourcesTask.class, task -> {
            task.setVariantName(name);
            task.setSourceOutputDir(new File(project.getBuildDir(), "generated/source/r/" + name));
            task.setResPackageOutputFolder(scope.getProcessResourcePackageOutputDirectory());
        });
        processResources.dependsOn(processManifest);
        processResources.doLast(task -> StandInSteps.link(project.getProjectDir(),
                new File(processResources.getResPackageOutputFolder(), "resources-" + name + ".ap_"),
                new File(scope.getSymbolTableFile(), "R.txt"), processResources.getSourceOutputDir(), packageId(),
                processResources.getAaptOptions().getAdditionalParameters()));

        StandInSteps.createJavaAndPackageTasks(project, android, scope, variant, processResources, processResources.getSourceOutputDir(),
                new File(processResources.getResPackageOutputFolder(), "resources-" + name + ".ap_"));
    }
}
