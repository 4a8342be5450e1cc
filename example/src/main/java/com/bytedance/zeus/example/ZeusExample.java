/*
 * The start: does the host build's part for one ZeusPlugin version. It writes a host module
 * (zeus-fake-host) and a plugin module to a temporary folder, applies the Android stand-in and the
 * ZeusPlugin on the classpath, sets zeusOptions, evaluates both and runs assembleDebug, then prints
 * what each job produced.
 */
package com.bytedance.zeus.example;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.internal.StandInSteps;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;

import org.gradle.api.Project;
import org.gradle.api.Task;

public class ZeusExample {
    /**
     * Used both as the host module's name and folder and as the value given to
     * zeusOptions.baseModule, so the plugin build is pointed at the host by this one string.
     */
    public static final String HOST = "zeus-fake-host";

    /** Writes both modules under root, applies the plugins and evaluates them; returns the plugin project. */
    public static Project setUp(File root) throws Exception {
        // The root project has no parent; host and plugin are its children, each in a folder under
        // root named after it.
        Project rootProject = new Project("root", root, null);
        Project host = new Project(HOST, new File(root, HOST), rootProject);
        Project plugin = new Project("plugin", new File(root, "plugin"), rootProject);
        write(host, "src/main/AndroidManifest.xml", "<manifest package=\"com.example.fake_host\"/>\n");
        write(host, "src/main/res/values/values.xml", "<resources>\n  <string name=\"app_name\">Host</string>\n"
                + "  <item type=\"id\" name=\"title\"/>\n  <style name=\"Theme.Host\" parent=\"\"/>\n</resources>\n");
        write(plugin, "src/main/AndroidManifest.xml", "<manifest package=\"com.example.plugin\"/>\n");
        // The plugin declares an id named title just as the host does, and its style and styleable
        // refer to it, so plugin resources point at a name that both modules define.
        write(plugin, "src/main/res/values/values.xml", "<resources>\n  <attr name=\"target\" format=\"reference\"/>\n"
                + "  <item type=\"id\" name=\"button\"/>\n  <item type=\"id\" name=\"title\"/>\n"
                + "  <style name=\"Plugin.Box\" parent=\"\"><item name=\"target\">@id/title</item></style>\n"
                + "  <declare-styleable name=\"Box\"><attr name=\"target\"/></declare-styleable>\n</resources>\n");
        // Main reads both the library's Widget.id(), which in turn reads the library's R.id.title,
        // and the plugin's own R.id.title, so compiled code refers to both R classes.
        write(plugin, "src/main/java/com/example/plugin/Main.java", "package com.example.plugin;\n\npublic class Main {\n"
                + "    public int title() {\n        return com.example.lib.Widget.id() + R.id.title;\n    }\n}\n");
        // What the host holds for plugin code: the support Fragment and the base lib's replacement for it.
        write(host, "src/main/java/android/support/v4/app/Fragment.java", "package android.support.v4.app;\n\npublic class Fragment {\n}\n");
        write(host, "src/main/java/com/bytedance/zeus/fragment/ZeusFragmentV4.java", "package com.bytedance.zeus.fragment;\n\n"
                + "public class ZeusFragmentV4 extends android.support.v4.app.Fragment {\n}\n");
        // Must run after the host's Java sources are written above, because it compiles them first
        // to put them on the library's classpath.
        writeLibJar(plugin, host);

        // Plugins are applied before evaluate because the application plugin registers an
        // afterEvaluate hook here, and that hook creates the variant and its tasks.
        host.getPlugins().apply("com.android.application");
        plugin.getPlugins().apply("com.android.dynamic-feature");
        plugin.getPlugins().apply("com.bytedance.zeus");
        ((AppExtension) plugin.getExtensions().getByName("android")).versionCode = 7;
        ((AppExtension) plugin.getExtensions().getByName("android")).versionName = "1.7";
        // zeusOptions is reached by reflection, so its baseModule field must be public; otherwise
        // getField throws NoSuchFieldException and setUp fails.
        Object zeusOptions = plugin.getExtensions().getByName("zeusOptions");
        zeusOptions.getClass().getField("baseModule").set(zeusOptions, HOST);
        // Only the host's assembleDebug runs here; the plugin project is just evaluated, and main
        // runs its build.
        host.evaluate();
        plugin.evaluate();
        host.execute("assembleDebug");
        return plugin;
    }

    /**
     * libs/lib.jar: a library with its own R class, which the plugin build replaces by its own, a cast
     * and a Fragment, compiled against the host's classes (in build/host-classes).
     */
    private static void writeLibJar(Project plugin, Project host) throws IOException {
        File src = new File(plugin.getBuildDir(), "lib-src");
        // title is not final, so javac keeps a field read of com/example/lib/R$id in Widget
        // instead of inlining 0x7f010001, leaving an R reference in the bytecode.
        write(plugin, "build/lib-src/com/example/lib/R.java", "package com.example.lib;\n\npublic final class R {\n"
                + "    public static final class id {\n        public static int title = 0x7f010001;\n    }\n}\n");
        write(plugin, "build/lib-src/com/example/lib/Widget.java", "package com.example.lib;\n\npublic class Widget {\n"
                + "    public static int id() {\n        return R.id.title;\n    }\n\n"
                + "    public static String name(Object o) {\n        return (String) o;\n    }\n}\n");
        write(plugin, "build/lib-src/com/example/lib/Page.java", "package com.example.lib;\n\n"
                + "public class Page extends android.support.v4.app.Fragment {\n}\n");
        File hostClasses = new File(plugin.getBuildDir(), "host-classes");
        // The host sources are compiled alone first, so that Page can extend
        // android.support.v4.app.Fragment when the library is compiled next.
        StandInSteps.javac(List.of(new File(host.getProjectDir(), "src/main/java")), List.of(), hostClasses);
        File classes = new File(plugin.getBuildDir(), "lib-classes");
        // host-classes is passed only as a classpath, and the output folder is separate, so the
        // jar gets only the library's classes.
        StandInSteps.javac(List.of(src), List.of(hostClasses), classes);
        File jar = new File(plugin.getProjectDir(), "libs/lib.jar");
        jar.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath())); var files = Files.walk(classes.toPath())) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Entry names are made relative to the classes folder, with separators turned into
                // '/', as zip names need; for example com/example/lib/R$id.class. Only regular
                // files are added, so folders get no entries of their own.
                out.putNextEntry(new ZipEntry(classes.toPath().relativize(file).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(file));
            }
        }
    }

    private static void write(Project project, String path, String text) throws IOException {
        File file = new File(project.getProjectDir(), path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    public static void main(String[] args) throws Exception {
        // A new temporary folder for each run, so outputs from an earlier run can't be picked up.
        File root = Files.createTempDirectory("zeus-example").toFile();
        Project plugin = setUp(root);
        List<Task> tasks = plugin.execute("assembleDebug");
        // Tasks are listed in the order execute returned them, and a disabled task is marked after
        // its name.
        System.out.println("Tasks run, in order: " + tasks.stream().map(t -> t.getName() + (t.getEnabled() ? "" : " (disabled)")).collect(Collectors.joining(", ")));
        File build = plugin.getBuildDir();
        print(new File(build, "intermediates/metadata_feature_manifest/debug/AndroidManifest.xml"));
        print(new File(build, "intermediates/merged_manifest/debug/AndroidManifest.xml"));
        try (var files = Files.walk(build.toPath().resolve("generated"))) {
            // Path.endsWith compares whole name elements, so the first test matches only files
            // named exactly R.java, while the second matches any name ending in .txt.
            for (Path file : files.filter(f -> f.endsWith("R.java") || f.toString().endsWith(".txt")).collect(Collectors.toList())) {
                print(file.toFile());
            }
        }
        try (var files = Files.walk(build.toPath().resolve("intermediates/transforms"))) {
            System.out.println("Transform outputs: " + files.filter(Files::isRegularFile).map(f -> build.toPath().relativize(f).toString()).collect(Collectors.joining(", ")));
        }
        try (var files = Files.walk(build.toPath().resolve("intermediates/zeus"))) {
            System.out.println("Plugin classes after the R replacement: " + files.filter(Files::isRegularFile).map(f -> f.getFileName().toString()).collect(Collectors.joining(", ")));
        }
        // print reports the file as missing instead of failing when this file was not produced.
        print(new File(root, "outPublicDebug.txt"));

        // A bad input the code checks for: the plugin's R.txt is missing.
        Files.walk(build.toPath().resolve("intermediates/symbols")).filter(f -> f.endsWith("R.txt")).forEach(f -> f.toFile().delete());
        // The task's own action is run directly, without the project's execute; the
        // RuntimeException it throws when R.txt is gone is caught and its message printed.
        try {
            ((org.gradle.api.DefaultTask) plugin.getTasks().findByName("zeusGenerateFeatureNewRDebug")).execute();
        } catch (RuntimeException e) {
            System.out.println("Missing R.txt: " + e.getMessage());
        }
    }

    private static void print(File file) throws IOException {
        // Each file gets a header line with its path, followed by its content, or by " (missing)"
        // on the same line.
        System.out.println("== " + file + (file.exists() ? "\n" + Files.readString(file.toPath()) : " (missing)"));
    }
}
