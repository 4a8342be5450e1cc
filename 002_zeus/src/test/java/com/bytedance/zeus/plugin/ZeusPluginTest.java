package com.bytedance.zeus.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.tasks.ProcessApplicationManifest;
import com.android.manifmerger.ManifestMerger2;
import com.bytedance.zeus.example.ZeusExample;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs of the 002 ZeusPlugin, on the example's host and plugin modules. */
public class ZeusPluginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void everyJobRunsWithTheZeusOptionsSet() throws Exception {
        Project plugin = ZeusExample.setUp(tmp.getRoot());
        assertEquals(ZeusExample.HOST, ((ZeusPluginExtension) plugin.getExtensions().getByName("zeusOptions")).baseModule);
        assertEquals(2, ((AppExtension) plugin.getExtensions().getByName("android")).getTransforms().size());

        List<String> order = plugin.execute("assembleDebug").stream().map(Task::getName).collect(Collectors.toList());
        assertFalse(plugin.getTasks().findByName("preDebugBuild").getEnabled());
        assertTrue(order.indexOf("zeusGenerateFeatureNewRDebug") < order.indexOf("compileDebugJavaWithJavac"));
        assertTrue(order.indexOf("ZeusModifyPluginResIdDebug") < order.indexOf("packageDebug"));

        ProcessApplicationManifest manifestTask = (ProcessApplicationManifest) plugin.getTasks().findByName("processDebugManifest");
        assertFalse(manifestTask.getOptionalFeatures().contains(ManifestMerger2.Invoker.Feature.ADD_INSTANT_APP_FEATURE_SPLIT_INFO));
        assertTrue(read(new File(manifestTask.getMetadataFeatureManifestOutputDirectory(), "AndroidManifest.xml")).contains("com.bytedance.zeus.metadata"));
        File build = plugin.getBuildDir();
        assertTrue(read(new File(build, "generated/source/r/debug/com/example/plugin/R.java")).contains("int title = 0x7f010000;"));
        try (ZipFile jar = new ZipFile(new File(build, "intermediates/transforms/debug/pluginByteCodeProcess/main.jar"))) {
            assertTrue(jar.getEntry("com/example/lib/R.class") == null);
            assertTrue(jar.getEntry("com/example/plugin/Main.class") != null);
        }
        // The rewritten library classes pass the JVM's verifier: a cast with its inserted call, and a
        // Fragment moved onto the host's ZeusFragmentV4 together with its constructor call.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{new File(build, "intermediates/transforms/debug/pluginByteCodeProcess/main.jar").toURI().toURL(),
                new File(build, "host-classes/").toURI().toURL()})) {
            Class.forName("com.example.lib.Widget", true, loader);
            assertEquals("com.bytedance.zeus.fragment.ZeusFragmentV4", Class.forName("com.example.lib.Page", true, loader).getSuperclass().getName());
        }
        assertTrue(read(new File(tmp.getRoot(), "outPublicDebug.txt")).contains("com.example.fake_host:style/Theme.Host=0x7f030000\n"));
    }

    private static String read(File file) throws Exception {
        return Files.readString(file.toPath());
    }
}
