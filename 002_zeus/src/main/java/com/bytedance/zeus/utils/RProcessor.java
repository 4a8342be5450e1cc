/*
 * Works on the class files of a plugin build: the R classes of other packages are deleted, and
 * every reference to them is pointed at the plugin's own R, which holds the merged table.
 */
package com.bytedance.zeus.utils;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RProcessor {
    /** An internal name of R or one of its nested classes: group 1 is the package, group 2 the rest. */
    private static final Pattern R_CLASS = Pattern.compile("(.+)/R((\\$\\w+)?)");

    /** Deletes the file when it is R.class or R$<type>.class outside the plugin package path. */
    public void filterOtherR(File classFile, String classDirPath, String pluginPackagePath) {
        String relative = classFile.getAbsolutePath().substring(new File(classDirPath).getAbsolutePath().length() + 1);
        Matcher matcher = R_CLASS.matcher(relative.replace(File.separatorChar, '/').replaceAll("\\.class$", ""));
        if (matcher.matches() && !matcher.group(1).equals(pluginPackagePath.replace(File.separatorChar, '/'))) {
            ZeusLogger.d("delete other R: " + relative);
            classFile.delete();
        }
    }

    /** Rewrites the class so that references to another package's R classes use the plugin's R. */
    public void replaceR(File classFile, String pluginPackagePath) throws IOException {
        String pluginPackage = pluginPackagePath.replace(File.separatorChar, '/');
        ClassReader reader = new ClassReader(Files.readAllBytes(classFile.toPath()));
        ClassWriter writer = new ClassWriter(0);
        reader.accept(new ClassRemapper(writer, new Remapper() {
            @Override
            public String map(String internalName) {
                Matcher matcher = R_CLASS.matcher(internalName);
                return matcher.matches() ? pluginPackage + "/R" + matcher.group(2) : internalName;
            }
        }), 0);
        Files.write(classFile.toPath(), writer.toByteArray());
    }
}
