/*
 * Registers two bytecode transforms on the Android application extension, then, once the project
 * is evaluated, rewires each application variant's build tasks. For every variant it disables the
 * pre-build task and strips two manifest merger features. It swaps in a bundled metadata feature
 * manifest and adds an aapt package-rename option. It also creates two custom tasks, one ordered
 * between resource processing and Java compilation and one that must finish before packaging.
 * After assemble it writes an outPublic<Variant>.txt listing resource ids taken from the
 * zeus-fake-host child project's R.txt.
 */
package com.bytedance.zeus.plugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.internal.api.ApplicationVariantImpl;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.codehaus.groovy.runtime.ProcessGroovyMethods;
import org.codehaus.groovy.runtime.ResourceGroovyMethods;
import org.gradle.api.Action;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.jetbrains.annotations.NotNull;

public class ZeusPlugin implements Plugin<Project> {

    /**
     * Shared, mutable list of dependency coordinate prefixes (a group followed by a colon), filled
     * once when the class loads; any code can read or extend it through this static field.
     */
    public static List<String> packageInHost;

    static {
        packageInHost = new ArrayList<>();
        packageInHost.add("com.android.support:");
        packageInHost.add("android.arch.paging:");
        packageInHost.add("android.arch.lifecycle:");
        packageInHost.add("org.jetbrains.kotlin:");
    }

    @Override
    public void apply(Project project) {
        project.getExtensions().create(Constants.ZEUS_PLUGIN_EXTENSION, ZeusPluginExtension.class);
        // getByName throws if no "android" extension exists, and the cast needs the application
        // plugin rather than a library plugin, so that plugin must be applied first.
        AppExtension appExtension = (AppExtension) project.getExtensions().getByName("android");
        appExtension.registerTransform(new CodeModifyTransform(project));
        appExtension.registerTransform(new PluginByteCodeProcessTransform(project));
        // Variant tasks are looked up by name, so all wiring is deferred until the variant list is
        // populated after evaluation.
        project.afterEvaluate(evaluatedProject -> {
            appExtension.getApplicationVariants().forEach(variant -> {
                disablePreBuild(project, (ApplicationVariantImpl) variant);
                handleMetadataFeatureManifest(project, (ApplicationVariantImpl) variant);
                generateR(project, (ApplicationVariantImpl) variant);
                modifyZeusPluginResIdTask(project, (ApplicationVariantImpl) variant);
                processManifest(project, variant);
                generatePublicTxt(project, (ApplicationVariantImpl) variant);
            });
        });
    }

    private void generatePublicTxt(Project project, ApplicationVariantImpl variant) {
        // The action hangs off assemble<Variant> (for example assembleDebug); findByName returns
        // null when that task is absent, and the doLast call would then throw.
        Task assembleTask = project.getTasks().findByName("assemble" + TextUtils.capitalize(variant.getName()));
        assembleTask.doLast(task -> {
            VariantScope hostScope = PluginUtils.getVariantScope(project.getRootProject().getChildProjects().get("zeus-fake-host"), variant.getName());
            File symbolTableFile = PluginUtils.getVariantScope(project.getRootProject().getChildProjects().get("zeus-fake-host"), variant.getName()).getSymbolTableFile();
            // The symbol table location is treated as a directory holding R.txt.
            File rFile = new File(symbolTableFile, "R.txt");
            StringBuilder sb = new StringBuilder();
            // Runs the external dump of the host's .ap_ for this variant once per assemble, before
            // any line is converted.
            Set<String> resources = getResourceNameWithPoint(new File(hostScope.getProcessResourcePackageOutputDirectory(), "resources-" + hostScope.getVariantConfiguration().getBaseName() + ".ap_"));
            try {
                // Turn "int <type> <name> <id>" lines into "<applicationId>:<type>/<name>=<id>"
                ResourceGroovyMethods.readLines(rFile).forEach(rLine -> {
                    if (rLine.startsWith("int ")) {
                        String line;
                        if (!rLine.startsWith("int styleable")) {
                            // For example "int string app_name 0x7f0b0001" becomes
                            // "<applicationId>:string/app_name=0x7f0b0001"; styleable entries are
                            // dropped entirely.
                            line = rLine.replaceFirst("int ", hostScope.getVariantConfiguration().getApplicationId() + ":").replaceFirst(" ", "/").replaceFirst(" ", "=");
                        } else {
                            return;
                        }
                        // "int style Theme_App 0x7f0e0001" yields the key "Theme.App"; if the dump
                        // listed that dotted name, the output uses dots instead of underscores
                        // after the package prefix.
                        // For other types the first token stays "int", so only style lines can
                        // match here.
                        if (resources.contains(rLine.replace("int style ", "").split(" ")[0].replace("_", "."))) {
                            line = line.substring(0, line.indexOf(':')) + line.substring(line.indexOf(':')).replace("_", ".");
                        }
                        sb.append(line).append("\n");
                    }
                });
                // The file sits in the root project directory and is replaced on every run, for
                // example outPublicDebug.txt.
                File out = new File(project.getRootDir(), "outPublic" + TextUtils.capitalize(variant.getName()) + ".txt");
                if (out.exists()) {
                    out.delete();
                }
                out.createNewFile();
                ResourceGroovyMethods.write(out, sb.toString());
            } catch (IOException e) {
                // The lambda cannot throw checked exceptions, so I/O failures fail the build as
                // unchecked ones.
                throw new RuntimeException(e);
            }
        });
    }

    private Set<String> getResourceNameWithPoint(File apFile) {
        Set<String> namesSet = new HashSet<>();
        File macAapt2 = PluginUtils.getFileResources("mac_aapt2");
        // The resource file is marked executable so the process call below can launch it.
        macAapt2.setExecutable(true);
        try {
            // getText collects the command's standard output.
            String result = ProcessGroovyMethods.getText(ProcessGroovyMethods.execute(new String[]{macAapt2.getAbsolutePath(), "dump", "resources", apFile.getAbsolutePath()}));
            // Resource names that contain a dot
            String resRegex = "\\b(resource 0x7f[0-9a-f]{6} .*/.*\\..*)\\b";
            Pattern pattern = Pattern.compile(resRegex);
            Matcher matcher = pattern.matcher(result);
            while (matcher.find()) {
                String line = matcher.group(1);
                // For "resource 0x7f0e0001 style/Theme.App", splitting at the first slash only
                // keeps "Theme.App", including any later slashes.
                String[] splits = line.split("/", 2);
                namesSet.add(splits[1]);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return namesSet;
    }


    private void processManifest(Project project, ApplicationVariant variant) {
        Task processManifestTask = project.getTasks().findByName("process" + TextUtils.capitalize(variant.getName()) + "Manifest");
        // Running before the task action means the merger works from an optional feature set
        // without the feature-split and instant-app split entries.
        processManifestTask.doFirst(new Action<Task>() {
            @Override
            public void execute(Task task) {
                ((ProcessApplicationManifest) task).getOptionalFeatures().remove(ManifestMerger2.Invoker.Feature.ADD_FEATURE_SPLIT_ATTRIBUTE);
                ((ProcessApplicationManifest) task).getOptionalFeatures().remove(ManifestMerger2.Invoker.Feature.ADD_INSTANT_APP_FEATURE_SPLIT_INFO);
            }
        });
    }

    private void disablePreBuild(Project project, ApplicationVariantImpl variant) {
        // The name follows pre<Variant>Build, for example preDebugBuild. A disabled task is
        // skipped, but tasks depending on it still run.
        Task preBuild = project.getTasks().findByName("pre" + TextUtils.capitalize(variant.getName()) + "Build");
        if (preBuild != null) {
            preBuild.setEnabled(false);
        }
    }

    private void handleMetadataFeatureManifest(Project project, ApplicationVariantImpl variant) {
        // This finds the same process<Variant>Manifest task as processManifest does.
        Task processManifest = project.getTasks().findByName("process" + TextUtils.capitalize(variant.getVariantData().getName()) + "Manifest");
        processManifest.doLast(task -> {
            File metadataFeatureFile = new File(((ProcessApplicationManifest) task).getMetadataFeatureManifestOutputDirectory(), "AndroidManifest.xml");
            // The generated file is deleted and then replaced with the bundled copy. A copy
            // failure is only printed, so the build continues even if the file is now missing.
            metadataFeatureFile.delete();
            try {
                FileUtils.copyFile(PluginUtils.getFileResources("MetaFeatureAndroidManifest.xml"), metadataFeatureFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }


    private void generateR(Project project, ApplicationVariantImpl variant) {
        // create throws if a task with this name already exists; the action hands the new task the
        // variant and its name.
        Task generatePluginNewRTask = project.getTasks().create("zeusGenerateFeatureNewR" + TextUtils.capitalize(variant.getName()), GenerateFeatureNewRTask.class, new Action<GenerateFeatureNewRTask>() {
            @Override
            public void execute(@NotNull GenerateFeatureNewRTask generatePluginNewRTask) {
                generatePluginNewRTask.setVariantName(variant.getName());
                generatePluginNewRTask.setVariant(variant);
            }
        });
        Task processResourcesTask = project.getTasks().findByName("process" + TextUtils.capitalize(variant.getName()) + "Resources");
        // Make aapt rename the manifest package to the variant's application id
        processResourcesTask.doFirst(task -> {
            try {
                // Reads the task's aaptOptions field reflectively, then overwrites its
                // additionalParameters.
                AaptOptions aaptOptions = (AaptOptions) FieldUtils.readField(task, "aaptOptions");
                List<String> aaptOptionsArgs = new ArrayList<>();
                aaptOptionsArgs.add("--rename-manifest-package");
                aaptOptionsArgs.add(variant.getVariantData().getApplicationId());
                // The whole list is replaced, so any extra aapt parameters configured earlier are
                // not passed on this run.
                FieldUtils.writeField(aaptOptions, "additionalParameters", aaptOptionsArgs);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
        // Orders resource processing, then R generation, then javac, so javac compiles whatever
        // the new task produces.
        generatePluginNewRTask.dependsOn(processResourcesTask);
        Task compileJavaTask = project.getTasks().findByName("compile" + TextUtils.capitalize(variant.getName()) + "JavaWithJavac");
        compileJavaTask.dependsOn(generatePluginNewRTask);
    }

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
        // mustRunAfter only orders the two tasks and does not schedule resource processing. The
        // dependsOn below is what makes packaging pull the id-modification task in and run it
        // first.
        modifyZeusPluginResIdTask.mustRunAfter(processResourcesTask);
        packageTask.dependsOn(modifyZeusPluginResIdTask);
    }


}
