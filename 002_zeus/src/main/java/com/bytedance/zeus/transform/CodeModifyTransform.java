/*
 * Rewrites the bytecode of each class entry in the build's jar inputs so that code in a plugin
 * calls into ZeusTransformUtils and passes the plugin's application id as an extra string
 * argument. transform reads each entry with an ASM ClassReader and runs it through an anonymous
 * ClassVisitor. That visitor swaps support-library fragment superclasses, widens protected methods
 * to public and wraps each method body in a MethodVisitor. The MethodVisitor redirects casts,
 * instanceof checks, inflater calls and context lookups, delegating call matching to one shared
 * ConvertMethodInvoke whose fields are overwritten for every call instruction. Directory inputs
 * are copied through without rewriting.
 */
package com.bytedance.zeus.transform;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.gradle.internal.pipeline.TransformManager;
import com.bytedance.zeus.utils.PluginUtils;
import com.bytedance.zeus.utils.ZeusLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;
import java.util.function.Consumer;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.gradle.api.Project;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Declares class content over the full project scope with no incremental support, so each build
 * hands it every input and all jars are rewritten from scratch.
 */
public class CodeModifyTransform extends Transform {
    private final Project project;

    /**
     * Descriptor codes for void, int and boolean; isBasicType treats only these three as
     * primitives, so buildMethodDesc leaves them as they are.
     */
    private final String VOID = "V";
    private final String INT = "I";
    private final String BOOLEAN = "Z";
    /**
     * The class names below are JVM internal names with slashes, the form ASM uses for owners and
     * super names; buildMethodDesc wraps them as L<name>; when a descriptor is built.
     */
    private final String Activity = "android/app/Activity";
    private final String FragmentActivity = "android/support/v4/app/FragmentActivity";
    private final String Resources = "android/content/res/Resources";
    private final String ComponentName = "android/content/ComponentName";
    private final String Context = "android/content/Context";
    private final String Intent = "android/content/Intent";
    private final String ServiceConnection = "android/content/ServiceConnection";
    private final String Service = "android/app/Service";
    private final String PluginActivity = "com/bytedance/zeus/activity/PluginActivity";
    private final String AsyncLayoutInflater = "android/support/v4/view/AsyncLayoutInflater";
    private final String ZeusTransformUtils = "com/bytedance/zeus/transform/ZeusTransformUtils";
    private final String Object = "java/lang/Object";
    private final String ObjectArray = "[" + Object;
    private final String String = "java/lang/String";
    private final String LayoutInflater = "android/view/LayoutInflater";
    private final String View = "android/view/View";
    private final String ViewGroup = "android/view/ViewGroup";
    private final String XmlPullParser = "org/xmlpull/v1/XmlPullParser";
    private final String AlertDialog = "android/support/v7/app/AlertDialog";
    private final String DialogFragmentV4 = "android/support/v4/app/DialogFragment";
    private final String FragmentV4 = "android/support/v4/app/Fragment";

    /**
     * Replacement superclasses for classes whose direct superclass is the support-library
     * DialogFragment or Fragment.
     */
    private final String ZeusDialogFragmentV4 = "com/bytedance/zeus/fragment/ZeusDialogFragmentV4";
    private final String ZeusFragmentV4 = "com/bytedance/zeus/fragment/ZeusFragmentV4";

    public CodeModifyTransform(Project project) {
        this.project = project;
    }

    /**
     * Name of the base lib in the host, as set in zeusOptions.
     */
    private String baseLibName = "zeus";

    public void setBaseLibName(String baseLibName) {
        this.baseLibName = baseLibName;
    }

    @Override
    public String getName() {
        return "modifyCode";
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

    private String className;
    private String methodName;
    /**
     * One helper shared by every method visitor in the run; visitMethodInsn overwrites its fields
     * before each check, so it only ever describes the instruction currently being visited.
     */
    ConvertMethodInvoke convert;
    /**
     * Set in visit and read in visitEnd of the same class; this holds because classes are visited
     * one after another, so each class sets the flag before its own visitEnd reads it.
     */
    private boolean needInsertGetPluginPkg = false;
    /**
     * The superclass the class being visited declares, set in visit before it is replaced; the
     * constructor and super calls on it then go to the replacement.
     */
    private String originSuperName;
    /**
     * Application id of the variant being built, pushed as the extra string argument of
     * preCheckCast and of each call rewritten by convert, and returned by the inserted
     * _GET_PLUGIN_PKG method.
     */
    String pluginPkg;

    @Override
    public void transform(TransformInvocation transformInvocation) throws TransformException, InterruptedException, IOException {
        super.transform(transformInvocation);

        String variantName = transformInvocation.getContext().getVariantName();
        // Resolved once per run, before any class is visited, because both the visitors and the
        // ConvertMethodInvoke built next read it.
        pluginPkg = PluginUtils.getVariantScope(project, variantName)
                .getVariantConfiguration()
                .getApplicationId(); //ApplicationId
        convert = new ConvertMethodInvoke(pluginPkg);

        Consumer<TransformInput> consumer = transformInput -> {
            for (JarInput jarInput : transformInput.getJarInputs()) {
                // Output location for this jar in JAR format; every jar input gets its own
                // destination.
                File dest = transformInvocation.getOutputProvider().getContentLocation(
                        jarInput.getName(), jarInput.getContentTypes(), jarInput.getScopes(), Format.JAR
                );

                File input = jarInput.getFile();
                try {
                    ZipFile zipInput = new ZipFile(input);
                    Enumeration<? extends ZipEntry> entries = zipInput.entries();
                    //存放class数据的写入
                    HashMap<String, byte[]> classMap = new HashMap<>();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        //class文件的处理
                        if (!entry.getName().endsWith(".class")) {
                            // Entries that are not classes never reach classMap, so a rewritten
                            // jar holds only the class entries.
                            continue;
                        }
                        ClassReader classReader = new ClassReader(zipInput.getInputStream(entry));
                        // The calls inserted before a cast push two more values, so the writer
                        // recomputes each method's max stack.
                        ClassWriter classWriter = new ClassWriter(classReader, ClassWriter.COMPUTE_MAXS);

                        ClassVisitor classVisitor = new ClassVisitor(Opcodes.ASM6, classWriter) {
                            @Override
                            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                                className = name;
                                // Only direct subclasses count: a class whose superclass itself
                                // extends Fragment keeps its superclass and gets no
                                // _GET_PLUGIN_PKG method.
                                needInsertGetPluginPkg =
                                        DialogFragmentV4.equals(superName) || FragmentV4.equals(superName);
                                originSuperName = superName;
                                // replaceClass matches these plain names exactly, so a superclass
                                // such as android/support/v4/app/FragmentActivity, which only
                                // starts with Fragment's name, is left alone.
                                superName = replaceClass(superName, DialogFragmentV4, ZeusDialogFragmentV4);
                                superName = replaceClass(superName, FragmentV4, ZeusFragmentV4);
                                super.visit(version, access, name, signature, superName, interfaces);
                            }

                            @Override
                            public void visitEnd() {
                                // cv is the delegate this visitor was built with, the classWriter,
                                // so the static method is written straight into the output while
                                // the class is still open.
                                insertGetPluginPkg(needInsertGetPluginPkg, cv);
                                super.visitEnd();
                            }

                            @Override
                            public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
                                return super.visitField(access, name, desc, signature, value);
                            }

                            @Override
                            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                                methodName = name;
                                // Any protected method becomes public; clearing ACC_PRIVATE too
                                // leaves exactly one access bit, e.g. protected static 0x000C
                                // becomes 0x0009 and plain protected 0x0004 becomes 0x0001.
                                if ((access & Opcodes.ACC_PROTECTED) != 0) {
                                    access = (access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED)) | Opcodes.ACC_PUBLIC;
                                }
                                // Opened directly on classWriter, the same object
                                // super.visitMethod would forward to; the wrapper below forwards
                                // each instruction to this writer-side visitor.
                                MethodVisitor methodVisitor = classWriter.visitMethod(access, name, desc, signature, exceptions);

                                return new MethodVisitor(Opcodes.ASM6, methodVisitor) {

                                    @Override
                                    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
                                        super.visitFieldInsn(opcode, owner, name, desc);
                                    }

                                    @Override
                                    public void visitLdcInsn(Object cst) {
                                        // convertSoName returns its argument unchanged, so each
                                        // constant is emitted as loaded.
                                        super.visitLdcInsn(convertSoName(cst));
                                    }

                                    @Override
                                    public void visitTypeInsn(int opcode, String type) {
                                        // Array types start with '[' and cannot be turned into an
                                        // L<name>; constant, so they skip this path. For a cast to
                                        // android/view/View the stack goes obj, then obj, View
                                        // class, plugin id, then the result of preCheckCast, and
                                        // the original CHECKCAST then checks that result.
                                        if (opcode == Opcodes.CHECKCAST && !type.startsWith("[")) {
                                            // Type.getType on L<name>; gives an object type, which
                                            // LDC loads as the matching Class constant.
                                            super.visitLdcInsn(Type.getType("L" + type + ";"));
                                            super.visitLdcInsn(pluginPkg);
                                            super.visitMethodInsn(Opcodes.INVOKESTATIC, ZeusTransformUtils, "preCheckCast",
                                                    buildMethodDesc(new String[]{Object, "java/lang/Class", String}, Object), false);
                                            super.visitTypeInsn(opcode, type);
                                        } else if(opcode == Opcodes.INSTANCEOF && !type.startsWith("[")) {
                                            // The INSTANCEOF opcode itself is not emitted:
                                            // instanceOf(Object, Class) consumes the object and
                                            // the pushed Class and leaves the boolean that
                                            // INSTANCEOF would have left.
                                            super.visitLdcInsn(Type.getType("L" + type + ";"));
                                            super.visitMethodInsn(Opcodes.INVOKESTATIC, ZeusTransformUtils, "instanceOf",
                                                    buildMethodDesc(new String[]{Object, "java/lang/Class"}, BOOLEAN), false);
                                        } else {
                                            // service 替换
                                            type = replaceClass(type, Service, "com/bytedance/zeus/service/PluginService");
                                            // Covers NEW, ANEWARRAY and casts or checks on array
                                            // types; only the exact name android/app/Service is
                                            // changed, so an array name such as
                                            // [Landroid/app/Service; passes through untouched.
                                            super.visitTypeInsn(opcode, type);
                                        }
                                    }

                                    @Override
                                    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
                                        // A class moved onto a Zeus fragment calls its constructor
                                        // and super methods on that new superclass.
                                        if (opcode == Opcodes.INVOKESPECIAL && needInsertGetPluginPkg && owner.equals(originSuperName)) {
                                            owner = replaceClass(owner, DialogFragmentV4, ZeusDialogFragmentV4);
                                            owner = replaceClass(owner, FragmentV4, ZeusFragmentV4);
                                        }
                                        // Loads the current call into convert; mv is this
                                        // wrapper's delegate, the writer's method visitor, so code
                                        // that convert emits bypasses this override and is never
                                        // rewritten a second time.
                                        convert.opcode = opcode;
                                        convert.owner = owner;
                                        convert.name = name;
                                        convert.desc = desc;
                                        convert.itf = itf;
                                        convert.mv = mv;

                                        // For new LayoutInflater(context) the Context argument
                                        // sits on top of the stack, so pushing the plugin id and
                                        // calling wrapperContext(Object, String) replaces it with
                                        // the returned Context before the original constructor
                                        // call is emitted.
                                        if (convert.insertBeforeInvoke(
                                                Opcodes.INVOKESPECIAL, LayoutInflater, "<init>",
                                                buildMethodDesc(new String[]{Context}, VOID),
                                                Opcodes.INVOKESTATIC, ZeusTransformUtils, "wrapperContext",
                                                buildMethodDesc(new String[]{Object, String}, Context)
                                        )) {
                                            return;
                                        }

                                        // Same Context wrapping for AsyncLayoutInflater's
                                        // one-argument constructor.
                                        if (convert.insertBeforeInvoke(
                                                Opcodes.INVOKESPECIAL, AsyncLayoutInflater, "<init>",
                                                buildMethodDesc(new String[]{Context}, VOID),
                                                Opcodes.INVOKESTATIC, ZeusTransformUtils, "wrapperContext",
                                                buildMethodDesc(new String[]{Object, String}, Context)
                                        )) {
                                            return;
                                        }
                                        //View.inflate(Context, int, ViewGroup) 转 ZeusTransformUtils.inflate(Context, int, ViewGroup, String)
                                        if (convert.replaceInvoke(
                                                Opcodes.INVOKESTATIC, View, "inflate",
                                                buildMethodDesc(new String[]{Context, INT, ViewGroup}, View),
                                                Opcodes.INVOKESTATIC, ZeusTransformUtils, "inflate",
                                                buildMethodDesc(new String[]{Context, INT, ViewGroup, String}, View)
                                        )) {
                                            return;
                                        }
                                        //LayoutInflater.inflate(int, ViewGroup) 转 ZeusTransformUtils.inflate(LayoutInflater, int, ViewGroup, String)
                                        if (convert.replaceInvoke(
                                                Opcodes.INVOKEVIRTUAL, LayoutInflater, "inflate",
                                                buildMethodDesc(new String[]{INT, ViewGroup}, View),
                                                Opcodes.INVOKESTATIC, ZeusTransformUtils, "inflate",
                                                buildMethodDesc(new String[]{LayoutInflater, INT, ViewGroup, String}, View)
                                        )) {
                                            return;
                                        }
                                        // The receiver stays on the stack below the arguments, so
                                        // after the plugin id is pushed the stack matches
                                        // inflate(LayoutInflater, int, ViewGroup, boolean, String)
                                        // and the virtual call becomes a static one.
                                        if (convert.replaceInvoke(
                                                Opcodes.INVOKEVIRTUAL, LayoutInflater, "inflate",
                                                buildMethodDesc(new String[]{INT, ViewGroup, BOOLEAN}, View),
                                                Opcodes.INVOKESTATIC, ZeusTransformUtils, "inflate",
                                                buildMethodDesc(new String[]{LayoutInflater, INT, ViewGroup, BOOLEAN, String}, View)
                                        )) {
                                            return;
                                        }
                                        // Descriptors must match exactly, so any inflate overload
                                        // not listed here keeps its original call.
                                        if (convert.replaceInvoke(
                                                Opcodes.INVOKEVIRTUAL, LayoutInflater, "inflate",
                                                buildMethodDesc(new String[]{XmlPullParser, ViewGroup}, View),
                                                Opcodes.INVOKESTATIC, ZeusTransformUtils, "inflate",
                                                buildMethodDesc(new String[]{LayoutInflater, XmlPullParser, ViewGroup, String}, View)
                                        )) {
                                            return;
                                        }
                                        if (convert.replaceInvoke(
                                                Opcodes.INVOKEVIRTUAL, LayoutInflater, "inflate",
                                                buildMethodDesc(new String[]{XmlPullParser, ViewGroup, BOOLEAN}, View),
                                                Opcodes.INVOKESTATIC, ZeusTransformUtils, "inflate",
                                                buildMethodDesc(new String[]{LayoutInflater, XmlPullParser, ViewGroup, BOOLEAN, String}, View)
                                        )) {
                                            return;
                                        }
                                        // getContext --> ZeusTransformUtils.getContext(this, package)
                                        if (convert.replaceInvoke(
                                                Opcodes.INVOKEVIRTUAL, null, "getContext",
                                                buildMethodDesc(new String[]{}, Context),
                                                Opcodes.INVOKESTATIC, ZeusTransformUtils, "getContext",
                                                buildMethodDesc(new String[]{Object, String}, Context)
                                        )) {
                                            return;
                                        }
                                        // getActivity() --> ZeusTransformUtils.getActivity(this, package)
                                        if (convert.replaceInvoke(
                                                Opcodes.INVOKEVIRTUAL, null, "getActivity",
                                                buildMethodDesc(new String[]{}, Activity),
                                                Opcodes.INVOKESTATIC, ZeusTransformUtils, "getActivity",
                                                buildMethodDesc(new String[]{Object, String}, Activity)
                                        )) {
                                            return;
                                        }
                                        // The two getActivity forms differ only in the return
                                        // descriptor; a call returning FragmentActivity fails the
                                        // Activity rule above and matches here.
                                        if (convert.replaceInvoke(
                                                Opcodes.INVOKEVIRTUAL, null, "getActivity",
                                                buildMethodDesc(new String[]{}, FragmentActivity),
                                                Opcodes.INVOKESTATIC, ZeusTransformUtils, "getFragmentActivity",
                                                buildMethodDesc(new String[]{Object, String}, FragmentActivity)
                                        )) {
                                            return;
                                        }
                                        // Reached only when no rule matched; the rules above run
                                        // in order and the first match returns, so at most one
                                        // rule rewrites a given call.
                                        super.visitMethodInsn(opcode, owner, name, desc, itf);
                                    }
                                };
                            }
                        };

                        //开始处理
                        classReader.accept(classVisitor, 0);
                        // Keyed by entry name so each rewritten class goes back under its original
                        // path.
                        classMap.put(entry.getName(), classWriter.toByteArray());
                    }
                    if (dest.exists()) {
                        dest.delete();
                    }
                    // A jar with no class entries is copied byte for byte instead of being
                    // rebuilt.
                    if (classMap.isEmpty()) {
                        FileUtils.copyFile(jarInput.getFile(), dest);
                    } else {
                        // One entry per class from classMap; HashMap gives no fixed iteration
                        // order, so the entry order in the output jar need not follow the input.
                        JarOutputStream output = new JarOutputStream(new FileOutputStream(dest));
                        for (String key : classMap.keySet()) {

                            output.putNextEntry(new ZipEntry(key));
                            output.write(classMap.get(key));
                        }
                        output.close();
                    }
                    zipInput.close();
                } catch (IOException e) {
                    // The lambda cannot throw the checked IOException, so it is rethrown
                    // unchecked, which stops the transform.
                    throw new RuntimeException(e);
                }
            }

            for (DirectoryInput directoryInput : transformInput.getDirectoryInputs()) {
                // Each directory input gets its own DIRECTORY-format output folder and keeps its
                // original bytecode.
                File dest = transformInvocation.getOutputProvider().getContentLocation(
                        directoryInput.getName(),
                        directoryInput.getContentTypes(),
                        directoryInput.getScopes(),
                        Format.DIRECTORY
                );
                try {
                    FileUtils.copyDirectory(directoryInput.getFile(), dest);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

        };

        // Inputs are handled one at a time by the same consumer, so the shared fields above never
        // serve two classes at once.
        for (TransformInput input : transformInvocation.getInputs()) {
            consumer.accept(input);
        }
    }

    /**
     * 插入静态方法
     */
    private void insertGetPluginPkg(boolean needInsertGetPluginPkg, ClassVisitor cv) {
        // Emits public static String _GET_PLUGIN_PKG() { return pluginPkg; }: one LDC and one
        // ARETURN give max stack 1, and with no parameters and no this, max locals 0.
        if (needInsertGetPluginPkg) {
            MethodVisitor methodVisitor =
                    cv.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "_GET_PLUGIN_PKG", "()Ljava/lang/String;", null, null);
            methodVisitor.visitCode();
            Label label = new Label();
            methodVisitor.visitLabel(label);
            methodVisitor.visitLdcInsn(pluginPkg);
            methodVisitor.visitInsn(Opcodes.ARETURN);
            methodVisitor.visitMaxs(1, 0);
            methodVisitor.visitEnd();
        }
    }

    private Object convertSoName(Object cst) {
        return cst;
    }

    /**
     * Wraps each non-primitive internal name as L<name>; and joins the parts, e.g. {Object,
     * String} with return Context gives
     * (Ljava/lang/Object;Ljava/lang/String;)Landroid/content/Context;, {INT, ViewGroup} with View
     * gives (ILandroid/view/ViewGroup;)Landroid/view/View;, and an empty array gives ().
     */
    private String buildMethodDesc(String[] params, String retType) {
        StringBuilder paramsSb = new StringBuilder();
        for (String param : params) {
            if (!isBasicType(param)) {
                param = "L" + param + ";";
            }
            paramsSb.append(param);
        }
        if (!isBasicType(retType)) {
            retType = "L" + retType + ";";
        }

        // the field named String shadows the class name here
        return java.lang.String.format("(%s)%s", paramsSb.toString(), retType);
    }

    private boolean isBasicType(String type) {
        return type.equals(VOID) || type.equals(INT) || type.equals(BOOLEAN);
    }

    /**
     * Holds the call instruction being visited and tests it against one rewrite rule per call;
     * opcode, owner, name, desc, itf and mv must all be set before each check.
     */
    static class ConvertMethodInvoke {
        int opcode;
        String owner;
        String name;
        String desc;
        boolean itf;
        MethodVisitor mv;
        String pluginPkg;
        /**
         * Modes for convertInvoke: INSERT_BEFORE keeps the original call after the inserted one,
         * REPLACE_INVOKE drops it.
         */
        final int INSERT_BEFORE = 0;
        final int REPLACE_INVOKE = 1;

        public ConvertMethodInvoke(String pluginPkg) {
            this.pluginPkg = pluginPkg;
            ZeusLogger.d("插件包名为：" + pluginPkg);
        }

        private boolean insertBeforeInvoke(int originInvokeType, String originOwner, String originMethodName, String originDesc,
                                           int targetInvokeType, String targetOwner, String targetMethodName, String targetDesc) {

            return convertInvoke(
                    originInvokeType, originOwner, originMethodName, originDesc,
                    targetInvokeType, targetOwner, targetMethodName, targetDesc, INSERT_BEFORE);
        }

        private boolean replaceInvoke(int originInvokeType, String originOwner, String originMethodName, String originDesc,
                                      int targetInvokeType, String targetOwner, String targetMethodName, String targetDesc) {

            return convertInvoke(
                    originInvokeType, originOwner, originMethodName, originDesc,
                    targetInvokeType, targetOwner, targetMethodName, targetDesc, REPLACE_INVOKE);
        }

        private boolean convertInvoke(int originInvokeType, String originOwner, String originMethodName, String originDesc,
                                      int targetInvokeType, String targetOwner, String targetMethodName, String targetDesc,
                                      int convertType) {
            // A null originOwner matches any owner, as the getContext and getActivity rules use,
            // so a call on any class with the same opcode, name and descriptor is rewritten.
            if (originOwner == null) {
                originOwner = owner;
            }

            // Opcode, owner, name and descriptor must all match; itf is not compared.
            if (opcode == originInvokeType
                    && owner.equals(originOwner)
                    && name.equals(originMethodName)
                    && desc.equals(originDesc)) {
                // The plugin id is pushed last, so it becomes the final argument of the target,
                // whose descriptor therefore ends with a String parameter.
                mv.visitLdcInsn(pluginPkg);
                // The target is always emitted as a non-interface call.
                mv.visitMethodInsn(targetInvokeType, targetOwner, targetMethodName, targetDesc, false);
                if (convertType == INSERT_BEFORE) {
                    // The original call then consumes the value the target returned in place of
                    // its last argument.
                    mv.visitMethodInsn(opcode, owner, name, desc, itf);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * 指定 from 精准替换
     */
    public String replaceClass(String source, String from, String to) {
        if (source == null) {
            return null;
        }
        // Names in descriptor form L...; are replaced wherever they occur in source, with from
        // read as a regular expression; plain internal names, as every caller here passes, match
        // only whole.
        if (from.startsWith("L") && from.endsWith(";")) {
            return source.replaceAll(from, to);
        }
        // e.g. replaceClass("android/support/v4/app/Fragment", FragmentV4, ZeusFragmentV4) returns
        // the Zeus name, while any other source comes back unchanged.
        if (source.equals(from)) {
            return to;
        }
        return source;
    }
}
