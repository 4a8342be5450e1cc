/*
 * Stand-in for Gradle's DirectoryProperty.
 */
package org.gradle.api.file;

import org.gradle.api.provider.Property;

import java.io.File;

public class DirectoryProperty extends Property<Directory> {
    /**
     * A relative path is kept as given, unlike Gradle, which resolves it against the project
     * directory.
     */
    public void set(File dir) {
        set((Directory) () -> dir);
    }
}
