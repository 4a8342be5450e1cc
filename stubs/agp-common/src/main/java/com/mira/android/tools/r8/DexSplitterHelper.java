/*
 * Stand-in for the dex splitter helper of the host's R8 build (not served here): the classes that
 * the splitter puts into every dex module.
 */
package com.mira.android.tools.r8;

import java.util.LinkedHashSet;
import java.util.Set;

public class DexSplitterHelper {
    public static final Set<String> includeToAllModules = new LinkedHashSet<>();
}
