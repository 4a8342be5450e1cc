/*
 * Stand-in for the Android Gradle plugin: TransformManager's content sets (a host program not served here).
 */
package com.android.build.gradle.internal.pipeline;

import com.android.build.api.transform.QualifiedContent;

import java.util.EnumSet;
import java.util.Set;

public class TransformManager {
    public static final Set<QualifiedContent.ContentType> CONTENT_CLASS = Set.of(QualifiedContent.DefaultContentType.CLASSES);
    public static final Set<QualifiedContent.Scope> SCOPE_FULL_PROJECT = EnumSet.allOf(QualifiedContent.Scope.class);
}
