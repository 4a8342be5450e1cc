/*
 * Stand-in for Gradle's Action interface.
 */
package org.gradle.api;

public interface Action<T> {
    void execute(T t);
}
