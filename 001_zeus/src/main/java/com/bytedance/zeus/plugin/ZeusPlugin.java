/*
 * Gradle plugin that sets up an Android application module to build against a separate host
 * module. On apply it creates the settings extension and registers two bytecode transforms. After
 * evaluation it wires each application variant: it disables the pre-build task and replaces the
 * metadata feature manifest. It adds a task that merges R tables with the host's before Java
 * compilation and a resource id task that runs before packaging. It also drops the feature split
 * options from manifest merging and adds a post-assemble step that writes a public-resource list.
 * The host module is found when tasks execute, by the extension's baseModule name among the root
 * project's child projects.
 */
package com.bytedance.zeus.plugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.internal.api.ApplicationVariantImpl;
import com.android.build.gradle.internal.res.LinkApplicationAndroidResourcesTask;
import com.android.build.gradle.internal.scope.VariantScope;
import com.android.build.gradle.tasks.ProcessApplicationManifest;
import com.android.builder.internal.aapt.AaptOptions;
import com.android.manifmerger.ManifestMerger2;
import com.bytedance.zeus.Constants;
import com.bytedance.zeus.transform.CodeModifyTransform;
import com.bytedance.zeus.transform.PluginByteCodeProcessTransform;
import com.bytedance.zeus.utils.FieldUtils;
import com.bytedance.zeus.utils.PluginUtils;
import com.bytedance.zeus.utils.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.codehaus.groovy.runtime.IOGroovyMethods;
import org.codehaus.groovy.runtime.ProcessGroovyMethods;
import org.codehaus.groovy.runtime.ResourceGroovyMethods;
import org.gradle.api.Action;
import org.gradle.api.DomainObjectSet;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.jetbrains.annotations.NotNull;

/**
 * The plugin entrance.
 */
public class ZeusPlugin implements Plugin<Project> {
    /**
     * Dependency group prefixes, each ending in a colon so that it only matches a whole group at
     * the start of a coordinate; the list is filled once when the class loads.
     */
    public static List<String> packageInHost = new ArrayList<>();
    static {
        packageInHost.add("com.android.support:");
        packageInHost.add("android.arch.paging:");
        packageInHost.add("android.arch.lifecycle:");
        packageInHost.add("org.jetbrains.kotlin:");
    }

    /**
     * Set in apply and read inside task actions at execution time, so values set in the build
     * script are seen.
     */
    private ZeusPluginExtension zeusExtension;

    @Override
    public void apply(Project project) {
        zeusExtension = project.getExtensions().create(Constants.ZEUS_PLUGIN_EXTENSION, ZeusPluginExtension.class);
        AppExtension android = (AppExtension)project.getExtensions().getByName("android");
        android.registerTransform(new CodeModifyTransform(project));
        android.registerTransform(new PluginByteCodeProcessTransform(project));

        // Variants and their tasks exist only after evaluation, so all per-variant wiring is
        // deferred to this point.
        project.afterEvaluate(project1 -> {
            DomainObjectSet<ApplicationVariant> variants = android.getApplicationVariants();
            variants.forEach(variant -> {
                ApplicationVariantImpl variantImpl = (ApplicationVariantImpl) variant;

                //not build preBuild
                disablePreBuild(project, variantImpl);
                //replace the metadata feature manifest
                handleMetadataFeatureManifest(project, variantImpl);
                generateR(project, variantImpl);
                modifyZeusPluginResIdTask(project, variantImpl);

                processManifest(project, variant);

                generatePublicTxt(project, variantImpl);
            });
        });
    }

    /**
     * After assemble finishes, writes outPublic<Variant>.txt in the root dir from the base
     * module's R.txt. It writes one 'applicationId:type/name=value' line per non-styleable int
     * entry, using the base module's application id.
     */
    private void generatePublicTxt(Project project, ApplicationVariantImpl variant) {
        project.getTasks().findByName("assemble" + TextUtils.capitalize(variant.getName())).doLast(new Action<Task>() {
            @Override
            public void execute(Task task) {
                String moduleName = zeusExtension.baseModule;
                VariantScope hostScope = PluginUtils.getVariantScope(project.getRootProject().getChildProjects().get(moduleName), variant.getName());
                LinkApplicationAndroidResourcesTask hostProcessResTask = (LinkApplicationAndroidResourcesTask)project.getRootProject().getChildProjects().get(moduleName).getTasks().findByName("process" + TextUtils.capitalize(variant.getName()) + "Resources");
                File resPackageOutputFolder = hostProcessResTask.getResPackageOutputFolder();
                File apFile = null;
                // If several .ap_ files are present, the last one listed is used.
                for (File item : resPackageOutputFolder.listFiles()) {
                    if (item.getName().endsWith(".ap_")) {
                        apFile = item;
                    }
                }
                if (apFile == null) {
                    throw new RuntimeException("Cant find apfile");
                }

                File rFile = new File(PluginUtils.getVariantScope(project.getRootProject().getChildProjects().get(moduleName), variant.getName()).getSymbolTableFile(), "R.txt");
                StringBuilder stringBuilder = new StringBuilder();
                // Names in the packaged resource table that contain a dot; these undo the
                // dot-to-underscore change that R.txt names carry.
                Set<String> resources = getResourceNameWithPoint(apFile);
                try {
                    ResourceGroovyMethods.readLines(rFile).forEach(it -> {
                        // Lines starting with 'int styleable' are skipped, and int[] lines do not
                        // start with 'int ', so only single-value entries pass.
                        if (it.startsWith("int ") && !it.startsWith("int styleable")) {
                            //int <type> <name> <value> -> <applicationId>:<type>/<name>=<value>
                            String publicLine = it
                                    .replaceFirst("int ", hostScope.getVariantConfiguration().getApplicationId() + ":")
                                    .replaceFirst(" ", "/")
                                    .replaceFirst(" ", "=");
                            // Only style lines can match, because removing 'int style ' leaves the
                            // name first; other lines test the word 'int'. For example, 'int style
                            // Theme_Base 0x7f0f0001' tests 'Theme.Base', and if aapt2 listed that
                            // name every underscore after the package prefix becomes a dot, giving
                            // 'app.id:style/Theme.Base=0x7f0f0001'.
                            if (resources.contains(it.replace("int style ", "").split(" ")[0].replace("_", "."))) {
                                publicLine = publicLine.substring(0, publicLine.indexOf(':')) + publicLine.substring(publicLine.indexOf(':')).replace("_", ".");
                            }
                            stringBuilder.append(publicLine);
                            stringBuilder.append("\n");
                        }
                    });
                    File out = new File(project.getRootDir(), "outPublic" + TextUtils.capitalize(variant.getName()) + ".txt");
                    // Deleted and recreated so that each assemble writes a fresh list.
                    if (out.exists()) {
                        out.delete();
                    }
                    out.createNewFile();
                    ResourceGroovyMethods.write(out, stringBuilder.toString());
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Reads the process's whole standard output, blocking until the stream ends, then closes the
     * process streams.
     */
    public static String getText(Process process) throws IOException {
        String text = IOGroovyMethods.getText(new BufferedReader(new InputStreamReader(process.getInputStream())));
        ProcessGroovyMethods.closeStreams(process);
        return text;
    }

    /**
     * Same as getText, but reads standard error.
     */
    public static String getError(Process process) throws IOException {
        String text = IOGroovyMethods.getText(new BufferedReader(new InputStreamReader(process.getErrorStream())));
        ProcessGroovyMethods.closeStreams(process);
        return text;
    }


    /**
     * Runs the bundled aapt2 'dump resources' on the .ap_ file and collects app-package (0x7f)
     * resource names that contain a dot.
     */
    private Set<String> getResourceNameWithPoint(File apFile) {
        Set<String> namesSet = new HashSet<>();
        File macAapt2 = PluginUtils.getFileResources("mac_aapt2");
        // The execute bit is set before each run so that the bundled binary can be started.
        macAapt2.setExecutable(true);
        try {
            String aapt = getText(ProcessGroovyMethods.execute(new String[]{macAapt2.getAbsolutePath(), "dump", "resources", apFile.getAbsolutePath()}));
            String resRegex = "\\b(resource 0x7f[0-9a-f]{6} .*/.*\\..*)\\b";
            Pattern pattern = Pattern.compile(resRegex);
            Matcher matcher = pattern.matcher(aapt);
            while (matcher.find()) {
                String line = matcher.group(1);
                // Splitting only at the first slash keeps the rest whole; for example, 'resource
                // 0x7f0f0001 style/Theme.Base' yields 'Theme.Base'.
                String[] splits = line.split("/", 2);
                namesSet.add(splits[1]);
            }

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return namesSet;
    }

    /**
     * Before manifest merging, removes the two feature-split options from the merger's optional
     * feature set, so the merged manifest is built without them.
     */
    private void processManifest(Project project, ApplicationVariant variant) {
        Task processManifestTask = project.getTasks().findByName("process" + TextUtils.capitalize(variant.getName()) + "Manifest");
        processManifestTask.doFirst(new Action<Task>() {
            @Override
            public void execute(Task task) {
                ((ProcessApplicationManifest)task)
                        .getOptionalFeatures()
                        .remove(ManifestMerger2.Invoker.Feature.ADD_FEATURE_SPLIT_ATTRIBUTE);
                ((ProcessApplicationManifest)task)
                        .getOptionalFeatures()
                        .remove(ManifestMerger2.Invoker.Feature.ADD_INSTANT_APP_FEATURE_SPLIT_INFO);
            }
        });
    }


    /**
     * The task is disabled only when it exists; Gradle still runs the tasks it depends on.
     */
    private void disablePreBuild(Project project, ApplicationVariantImpl variant) {
        Task task = project.getTasks().findByName("pre" + TextUtils.capitalize(variant.getName()) + "Build");
        if (task != null) {
            task.setEnabled(false);
        }
    }

    /**
     * After manifest processing, overwrites the metadata feature manifest with the bundled
     * MetaFeatureAndroidManifest.xml. A failed copy is only printed, which can leave the file
     * missing.
     */
    private void handleMetadataFeatureManifest(Project project, ApplicationVariantImpl variant) {
        Task processManifestTask = project.getTasks().findByName("process" + TextUtils.capitalize(variant.getVariantData().getName()) + "Manifest");
        processManifestTask.doLast(new Action<Task>() {
            @Override
            public void execute(Task task) {
                File metadataFeatureFile = new File(((ProcessApplicationManifest)task).getMetadataFeatureManifestOutputDirectory(), "AndroidManifest.xml");
                metadataFeatureFile.delete();
                try {
                    FileUtils.copyFile(PluginUtils.getFileResources("MetaFeatureAndroidManifest.xml"), metadataFeatureFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Registers the R-merging task and places it between resource processing and Java compilation,
     * because its output in the resource task's source dir must exist before javac runs.
     */
    private void generateR(Project project, ApplicationVariantImpl variant) {
        //generate new R according to inputHostRTxtFile and inputPluginRTxtFile
        Task generatePluginNewRTask = project.getTasks().create("zeusGenerateFeatureNewR" + TextUtils.capitalize(variant.getName()), GenerateFeatureNewRTask.class, new Action<GenerateFeatureNewRTask>() {
            @Override
            public void execute(@NotNull GenerateFeatureNewRTask generatePluginNewRTask) {
                // The variant name is set first; configPlugin reads it at execution time to find
                // the host's variant with the same name.
                generatePluginNewRTask.setVariantName(variant.getName());
                generatePluginNewRTask.setVariant(variant);
            }
        });

        Task processResourcesTask = project.getTasks().findByName("process" + TextUtils.capitalize(variant.getName()) + "Resources");
        processResourcesTask.doFirst(task -> {
            try {
                // aaptOptions is read by reflection. Writing additionalParameters replaces the
                // whole list, so aapt linking receives only the option that renames the manifest
                // package to the variant's application id.
                AaptOptions aaptOptions = (AaptOptions) FieldUtils.readField(task,"aaptOptions");
                List<String> aaptOptionsArgs = new ArrayList<>();
                aaptOptionsArgs.add("--rename-manifest-package");
                aaptOptionsArgs.add(variant.getVariantData().getApplicationId());
                FieldUtils.writeField(aaptOptions, "additionalParameters", aaptOptionsArgs);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });

        generatePluginNewRTask.dependsOn(processResourcesTask);
        Task compileJavaTask = project.getTasks().findByName("compile" + TextUtils.capitalize(variant.getName()) + "JavaWithJavac");
        compileJavaTask.dependsOn(generatePluginNewRTask);
    }


    /**
     * Registers the resource id task for the variant. mustRunAfter only orders it after resource
     * processing and does not add that task to the graph, while the dependency from packaging
     * makes it run whenever packaging does.
     */
    void modifyZeusPluginResIdTask(Project project, ApplicationVariantImpl variant) {
        Task modifyZeusPluginResIdTask = project.getTasks().create("ZeusModifyPluginResId" + TextUtils.capitalize(variant.getName()), ModifyPluginResIdTask.class, new Action<ModifyPluginResIdTask>() {
            @Override
            public void execute(@NotNull ModifyPluginResIdTask modifyPluginResIdTask) {
                modifyPluginResIdTask.setVariantName(variant.getName());
                modifyPluginResIdTask.setVariant(variant);
            }
        });

        Task processResourcesTask = project.getTasks().findByName("process" + TextUtils.capitalize(variant.getName()) + "Resources");
        Task packageTask = project.getTasks().findByName("package" + TextUtils.capitalize(variant.getName()));
        modifyZeusPluginResIdTask.mustRunAfter(processResourcesTask);
        packageTask.dependsOn(modifyZeusPluginResIdTask);
    }

}
