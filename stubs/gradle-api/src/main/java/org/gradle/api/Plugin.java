/*
 * Stand-in for Gradle's Plugin interface (Gradle is a host program not served here).
 */
package org.gradle.api;

public interface Plugin<T> {
    void apply(T target);
}
