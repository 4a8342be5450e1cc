/*
 * Checks three build helpers against small inputs made in a JUnit temporary folder: reflective
 * field access through a subclass, a zip and unzip round trip with and without META-INF entries,
 * and R-class handling. In the R-class test, R classes of packages other than the plugin's are
 * deleted and class references to them are rewritten to the plugin's R. The two private helpers
 * build the inputs: one writes text files after creating their parent folders, and the other emits
 * a minimal class file with ASM whose superclass and interface names the caller chooses.
 */
package com.bytedance.zeus.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

public class UtilsTest {
    /**
     * JUnit creates this folder before each test and removes it after, so files from one test
     * never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static class Base {
        /**
         * The field is declared only in Base, so the test passes only if the lookup climbs from
         * Child's class to its superclass.
         */
        private String secret = "a";
    }

    static class Child extends Base {
    }

    @Test
    public void fieldUtilsReachPrivateSuperclassFields() throws Exception {
        Child child = new Child();
        FieldUtils.writeField(child, "secret", "b");
        assertEquals("b", FieldUtils.readField(child, "secret"));
    }

    @Test
    public void zipRoundTripKeepsFilesAndCanDropMetaInf() throws Exception {
        File src = tmp.newFolder("src");
        write(new File(src, "a/B.class"), "class");
        write(new File(src, "META-INF/MANIFEST.MF"), "m");
        File zip = new File(tmp.getRoot(), "out.jar");
        ZipUtil.zip(src.getPath(), zip.getPath());
        File all = tmp.newFolder("all");
        File noMeta = tmp.newFolder("noMeta");
        // The flag decides META-INF: true keeps those entries and false skips them, as the four
        // assertions below check.
        ZipUtil.unZip(zip.getPath(), all.getPath(), true);
        ZipUtil.unZip(zip.getPath(), noMeta.getPath(), false);
        assertEquals("class", Files.readString(new File(all, "a/B.class").toPath()));
        assertTrue(new File(all, "META-INF/MANIFEST.MF").exists());
        assertTrue(new File(noMeta, "a/B.class").exists());
        assertFalse(new File(noMeta, "META-INF/MANIFEST.MF").exists());
    }

    @Test
    public void otherPackagesRClassesAreDeletedAndTheirUsesPointAtThePluginR() throws Exception {
        File dir = tmp.newFolder("classes");
        File libR = new File(dir, "com/lib/R$id.class");
        File pluginR = new File(dir, "com/app/R$id.class");
        File rHelper = new File(dir, "com/lib/RHelper.class");
        // Only the lib's R$id is expected to go: the plugin's own R$id stays, and so does RHelper,
        // whose name merely starts with R.
        for (File file : new File[]{libR, pluginR, rHelper}) {
            write(file, "");
        }
        RProcessor processor = new RProcessor();
        for (File file : new File[]{libR, pluginR, rHelper}) {
            processor.filterOtherR(file, dir.getPath(), "com/app");
        }
        assertFalse(libR.exists());
        assertTrue(pluginR.exists() && rHelper.exists());

        File user = new File(dir, "com/lib/Widget.class");
        // Widget's superclass is set to the lib's R$id and its interface to com/lib/Random, a name
        // that starts with R but is no R class; replaceR must rewrite the first and leave the
        // second.
        Files.write(user.toPath(), classUsing("com/lib/Widget", "com/lib/R$id", "com/lib/Random"));
        processor.replaceR(user, "com/app");
        // ISO-8859-1 maps each byte to exactly one char, so class names in the constant pool can
        // be searched as plain text.
        String names = new String(Files.readAllBytes(user.toPath()), "ISO-8859-1");
        assertTrue(names.contains("com/app/R$id") && names.contains("com/lib/Random"));
        assertFalse(names.contains("com/lib/R$id"));
    }

    /** A class whose superclass and interface are the given names. */
    private static byte[] classUsing(String name, String superName, String interfaceName) {
        // Flag 0 asks ASM to compute no frames or max sizes, and a class with no methods needs
        // neither.
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, name, null, superName, new String[]{interfaceName});
        writer.visitEnd();
        return writer.toByteArray();
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }
}
