/*
 * Reads an aapt R.txt ('int <type> <name> <value>' and 'int[] styleable <name> { ... }' lines),
 * keys each line by the text before its value, and writes the R.java that the table describes.
 */
package com.bytedance.zeus.plugin;

import org.codehaus.groovy.runtime.ResourceGroovyMethods;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RJavaGenerator {
    private final File rTxtFile;

    public RJavaGenerator(File rTxtFile) {
        this.rTxtFile = rTxtFile;
    }

    /**
     * Every entry whose type is not id, keyed by '<int|int[]> <type> <name>', e.g.
     * 'int string app_name' -> 'int string app_name 0x7f030000'.
     */
    public Map<String, String> genRIdMapNoIdType() {
        return genRIdMap(false);
    }

    /** The id entries only, keyed the same way, e.g. 'int id title'. */
    public Map<String, String> genRIdMapOnlyIdType() {
        return genRIdMap(true);
    }

    private Map<String, String> genRIdMap(boolean idType) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String line : readLines()) {
            String[] parts = line.split(" ", 4);
            if (parts.length == 4 && "id".equals(parts[1]) == idType) {
                map.put(parts[0] + " " + parts[1] + " " + parts[2], line);
            }
        }
        return map;
    }

    /** Writes <outDir>/<package path>/R.java with one nested class per resource type. */
    public void genRJava(String applicationId, String outDir) {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : readLines()) {
            String[] parts = line.split(" ", 4);
            if (parts.length < 4) {
                continue;
            }
            // An int[] value is already written as a Java array initializer, '{ 0x7f010000, ... }'.
            types.computeIfAbsent(parts[1], type -> new StringBuilder())
                    .append("        public static final ").append(parts[0]).append(' ').append(parts[2])
                    .append(" = ").append(parts[3]).append(";\n");
        }
        StringBuilder java = new StringBuilder("package " + applicationId + ";\n\npublic final class R {\n");
        types.forEach((type, fields) -> java.append("    public static final class ").append(type).append(" {\n")
                .append(fields).append("    }\n"));
        java.append("}\n");
        File rJava = new File(outDir, applicationId.replace('.', File.separatorChar) + File.separator + "R.java");
        try {
            rJava.getParentFile().mkdirs();
            ResourceGroovyMethods.write(rJava, java.toString());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private List<String> readLines() {
        try {
            return ResourceGroovyMethods.readLines(rTxtFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
