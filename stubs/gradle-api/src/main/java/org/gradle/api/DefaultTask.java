/*
 * Stand-in for Gradle's DefaultTask: holds actions and ordering, and runs its actions
 * (doFirst actions, then @TaskAction methods, then doLast actions) when the build executes it.
 */
package org.gradle.api;

import org.gradle.api.tasks.TaskAction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DefaultTask implements Task {
    String name;
    Project project;
    boolean enabled = true;
    final List<Action<? super Task>> firstActions = new ArrayList<>();
    final List<Action<? super Task>> lastActions = new ArrayList<>();
    final Set<Object> dependsOn = new LinkedHashSet<>();
    final Set<Object> mustRunAfter = new LinkedHashSet<>();
    final Set<Object> finalizedBy = new LinkedHashSet<>();

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public Task doFirst(Action<? super Task> action) {
        firstActions.add(0, action);
        return this;
    }

    @Override
    public Task doLast(Action<? super Task> action) {
        lastActions.add(action);
        return this;
    }

    @Override
    public Task dependsOn(Object... paths) {
        dependsOn.addAll(List.of(paths));
        return this;
    }

    @Override
    public Task mustRunAfter(Object... paths) {
        mustRunAfter.addAll(List.of(paths));
        return this;
    }

    @Override
    public Task finalizedBy(Object... paths) {
        finalizedBy.addAll(List.of(paths));
        return this;
    }

    @Override
    public Set<Object> getDependsOn() {
        return dependsOn;
    }

    @Override
    public boolean getEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Runs the task as Gradle does: doFirst actions, then its @TaskAction methods, then doLast actions. */
    public void execute() {
        firstActions.forEach(action -> action.execute(this));
        // No up-to-date check happens, so every execute runs all actions again, unlike Gradle,
        // which can skip a task whose inputs and outputs are unchanged.
        for (Method method : getClass().getMethods()) {
            if (method.isAnnotationPresent(TaskAction.class)) {
                try {
                    method.setAccessible(true);
                    method.invoke(this);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    // A failing action's exception reaches the caller unwrapped, whereas Gradle
                    // reports it wrapped in a TaskExecutionException.
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
                }
            }
        }
        lastActions.forEach(action -> action.execute(this));
    }

    @Override
    public String toString() {
        return "task '" + name + "'";
    }
}
