package com.bytedance.zeus.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RJavaGeneratorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void idAndOtherEntriesAreKeyedWithoutTheirValue() throws Exception {
        RJavaGenerator generator = new RJavaGenerator(rTxt());
        Map<String, String> ids = generator.genRIdMapOnlyIdType();
        Map<String, String> others = generator.genRIdMapNoIdType();
        assertEquals(Map.of("int id title", "int id title 0x7f020000"), ids);
        assertEquals("int[] styleable Box { 0x7f010000, 0x7f010001 }", others.get("int[] styleable Box"));
        assertEquals("int styleable Box_target 0", others.get("int styleable Box_target"));
        assertEquals(5, others.size());
    }

    @Test
    public void generatedRJavaCompiles() throws Exception {
        File out = tmp.newFolder("out");
        new RJavaGenerator(rTxt()).genRJava("com.example.app", out.getPath());
        File rJava = new File(out, "com/example/app/R.java");
        String java = Files.readString(rJava.toPath());
        assertTrue(java.contains("public static final int[] Box = { 0x7f010000, 0x7f010001 };"));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", tmp.newFolder("classes").getPath(), rJava.getPath()));
    }

    private File rTxt() throws Exception {
        File file = tmp.newFile("R.txt");
        Files.write(file.toPath(), List.of("int attr target 0x7f010000", "int attr color 0x7f010001", "int id title 0x7f020000",
                "int string app_name 0x7f030000", "int[] styleable Box { 0x7f010000, 0x7f010001 }", "int styleable Box_target 0"));
        return file;
    }
}
