/*
 * Stand-in for the Android Gradle plugin's transform API: TransformOutputProvider (a host program not served here).
 */
package com.android.build.api.transform;

import java.io.File;
import java.util.Collection;
import java.util.Set;

public interface TransformOutputProvider {
    File getContentLocation(String name, Set<QualifiedContent.ContentType> types, Set<? super QualifiedContent.Scope> scopes, Format format);
}
