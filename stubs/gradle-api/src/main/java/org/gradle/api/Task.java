/*
 * Stand-in for Gradle's Task interface: the members the plugin code calls.
 */
package org.gradle.api;

import java.util.Set;

public interface Task {
    String getName();

    Project getProject();

    Task doFirst(Action<? super Task> action);

    Task doLast(Action<? super Task> action);

    Task dependsOn(Object... paths);

    Task mustRunAfter(Object... paths);

    Task finalizedBy(Object... paths);

    Set<Object> getDependsOn();

    boolean getEnabled();

    void setEnabled(boolean enabled);
}
