package com.bytedance.zeus.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.internal.res.LinkApplicationAndroidResourcesTask;
import com.android.build.gradle.tasks.ProcessApplicationManifest;
import com.android.manifmerger.ManifestMerger2;
import com.bytedance.zeus.example.ZeusExample;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.gradle.api.DefaultTask;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs of the 001 ZeusPlugin, on the example's host and plugin modules. */
public class ZeusPluginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void everyJobRunsInBuildOrder() throws Exception {
        Project plugin = ZeusExample.setUp(tmp.getRoot());
        assertTrue(plugin.getExtensions().getByName("zeusOptions") instanceof ZeusPluginExtension);
        assertEquals(List.of("modifyCode", "pluginByteCodeProcess"), ((AppExtension) plugin.getExtensions().getByName("android"))
                .getTransforms().stream().map(t -> t.getName()).collect(Collectors.toList()));

        List<String> order = plugin.execute("assembleDebug").stream().map(Task::getName).collect(Collectors.toList());
        assertFalse(plugin.getTasks().findByName("preDebugBuild").getEnabled());
        assertTrue(order.indexOf("processDebugResources") < order.indexOf("zeusGenerateFeatureNewRDebug"));
        assertTrue(order.indexOf("zeusGenerateFeatureNewRDebug") < order.indexOf("compileDebugJavaWithJavac"));
        assertTrue(order.indexOf("ZeusModifyPluginResIdDebug") < order.indexOf("packageDebug"));

        ProcessApplicationManifest manifestTask = (ProcessApplicationManifest) plugin.getTasks().findByName("processDebugManifest");
        assertFalse(manifestTask.getOptionalFeatures().contains(ManifestMerger2.Invoker.Feature.ADD_FEATURE_SPLIT_ATTRIBUTE));
        assertTrue(read(new File(manifestTask.getMetadataFeatureManifestOutputDirectory(), "AndroidManifest.xml")).contains("com.bytedance.zeus.metadata"));
        String merged = "intermediates/merged_manifest/debug/AndroidManifest.xml";
        assertFalse(read(new File(plugin.getBuildDir(), merged)).contains("featureSplit"));
        assertTrue(read(new File(tmp.getRoot(), ZeusExample.HOST + "/build/" + merged)).contains("featureSplit"));

        LinkApplicationAndroidResourcesTask resTask = (LinkApplicationAndroidResourcesTask) plugin.getTasks().findByName("processDebugResources");
        assertEquals(List.of("--rename-manifest-package", "com.example.plugin"), resTask.getAaptOptions().getAdditionalParameters());
        // The plugin's id/title, linked at the feature's package id, takes the host's value in R.java
        // and in the .ap_; its own id/button keeps a different plugin value.
        File build = plugin.getBuildDir();
        // A second run, with resource processing up to date, still maps the plugin's own value.
        ((DefaultTask) plugin.getTasks().findByName("zeusGenerateFeatureNewRDebug")).execute();
        String[] map = read(new File(build, "generated/res/debug/conflict-res-ids-map-debug.txt")).trim().split("-");
        String hostRTxt = read(new File(tmp.getRoot(), ZeusExample.HOST + "/build/intermediates/symbols/debug/R.txt"));
        assertTrue(hostRTxt.contains("int id title " + map[1] + "\n"));
        String rJava = read(new File(resTask.getSourceOutputDir(), "com/example/plugin/R.java"));
        assertTrue(rJava.contains("int title = " + map[1] + ";"));
        String ids = rJava.substring(rJava.indexOf("class id {"), rJava.indexOf("}", rJava.indexOf("class id {")));
        assertEquals(2, Pattern.compile("0x[0-9a-f]+").matcher(ids).results().map(MatchResult::group).distinct().count());
        byte[] arsc;
        try (ZipFile ap = new ZipFile(new File(resTask.getResPackageOutputFolder(), "resources-debug.ap_"))) {
            arsc = ap.getInputStream(ap.getEntry("resources.arsc")).readAllBytes();
        }
        String hex = new java.math.BigInteger(1, arsc).toString(16);
        assertTrue(hex.contains("8000001" + littleEndian(map[1])));
        assertFalse(hex.contains("8000001" + littleEndian(map[0])));

        try (ZipFile jar = new ZipFile(new File(build, "intermediates/transforms/debug/pluginByteCodeProcess/main.jar"))) {
            assertTrue(jar.getEntry("com/example/lib/R$id.class") == null);
            assertTrue(new String(jar.getInputStream(jar.getEntry("com/example/lib/Widget.class")).readAllBytes(), "ISO-8859-1").contains("com/example/plugin/R$id"));
        }
        assertTrue(read(new File(tmp.getRoot(), "outPublicDebug.txt")).contains("com.example.fake_host:style/Theme.Host=0x7f030000\n"));
    }

    @Test
    public void newRTaskFailsWithoutPluginRTxt() throws Exception {
        Project plugin = ZeusExample.setUp(tmp.getRoot());
        plugin.execute("processDebugResources");
        new File(plugin.getBuildDir(), "intermediates/symbols/debug/R.txt").delete();
        try {
            ((DefaultTask) plugin.getTasks().findByName("zeusGenerateFeatureNewRDebug")).execute();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("There is no R.txt:"));
        }
    }

    /** A reference value as the resource table stores it, e.g. 0x7f010000 as 0000017f. */
    private static String littleEndian(String value) {
        return String.format("%08x", Integer.reverseBytes(Long.decode(value).intValue()));
    }

    private static String read(File file) throws Exception {
        return Files.readString(file.toPath());
    }
}
