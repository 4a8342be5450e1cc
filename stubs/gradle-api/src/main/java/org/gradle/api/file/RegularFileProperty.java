/*
 * Stand-in for Gradle's RegularFileProperty.
 */
package org.gradle.api.file;

import org.gradle.api.provider.Property;

import java.io.File;

public class RegularFileProperty extends Property<RegularFile> {
    /**
     * A relative path is kept as given, unlike Gradle, which resolves it against the project
     * directory.
     */
    public void set(File file) {
        set((RegularFile) () -> file);
    }
}
