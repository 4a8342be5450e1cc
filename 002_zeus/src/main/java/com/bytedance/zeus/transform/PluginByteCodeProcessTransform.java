/*
 * Merges all class inputs of the build into one per-variant intermediates folder, hands each file
 * there to RProcessor, and packs the folder into a single output jar. transform first calls
 * initVariant to resolve the variant scope and folder, clears the folder, copies every directory
 * input and unzips every jar input into it, then runs replaceR before zipping. replaceR reads the
 * variant scope that initVariant sets, so it must run after it.
 */
package com.bytedance.zeus.transform;

import com.android.build.api.transform.Context;
import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.gradle.internal.pipeline.TransformManager;
import com.android.build.gradle.internal.scope.VariantScope;
import com.bytedance.zeus.utils.PluginUtils;
import com.bytedance.zeus.utils.RProcessor;
import com.bytedance.zeus.utils.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;

import org.apache.commons.io.FileUtils;
import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.file.FileTree;
import org.gradle.api.tasks.util.PatternFilterable;

public class PluginByteCodeProcessTransform extends Transform {

    static final String TAG = "pluginByteCodeProcess";
    Project project;
    String variantName;
    VariantScope variantScope;
    File outputPluginClassDir;

    public PluginByteCodeProcessTransform(Project project) {
        this.project = project;
    }

    void initVariant(Context context) {
        this.variantName = context.getVariantName();
        this.variantScope = PluginUtils.getVariantScope(project, variantName);

        // Resolves to <intermediates>/zeus/<variant dir>/classes, one folder per variant.
        outputPluginClassDir = new File(variantScope.getGlobalScope().getIntermediatesDir().getAbsolutePath() +
                File.separator + "zeus" + File.separator +
                variantScope.getDirName() + File.separator + "classes");
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        return TransformManager.CONTENT_CLASS;
    }

    @Override
    public Set<? super QualifiedContent.Scope> getScopes() {
        return TransformManager.SCOPE_FULL_PROJECT;
    }

    @Override
    public boolean isIncremental() {
        return false;
    }

    @Override
    public void transform(TransformInvocation transformInvocation) throws TransformException, InterruptedException, IOException {
        initVariant(transformInvocation.getContext());

        // The copies below only add or overwrite files, so deleting the folder first keeps files
        // from an earlier build out of the jar.
        if (outputPluginClassDir.exists()) {
            FileUtils.forceDelete(outputPluginClassDir.getAbsoluteFile());
        }

        // copy 文件到新的位置
        transformInvocation.getInputs().forEach(new Consumer<TransformInput>() {
            @Override
            public void accept(TransformInput transformInput) {
                transformInput.getDirectoryInputs().forEach(new Consumer<DirectoryInput>() {
                    @Override
                    public void accept(DirectoryInput directoryInput) {
                        try {
                            // All directory inputs land in the same folder, so a path present in
                            // two inputs keeps the copy made last; a failed copy stops the
                            // transform.
                            FileUtils.copyDirectory(directoryInput.getFile(), outputPluginClassDir);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });

                //存在jar包引用
                transformInput.getJarInputs().forEach(new Consumer<JarInput>() {
                    @Override
                    public void accept(JarInput jarInput) {
                        ZipUtil.unZip(jarInput.getFile().getAbsolutePath(),
                                outputPluginClassDir.getAbsolutePath(), false);
                    }
                });
            }
        });

        replaceR(outputPluginClassDir);

        //copy 结果
        File outputJar = transformInvocation.getOutputProvider().getContentLocation("main", getOutputTypes(), getScopes(), Format.JAR);
        ZipUtil.zip(outputPluginClassDir.getAbsolutePath(), outputJar.getAbsolutePath());
    }

    void replaceR(File classDir) throws IOException {
        // Application id turned into a path, e.g. com.example.app becomes com/example/app where
        // the separator is /; the separator is quoted, as a lone backslash is no replacement.
        String pluginPackagePath = variantScope.getVariantConfiguration()
                .getApplicationId()
                .replaceAll("\\.", Matcher.quoteReplacement(File.separator));

        //获取目录下的class文件（需要在该目录下处理）
        FileTree pluginFileTree = project.fileTree(classDir);
        pluginFileTree = pluginFileTree.matching(new Action<PatternFilterable>() {
            @Override
            public void execute(PatternFilterable filter) {
                filter.include("**/*.class");
            }
        });
        // One RProcessor handles every file in the tree.
        RProcessor rProcessor = new RProcessor();
        for (File file : pluginFileTree.getFiles()) {
            // filterOtherR gets the folder root and package path, and replaceR runs only for files
            // still present after it.
            rProcessor.filterOtherR(file, classDir.getPath(), pluginPackagePath);
            if (file.exists()) {
                rProcessor.replaceR(file, pluginPackagePath);
            }
        }
    }
}
