/*
 * Stand-in for Gradle's PatternFilterable: Ant-style include patterns.
 */
package org.gradle.api.tasks.util;

public interface PatternFilterable {
    PatternFilterable include(String... includes);
}
