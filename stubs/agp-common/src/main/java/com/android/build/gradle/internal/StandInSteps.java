/*
 * Stand-in for the work the Android Gradle plugin's own tasks do (a host program not served here):
 * aapt2 compile and link on the module's src/main/res, javac, and the transform pipeline that hands
 * the compiled classes to each registered Transform through a TransformInvocation.
 */
package com.android.build.gradle.internal;

import com.android.build.api.transform.Context;
import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.AppExtension;
import com.android.build.gradle.internal.scope.VariantScope;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.gradle.api.Project;
import org.gradle.api.Task;

public class StandInSteps {
    /**
     * compile<Variant>JavaWithJavac after resource processing, transformClassesWithZeusFor<Variant>
     * through the registered transforms, package<Variant> into an .apk of the .ap_ and the
     * transformed classes, and assemble<Variant>.
     */
    public static void createJavaAndPackageTasks(Project project, AppExtension android, VariantScope scope, String variant,
                                                 Task processResources, File rJavaDir, File apFile) {
        String name = scope.getVariantConfiguration().getFullName();
        File classesDir = new File(scope.getGlobalScope().getIntermediatesDir(), "javac/" + name + "/classes");
        File transformsDir = new File(scope.getGlobalScope().getIntermediatesDir(), "transforms/" + name);
        File[] libs = new File(project.getProjectDir(), "libs").listFiles();
        List<File> jars = libs == null ? List.of() : List.of(libs);
        processResources.doFirst(task -> scope.getGeneratedResOutputDir().mkdirs());
        Task compileJava = project.getTasks().create("compile" + variant + "JavaWithJavac");
        compileJava.dependsOn(processResources);
        compileJava.doLast(task -> javac(List.of(new File(project.getProjectDir(), "src/main/java"), rJavaDir), jars, classesDir));
        Task transform = project.getTasks().create("transformClassesWithZeusFor" + variant);
        transform.dependsOn(compileJava);
        transform.doLast(task -> {
            List<File> inputs = new ArrayList<>(List.of(classesDir));
            inputs.addAll(jars);
            try {
                transform(android.getTransforms(), name, inputs, transformsDir);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The plugin's package step turns classes into dex files and signs the APK. Here the APK
        // is only a zip of the .ap_ entries, followed by the files in the last transform's folder,
        // and for each entry name the first one seen wins. With no transform registered it holds
        // just the .ap_ contents.
        Task packageTask = project.getTasks().create("package" + variant);
        packageTask.dependsOn(transform);
        packageTask.doLast(task -> {
            List<File> zips = new ArrayList<>(List.of(apFile));
            File[] outputs = android.getTransforms().isEmpty() ? null
                    : new File(transformsDir, android.getTransforms().get(android.getTransforms().size() - 1).getName()).listFiles();
            if (outputs != null) {
                zips.addAll(List.of(outputs));
            }
            File apk = new File(scope.getApkLocation(), project.getName() + "-" + name + ".apk");
            apk.getParentFile().mkdirs();
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
                Set<String> names = new HashSet<>();
                for (File zip : zips) {
                    try (ZipFile in = new ZipFile(zip)) {
                        for (ZipEntry entry : Collections.list(in.entries())) {
                            if (names.add(entry.getName())) {
                                out.putNextEntry(new ZipEntry(entry.getName()));
                                out.write(in.getInputStream(entry).readAllBytes());
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        project.getTasks().create("assemble" + variant).dependsOn(packageTask);
    }

    /** The package attribute of a manifest. */
    public static String manifestPackage(File manifest) {
        try {
            Matcher matcher = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest.toPath()));
            if (!matcher.find()) {
                throw new IllegalStateException("No package in " + manifest);
            }
            return matcher.group(1);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void run(List<String> command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes());
            if (process.waitFor() != 0) {
                throw new IllegalStateException(String.join(" ", command) + " failed:\n" + output);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** aapt2 compile of src/main/res, then aapt2 link at the resource package id into the .ap_, R.txt and R.java. */
    public static void link(File projectDir, File apFile, File rTxt, File javaOut, String packageId, List<String> additionalParameters) {
        apFile.getParentFile().mkdirs();
        rTxt.getParentFile().mkdirs();
        javaOut.mkdirs();
        File compiled = new File(apFile.getParentFile(), "compiled-res.zip");
        run(List.of("aapt2", "compile", "--dir", new File(projectDir, "src/main/res").getPath(), "-o", compiled.getPath()));
        List<String> command = new ArrayList<>(List.of("aapt2", "link", "-o", apFile.getPath(),
                "--manifest", new File(projectDir, "src/main/AndroidManifest.xml").getPath(), compiled.getPath(),
                "--java", javaOut.getPath(), "--output-text-symbols", rTxt.getPath(), "--package-id", packageId));
        command.addAll(additionalParameters);
        run(command);
    }

    /** Compiles every .java file under the source folders into outDir, as Java 8 bytecode like an Android build. */
    public static void javac(List<File> sourceDirs, List<File> classpath, File outDir) {
        List<String> args = new ArrayList<>(List.of("-d", outDir.getPath(), "--release", "8", "-nowarn", "-Xlint:-options", "-classpath",
                classpath.stream().map(File::getPath).collect(Collectors.joining(File.pathSeparator))));
        for (File dir : sourceDirs) {
            if (!dir.exists()) {
                continue;
            }
            try (var files = Files.walk(dir.toPath())) {
                files.filter(f -> f.toString().endsWith(".java")).forEach(f -> args.add(f.toString()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        outDir.mkdirs();
        // javac runs inside the Gradle JVM through the JDK's system compiler and compiles every
        // source each time, with none of the incremental compilation Gradle's Java compile task
        // offers.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IllegalStateException("javac failed");
        }
    }

    /**
     * Runs the transforms one after another: the first gets the class folder and the jars, each
     * next one gets what the one before wrote to <outDir>/<transform name>.
     */
    public static void transform(List<Transform> transforms, String variantName, List<File> inputs, File outDir) throws Exception {
        // Each transform gets every input whatever its getInputTypes and getScopes return, while
        // the plugin filters inputs by those sets. Each transform also runs as a full build even
        // when isIncremental is true.
        for (Transform transform : transforms) {
            File transformDir = new File(outDir, transform.getName());
            List<JarInput> jars = new ArrayList<>();
            List<DirectoryInput> dirs = new ArrayList<>();
            for (File file : inputs) {
                if (file.isDirectory()) {
                    dirs.add(new Content(file));
                } else {
                    jars.add(new Content(file));
                }
            }
            TransformInput input = new TransformInput() {
                public Collection<JarInput> getJarInputs() {
                    return jars;
                }

                public Collection<DirectoryInput> getDirectoryInputs() {
                    return dirs;
                }
            };
            transform.transform(new TransformInvocation() {
                public Context getContext() {
                    return () -> variantName;
                }

                public Collection<TransformInput> getInputs() {
                    return List.of(input);
                }

                public TransformOutputProvider getOutputProvider() {
                    return (name, types, scopes, format) -> {
                        transformDir.mkdirs();
                        return new File(transformDir, name.replaceAll("\\W", "_") + (format == Format.JAR ? ".jar" : ""));
                    };
                }
            });
            File[] outputs = transformDir.listFiles();
            inputs = outputs == null ? List.of() : List.of(outputs);
        }
    }

    private static class Content implements JarInput, DirectoryInput {
        private final File file;

        Content(File file) {
            this.file = file;
        }

        public String getName() {
            return file.getName();
        }

        public File getFile() {
            return file;
        }

        public Set<ContentType> getContentTypes() {
            return Set.of(QualifiedContent.DefaultContentType.CLASSES);
        }

        /**
         * Every input, the jars from libs included, reports CLASSES in PROJECT scope, while the
         * plugin marks library jars as EXTERNAL_LIBRARIES.
         */
        public Set<? super Scope> getScopes() {
            return Set.of(Scope.PROJECT);
        }
    }
}
