/*
 * Gradle task that rebuilds a variant's R table and R.java against the resource table of a host
 * module. Its single action first calls configPlugin, which finds the host's R.txt, this module's
 * R.txt and the source output dir of the resource-processing task. It then calls
 * mergeBaseRTxtAapt2, which writes a sorted merge of both tables and a conflict map beside each
 * other, leaving this module's R.txt as aapt wrote it. Last, genRJava reads the merged file.
 * setVariantName and setVariant must be called before the action runs, since every step reads the
 * fields they set.
 */
package com.bytedance.zeus.plugin;

import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.internal.api.ApplicationVariantImpl;
import com.android.build.gradle.internal.res.LinkApplicationAndroidResourcesTask;
import com.android.build.gradle.internal.scope.VariantScope;
import com.android.build.gradle.internal.tasks.AndroidVariantTask;
import com.bytedance.zeus.Constants;
import com.bytedance.zeus.utils.PluginUtils;
import com.bytedance.zeus.utils.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.codehaus.groovy.runtime.ResourceGroovyMethods;
import org.gradle.api.Project;
import org.gradle.api.tasks.TaskAction;

class GenerateFeatureNewRTask extends AndroidVariantTask {
    ApplicationVariant variant;
    VariantScope variantScope;
    File inputHostRTxtFile;
    File inputPluginRTxtFile;
    File outputNewRJavaDir;
    File outputConflictResFile;

    @Inject
    public GenerateFeatureNewRTask() {
    }

    void setVariant(ApplicationVariant variant) {
        this.variant = variant;
        variantScope = ((ApplicationVariantImpl) variant).getVariantData().getScope();
        // Also fixes the path of the conflict report, placed in the variant's APK location and
        // named after the variant's base name.
        outputConflictResFile = new File(variantScope.getApkLocation(), "conflict-host-ids-feature-" + variantScope.getVariantConfiguration().getBaseName() + ".txt");
    }

    void configPlugin() {
        ZeusPluginExtension zeusPluginExtension = (ZeusPluginExtension) getProject().getExtensions().getByName(Constants.ZEUS_PLUGIN_EXTENSION);
        Project fakeHostProject = getProject().getRootProject().getChildProjects().get(zeusPluginExtension.baseModule);
        // The host table is taken from the base module's scope for this task's variantName.
        inputHostRTxtFile = new File(PluginUtils.getVariantScope(fakeHostProject, variantName).getSymbolTableFile(), "R.txt");
        inputPluginRTxtFile = new File(variantScope.getSymbolTableFile(), "R.txt");

        LinkApplicationAndroidResourcesTask processResTask = (LinkApplicationAndroidResourcesTask) getProject().getTasks().findByName("process" + TextUtils.capitalize(variantName) + "Resources");
        // A null lookup of the resource-processing task fails here with an exception when
        // getSourceOutputDir is called.
        outputNewRJavaDir = processResTask.getSourceOutputDir();
    }

    @TaskAction
    public void generatePluginNewR() {
        // The order matters: configPlugin sets the file fields the other two steps read, and
        // genRJava must follow the merge so that it reads the merged table.
        configPlugin();
        mergeBaseRTxtAapt2();
        genRJava();
    }

    public void genRJava() {
        // By this point the plugin R.txt field points at the merged table written by
        // mergeBaseRTxtAapt2.
        File rTextFile = inputPluginRTxtFile;
        if (!rTextFile.exists()) {
            throw new RuntimeException("There is no R.txt:  " + rTextFile);
        }
        RJavaGenerator rJavaGenerator = new RJavaGenerator(rTextFile);
        rJavaGenerator.genRJava(variantScope.getVariantConfiguration().getApplicationId(), outputNewRJavaDir.getAbsolutePath());

    }

    void mergeBaseRTxtAapt2() {
        File pluginRTxtFile = new File(inputPluginRTxtFile.getAbsolutePath());
        File hostRTxtFile = new File(inputHostRTxtFile.getAbsolutePath());

        // Only the plugin table is checked here; the host file goes to the generator as it is.
        if (!pluginRTxtFile.exists()) {
            throw new RuntimeException("There is no R.txt:" + pluginRTxtFile);
        }
        List<String> newRTextList = new ArrayList<>();
        List<String> conflictResList = new ArrayList<>();
        List<String> conflictResTypeIdList = new ArrayList<>();
        genMergeRTxtAapt2(hostRTxtFile, pluginRTxtFile, newRTextList, conflictResList, conflictResTypeIdList);

        // Each conflict becomes one 'pluginValue-hostValue' line in the generated-res output dir.
        String outputConflictResIdMapFilePath = variantScope.getGeneratedResOutputDir().getAbsolutePath() + File.separator + "conflict-res-ids-map-" + variantScope.getVariantConfiguration().getBaseName() + ".txt";
        writeList2File(new File(outputConflictResIdMapFilePath), conflictResTypeIdList);

        // Sorting makes the merged table independent of map iteration order.
        Collections.sort(newRTextList);
        // The merged table goes beside the conflict map, not over the input R.txt, so a second run
        // of the merge still reads the plugin's own ids.
        inputPluginRTxtFile = new File(variantScope.getGeneratedResOutputDir(), "R-" + variantScope.getVariantConfiguration().getBaseName() + ".txt");
        writeList2File(inputPluginRTxtFile, newRTextList);
    }

    /**
     * Joins the entries with a newline after each one; an IOException is only printed, so a failed
     * write does not stop the build.
     */
    private void writeList2File(File file, List<String> list) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String s : list) {
            stringBuilder.append(s).append("\n");
        }
        try {
            ResourceGroovyMethods.write(file, stringBuilder.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the merged table in four parts: host non-id entries whose key the plugin lacks, then
     * all plugin non-id entries, then plugin id entries whose key the host lacks, then every host
     * id entry. For a shared id key only the host line survives, and the pair of values is
     * recorded.
     */
    private static void genMergeRTxtAapt2(File hostRTxtFile, File pluginRTxtFile, List<String> newRTextList, List<String> conflictResList, List<String> conflictResTypeIdList) {
        Map<String, String> pluginNoIdTypeRTextMap = new RJavaGenerator(pluginRTxtFile).genRIdMapNoIdType();
        Map<String, String> pluginOnlyIdTypeRTextMap = new RJavaGenerator(pluginRTxtFile).genRIdMapOnlyIdType();
        Map<String, String> hostNoIdTypeRTextMap = new RJavaGenerator(hostRTxtFile).genRIdMapNoIdType();
        Map<String, String> hostOnlyIdTypeRTextMap = new RJavaGenerator(hostRTxtFile).genRIdMapOnlyIdType();

        for (String type : hostNoIdTypeRTextMap.keySet()) {
            if (!pluginNoIdTypeRTextMap.containsKey(type)) {
                newRTextList.add(hostNoIdTypeRTextMap.get(type));
            }
        }

        newRTextList.addAll(pluginNoIdTypeRTextMap.values());
        for (String pluginId : pluginOnlyIdTypeRTextMap.keySet()) {
            if (!hostOnlyIdTypeRTextMap.containsKey(pluginId)) {
                newRTextList.add(pluginOnlyIdTypeRTextMap.get(pluginId));
            } else {
                System.out.println("---------- conflicted resources name with host apk use host: " + pluginOnlyIdTypeRTextMap.get(pluginId));
                conflictResList.add("conflicted res name with host apk: " + hostOnlyIdTypeRTextMap.get(pluginId));

                String[] pluginIdValues = pluginOnlyIdTypeRTextMap.get(pluginId).split(" ");
                String[] hostIdValues = hostOnlyIdTypeRTextMap.get(pluginId).split(" ");

                // Field 3 of a space-split line is its value. For example, plugin 'int id title
                // 0x7f0a0001' and host 'int id title 0x7f0b0002' give '0x7f0a0001-0x7f0b0002'.
                conflictResTypeIdList.add(pluginIdValues[3] + "-" + hostIdValues[3]);
            }
        }
        // Added after the loop, this covers both the conflicting keys and the host-only keys.
        newRTextList.addAll(hostOnlyIdTypeRTextMap.values());
    }


}
