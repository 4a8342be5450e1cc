/*
 * Stand-in for the Android Gradle plugin's transform API: TransformInvocation (a host program not served here).
 */
package com.android.build.api.transform;

import java.io.File;
import java.util.Collection;
import java.util.Set;

public interface TransformInvocation {
    Context getContext();
    Collection<TransformInput> getInputs();
    TransformOutputProvider getOutputProvider();
}
