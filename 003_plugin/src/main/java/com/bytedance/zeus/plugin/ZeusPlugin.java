/*
 * Gradle plugin for an Android project that builds a plugin module against a host module whose
 * name comes from the zeusOptions block. On apply it creates that options extension and registers
 * two bytecode transforms. It then defers everything else to afterEvaluate, where it attaches
 * actions and task dependencies to each application variant. Those hooks disable the pre-build
 * task, swap the metadata feature manifest for a bundled copy, force a manifest package rename for
 * aapt, add R-generation and resource-id tasks around resource processing, and stamp version data
 * into the merged manifest. After assemble, a public resource list is written from the host
 * module's symbol file. The zeusExtension field is only read inside these deferred actions, after
 * the build script has filled it in.
 */
package com.bytedance.zeus.plugin;

import com.android.build.api.variant.impl.ApplicationVariantPropertiesImpl;
import com.android.build.api.variant.impl.DynamicFeatureVariantPropertiesImpl;
import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.internal.api.ApplicationVariantImpl;
import com.android.build.gradle.internal.res.LinkApplicationAndroidResourcesTask;
import com.android.build.gradle.tasks.ProcessApplicationManifest;
import com.android.build.gradle.tasks.ProcessManifestForMetadataFeatureTask;
import com.android.manifmerger.ManifestMerger2;
import com.bytedance.zeus.transform.CodeModifyTransform;
import com.bytedance.zeus.transform.PluginByteCodeProcessTransform;
import com.bytedance.zeus.utils.FieldUtils;
import com.bytedance.zeus.utils.PluginUtils;
import com.bytedance.zeus.utils.TextUtils;
import com.bytedance.zeus.utils.ZeusLogger;
import com.mira.android.tools.r8.DexSplitterHelper;

import groovy.util.Node;
import groovy.util.XmlNodePrinter;
import groovy.util.XmlParser;
import groovy.xml.QName;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.codehaus.groovy.runtime.IOGroovyMethods;
import org.codehaus.groovy.runtime.ProcessGroovyMethods;
import org.codehaus.groovy.runtime.ResourceGroovyMethods;
import org.gradle.api.Action;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.jetbrains.annotations.NotNull;
import org.xml.sax.SAXException;

public class ZeusPlugin implements Plugin<Project> {

    /**
     * Assigned in apply and read only inside the afterEvaluate callback and task actions, so it
     * reflects whatever the build script set in zeusOptions.
     */
    private ZeusPluginExtension zeusExtension;
    public static List<String> packageInHost = new ArrayList<>();

    static {
        packageInHost.add("com.android.support:");
        packageInHost.add("android.arch.paging:");
        packageInHost.add("android.arch.lifecycle:");
        packageInHost.add("org.jetbrains.kotlin:");
    }

    @Override
    public void apply(Project project) {
        // Registered as "zeusOptions", so a build script sets baseModule and baseLibName inside a
        // zeusOptions block.
        zeusExtension = project.getExtensions().create("zeusOptions", ZeusPluginExtension.class);
        AppExtension appExtension = (AppExtension) project.getExtensions().getByName("android");
        // Kept in a local because its base lib name is only known once the project has been
        // evaluated.
        CodeModifyTransform modifyTransform = new CodeModifyTransform(project);
        appExtension.registerTransform(modifyTransform);
        appExtension.registerTransform(new PluginByteCodeProcessTransform(project));


        // Deferred because the extension values and the per-variant tasks looked up by name are
        // only available after evaluation.
        project.afterEvaluate(p -> {
            // baseLibName becomes a package segment of both class names, so the default value
            // gives classes under a package ending in .zeus.transform; any failure here is only
            // logged, so the variant wiring below still runs.
            try {
                DexSplitterHelper.includeToAllModules.add("com.bytedance." + zeusExtension.baseLibName + ".transform.ZeusTransformUtils");
                ZeusLogger.d("includeToAllModules[com.bytedance." + zeusExtension.baseLibName + ".transform.ZeusTransformUtils]");
                DexSplitterHelper.includeToAllModules.add("com.bytedance." + zeusExtension.baseLibName + ".transform.ZeusProviderTransform");
                ZeusLogger.d("includeToAllModules[com.bytedance." + zeusExtension.baseLibName + ".transform.ZeusProviderTransform]");
            } catch (Throwable t) {
                ZeusLogger.d("includeToAllModules failed." + t.getMessage());
            }
            modifyTransform.setBaseLibName(zeusExtension.baseLibName);
            // Each call below only registers task actions, tasks or dependencies; nothing runs
            // until Gradle executes the task graph.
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


    /**
     * Appends a last action to assemble<Variant> that reads the base module's
     * process<Variant>Resources outputs and writes outPublic<Variant>.txt in the root directory.
     */
    private void generatePublicTxt(Project project, ApplicationVariantImpl variant) {
        Task assembleTask = project.getTasks().findByName("assemble" + TextUtils.capitalize(variant.getName()));

        assembleTask.doLast(task -> {

            // The base module is looked up by name among the root project's direct child projects.
            String baseModuleName = zeusExtension.baseModule;

            File apFile = null;
            File resPackageOutputFolder = ((LinkApplicationAndroidResourcesTask) project.getRootProject().getChildProjects().get(baseModuleName).getTasks().findByName("process" + TextUtils.capitalize(variant.getName()) + "Resources")).getResPackageOutputFolder().get().getAsFile();
            // If several .ap_ files are present, the last one listed is used.
            for (File file : resPackageOutputFolder.listFiles()) {
                if (file.getName().endsWith(".ap_")) {
                    apFile = file;
                }
            }
            if (apFile == null) {
                throw new RuntimeException("Cant find apfile");
            }

            // Symbol file with lines such as "int drawable ic_a 0x7f080001"; its name is read from
            // the same resources task as the .ap_ file.
            File textSymbolFile = ((LinkApplicationAndroidResourcesTask) project.getRootProject().getChildProjects().get(baseModuleName).getTasks().findByName("process" + TextUtils.capitalize(variant.getName()) + "Resources")).getTextSymbolOutputFile();
            StringBuilder content = new StringBuilder();

            Set<String> resourceNameWithPoint = getResourceNameWithPoint(apFile);


            // The host module's application id for the variant with the same name becomes the
            // package prefix of every output line.
            String hostApplicationId = ((ApplicationVariantPropertiesImpl)PluginUtils.getAppComponentInfo(project.getRootProject().getChildProjects().get(baseModuleName), variant.getName()).getProperties())
                    .getVariantDslInfo().getApplicationId().get();


            try {
                ResourceGroovyMethods.readLines(textSymbolFile).forEach(s -> {
                    // Only plain "int" entries are kept; styleable entries and "int[]" lines are
                    // skipped.
                    if (!s.startsWith("int ") || s.startsWith("int styleable")) {
                        return;
                    }
                    // With id com.x, "int drawable ic_a 0x7f080001" turns into
                    // "com.x:drawable/ic_a=0x7f080001" after the three replacements.
                    String line = s.replaceFirst("int ", hostApplicationId + ":");
                    line = line.replaceFirst(" ", "/");
                    line = line.replaceFirst(" ", "=");

                    // The key drops a leading "int style " and takes the first token with
                    // underscores made dots, e.g. "int style Theme_App 0x7f..." gives "Theme.App";
                    // for other types the first token is just "int", so in practice style entries
                    // are the ones that match. On a match, every underscore after the package
                    // prefix becomes a dot.
                    if (resourceNameWithPoint.contains(s.replace("int style ", "").split(" ")[0].replace("_", "."))) {
                        line = line.substring(0, line.indexOf(':')) + line.substring(line.indexOf(':')).replace("_", ".");
                    }
                    content.append(line).append("\n");
                });

                // An existing file is deleted and recreated, then filled with the complete
                // content.
                File publicFile = new File(project.getRootDir(), "outPublic" + TextUtils.capitalize(variant.getName()) + ".txt");
                if (publicFile.exists()) {
                    publicFile.delete();
                }
                publicFile.createNewFile();

                ResourceGroovyMethods.write(publicFile, content.toString());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

        });
    }

    /**
     * Reads the process's entire standard output, which blocks until that stream ends, then closes
     * all of the process streams.
     */
    public static String getText(Process process) throws IOException {
        String text = IOGroovyMethods.getText(new BufferedReader(new InputStreamReader(process.getInputStream())));
        ProcessGroovyMethods.closeStreams(process);
        return text;
    }

    /**
     * Same as getText but for standard error; because both close every stream, only one of them
     * can read from a given process.
     */
    public static String getError(Process process) throws IOException {
        String text = IOGroovyMethods.getText(new BufferedReader(new InputStreamReader(process.getErrorStream())));
        ProcessGroovyMethods.closeStreams(process);
        return text;
    }

    /**
     * Runs the bundled aapt2 "dump resources" on the .ap_ and collects the names of app resources
     * whose name contains a dot.
     */
    private Set<String> getResourceNameWithPoint(File apFile) {

        Set<String> namesSet = new HashSet<>();


        // The extracted binary is marked executable before it is launched.
        File macAapt2 = PluginUtils.getFileResources("mac_aapt2");
        macAapt2.setExecutable(true);

        try {
            String dumpOutput = getText(ProcessGroovyMethods.execute(new String[]{macAapt2.getAbsolutePath(), "dump", "resources", apFile.getAbsolutePath()}));

            // Matches lines such as "resource 0x7f0f0001 style/Theme.App": only ids in the 0x7f
            // package, with a dot after the slash; splitting that match on the first "/" yields
            // "Theme.App".
            String resourceRegex = "\\b(resource 0x7f[0-9a-f]{6} .*/.*\\..*)\\b";

            Pattern pattern = Pattern.compile(resourceRegex);
            Matcher matcher = pattern.matcher(dumpOutput);

            while (matcher.find()) {
                String matchedResource = matcher.group(1);
                String[] split = matchedResource.split("/", 2);
                namesSet.add(split[1]); // 输出匹配的资源名
            }

            return namesSet;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }


    /**
     * Adds a first action that drops one optional merger feature and a last action that rewrites
     * version attributes in the merged manifest.
     */
    private void processManifest(Project project, ApplicationVariant variant) {
        ProcessApplicationManifest mergeManifestsTask = (ProcessApplicationManifest) project.getTasks().findByName("process" + TextUtils.capitalize(variant.getName()) + "MainManifest");

        mergeManifestsTask.doFirst(task -> {
            try {
                // Reflection reaches the property's internal state and clears disallowChanges,
                // because the set call below would be rejected on a property that is already
                // locked.
                Object state = FieldUtils.readField(mergeManifestsTask.getOptionalFeatures(), "state");
                FieldUtils.writeField(state, "disallowChanges", false);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            // Every feature except ADD_DYNAMIC_FEATURE_ATTRIBUTES is copied, then the filtered set
            // replaces the property value and the property is locked again.
            Set<ManifestMerger2.Invoker.Feature> features = new HashSet<>();
            for (ManifestMerger2.Invoker.Feature feature : mergeManifestsTask.getOptionalFeatures().get()) {
                if (feature.name().equals("ADD_DYNAMIC_FEATURE_ATTRIBUTES")) {
                    continue;
                }
                features.add(feature);
            }
            mergeManifestsTask.getOptionalFeatures().set(project.provider(() -> features));
            mergeManifestsTask.getOptionalFeatures().disallowChanges();
        });
        mergeManifestsTask.doLast(task -> {
            File manifestFile = mergeManifestsTask.getMergedManifest().get().getAsFile();
            try {
                Node rootNode = new XmlParser().parse(manifestFile);

                // Version code and name come from the dynamic feature variant info of this project
                // for the same variant name.
                int pluginVersionCode = ((DynamicFeatureVariantPropertiesImpl)PluginUtils.getDynamicComponentInfo(project, variant.getName()).getProperties())
                        .getVariantDslInfo().getVersionCode().get();
                String pluginVersionName = ((DynamicFeatureVariantPropertiesImpl)PluginUtils.getDynamicComponentInfo(project, variant.getName()).getProperties())
                        .getVariantDslInfo().getVersionName().get();

                QName versionCodeQ = new QName("http://schemas.android.com/apk/res/android", "versionCode", "android");
                QName versionNameQ = new QName("http://schemas.android.com/apk/res/android", "versionName", "android");
                // A null or empty version name is written as "-1"; the version code is written
                // unchanged.
                rootNode.attributes().put(versionNameQ, TextUtils.isEmpty(pluginVersionName) ? "-1" : pluginVersionName);
                rootNode.attributes().put(versionCodeQ, pluginVersionCode);

                // The manifest is overwritten in place with the printed, modified node tree, and
                // the writer is closed so that the file is complete.
                try (PrintWriter writer = new PrintWriter(new FileWriter(manifestFile))) {
                    XmlNodePrinter printer = new XmlNodePrinter(writer);
                    printer.print(rootNode);
                }
            } catch (IOException | SAXException | ParserConfigurationException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * A missing pre<Variant>Build task is tolerated; otherwise it is disabled so it does not run.
     */
    private void disablePreBuild(Project project, ApplicationVariantImpl variant) {
        Task preBuildTask = project.getTasks().findByName("pre" + TextUtils.capitalize(variant.getName()) + "Build");
        if (preBuildTask != null) {
            preBuildTask.setEnabled(false);
        }
    }

    /**
     * After processManifest<Variant>ForFeature runs, its output manifest is replaced with the
     * bundled MetaFeatureAndroidManifest.xml; copy errors are only printed.
     */
    private void handleMetadataFeatureManifest(Project project, ApplicationVariantImpl variant) {
        ProcessManifestForMetadataFeatureTask processManifestForMetadataFeatureTask = (ProcessManifestForMetadataFeatureTask) project.getTasks().findByName("processManifest" + TextUtils.capitalize(variant.getName()) + "ForFeature");
        processManifestForMetadataFeatureTask.doLast(task -> {
            File metadataFeatureFile = processManifestForMetadataFeatureTask.getMetadataFeatureManifest().get().getAsFile();

            try {
                File manifestxml = PluginUtils.getFileResources("MetaFeatureAndroidManifest.xml");
                FileUtils.copyFile(manifestxml, metadataFeatureFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Creates zeusGenerateFeatureNewR<Variant>, ordered after resource linking and before Java
     * compilation.
     */
    private void generateR(Project project, ApplicationVariantImpl variant) {
        Task zeusPluginNewRTask = project.getTasks().create("zeusGenerateFeatureNewR" + TextUtils.capitalize(variant.getName()), GenerateFeatureNewRTask.class, new Action<GenerateFeatureNewRTask>() {
            @Override
            public void execute(@NotNull GenerateFeatureNewRTask generatePluginNewRTask) {
                generatePluginNewRTask.setVariantName(variant.getName());
                generatePluginNewRTask.setVariant(variant);
            }
        });

        Task processResourcesTask = project.getTasks().findByName("process" + TextUtils.capitalize(variant.getName()) + "Resources");

        // Runs before aapt linking and uses reflection to replace the inner value of the
        // additional aapt parameters with exactly "--rename-manifest-package <applicationId>", so
        // any other configured extra parameters are no longer passed.
        processResourcesTask.doFirst(task -> {
            String applicationId = ((DynamicFeatureVariantPropertiesImpl)PluginUtils.getDynamicComponentInfo(project, variant.getName()).getProperties())
                    .getVariantDslInfo().getApplicationId().get();


            List<String> optionList = new ArrayList<>();

            optionList.add("--rename-manifest-package");
            optionList.add(applicationId);
            try {
                Object value = FieldUtils.readField(((LinkApplicationAndroidResourcesTask) task).getAaptAdditionalParameters(), "value");
                FieldUtils.writeField(value, "value", optionList);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        });
        // Together with the dependency below, this chains process resources, then new R, then
        // compile<Variant>JavaWithJavac.
        zeusPluginNewRTask.dependsOn(processResourcesTask);

        Task compileJavaTask = project.getTasks().findByName("compile" + TextUtils.capitalize(variant.getName()) + "JavaWithJavac");
        compileJavaTask.dependsOn(zeusPluginNewRTask);
    }

    /**
     * The resource id task is only ordered after resource processing by mustRunAfter; it is pulled
     * into the build because package<Variant> depends on it.
     */
    void modifyZeusPluginResIdTask(Project project, ApplicationVariantImpl variant) {
        Task zeusModifyPluginResIdTask = project.getTasks().create("ZeusModifyPluginResId" + TextUtils.capitalize(variant.getName()), ModifyPluginResIdTask.class, new Action<ModifyPluginResIdTask>() {
            @Override
            public void execute(@NotNull ModifyPluginResIdTask zeusModifyPluginResIdTask) {
                zeusModifyPluginResIdTask.setVariantName(variant.getName());
                zeusModifyPluginResIdTask.setVariant(variant);
            }
        });
        Task processResourcesTask = project.getTasks().findByName("process" + TextUtils.capitalize(variant.getName()) + "Resources");
        Task packageTask = project.getTasks().findByName("package" + TextUtils.capitalize(variant.getName()));
        zeusModifyPluginResIdTask.mustRunAfter(processResourcesTask);
        packageTask.dependsOn(zeusModifyPluginResIdTask);
    }
}
