/*
 * Stand-in for Gradle's Provider: a value computed when it is asked for.
 */
package org.gradle.api.provider;

public interface Provider<T> {
    T get();
}
