/*
 * Stand-in for the Android Gradle plugin's transform API: Transform (a host program not served here).
 */
package com.android.build.api.transform;

import java.io.IOException;
import java.util.Set;

public abstract class Transform {
    public abstract String getName();

    public abstract Set<QualifiedContent.ContentType> getInputTypes();

    public Set<QualifiedContent.ContentType> getOutputTypes() {
        return getInputTypes();
    }

    public abstract Set<? super QualifiedContent.Scope> getScopes();

    public abstract boolean isIncremental();

    public void transform(TransformInvocation transformInvocation) throws TransformException, InterruptedException, IOException {
    }
}
