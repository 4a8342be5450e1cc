/*
 * Stand-in for Gradle's Directory.
 */
package org.gradle.api.file;

import java.io.File;

public interface Directory {
    File getAsFile();
}
