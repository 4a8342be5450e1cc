/*
 * Stand-in for the Android Gradle plugin's transform API: QualifiedContent (a host program not served here).
 */
package com.android.build.api.transform;

import java.io.File;
import java.util.Set;

public interface QualifiedContent {
    interface ContentType {
    }

    enum DefaultContentType implements ContentType {
        CLASSES, RESOURCES
    }

    interface ScopeType {
    }

    enum Scope implements ScopeType {
        PROJECT, SUB_PROJECTS, EXTERNAL_LIBRARIES
    }

    String getName();

    File getFile();

    Set<ContentType> getContentTypes();

    Set<? super Scope> getScopes();
}
