package com.bytedance.zeus.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.build.gradle.internal.res.LinkApplicationAndroidResourcesTask;
import com.android.build.gradle.tasks.ProcessApplicationManifest;
import com.android.build.gradle.tasks.ProcessManifestForMetadataFeatureTask;
import com.bytedance.zeus.example.ZeusExample;
import com.mira.android.tools.r8.DexSplitterHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs of the 003 ZeusPlugin (Android Gradle plugin 4.1 shape), on the example's modules. */
public class ZeusPluginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void everyJobRunsInBuildOrder() throws Exception {
        Project plugin = ZeusExample.setUp(tmp.getRoot());
        assertEquals("zeus", ((ZeusPluginExtension) plugin.getExtensions().getByName("zeusOptions")).baseLibName);
        assertTrue(DexSplitterHelper.includeToAllModules.contains("com.bytedance.zeus.transform.ZeusTransformUtils"));

        List<String> order = plugin.execute("assembleDebug").stream().map(Task::getName).collect(Collectors.toList());
        assertFalse(plugin.getTasks().findByName("preDebugBuild").getEnabled());
        assertTrue(order.indexOf("zeusGenerateFeatureNewRDebug") < order.indexOf("compileDebugJavaWithJavac"));
        assertTrue(order.indexOf("ZeusModifyPluginResIdDebug") < order.indexOf("packageDebug"));

        ProcessApplicationManifest manifestTask = (ProcessApplicationManifest) plugin.getTasks().findByName("processDebugMainManifest");
        assertTrue(manifestTask.getOptionalFeatures().get().isEmpty());
        String merged = read(manifestTask.getMergedManifest().get().getAsFile());
        assertTrue(merged.contains("android:versionCode=\"7\"") && merged.contains("android:versionName=\"1.7\""));
        assertFalse(merged.contains("featureSplit"));
        ProcessManifestForMetadataFeatureTask featureTask = (ProcessManifestForMetadataFeatureTask) plugin.getTasks().findByName("processManifestDebugForFeature");
        assertTrue(read(featureTask.getMetadataFeatureManifest().get().getAsFile()).contains("com.bytedance.zeus.metadata"));

        LinkApplicationAndroidResourcesTask resTask = (LinkApplicationAndroidResourcesTask) plugin.getTasks().findByName("processDebugResources");
        assertEquals(List.of("--rename-manifest-package", "com.example.plugin"), resTask.getAaptAdditionalParameters().get());
        // The shared id/title takes the host's value; the plugin's own id/button, linked at the feature's package id, differs from it.
        String rJava = read(new File(resTask.getSourceOutputDir(), "com/example/plugin/R.java"));
        assertTrue(rJava.contains("int title = 0x7f010000;"));
        String ids = rJava.substring(rJava.indexOf("class id {"), rJava.indexOf("}", rJava.indexOf("class id {")));
        assertEquals(2, Pattern.compile("0x[0-9a-f]+").matcher(ids).results().map(MatchResult::group).distinct().count());
        try (ZipFile jar = new ZipFile(new File(plugin.getBuildDir(), "intermediates/transforms/debug/pluginByteCodeProcess/main.jar"))) {
            assertTrue(jar.getEntry("com/example/lib/R.class") == null);
        }
        assertTrue(read(new File(tmp.getRoot(), "outPublicDebug.txt")).contains("com.example.fake_host:style/Theme.Host=0x7f030000\n"));
    }

    private static String read(File file) throws Exception {
        return Files.readString(file.toPath());
    }
}
