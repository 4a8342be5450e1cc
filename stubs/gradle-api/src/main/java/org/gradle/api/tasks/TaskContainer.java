/*
 * Stand-in for Gradle's TaskContainer: creates, finds and (as the command line would) runs tasks.
 */
package org.gradle.api.tasks;

import org.gradle.api.Action;
import org.gradle.api.DefaultTask;
import org.gradle.api.Project;
import org.gradle.api.Task;

import java.util.LinkedHashMap;
import java.util.Map;

public class TaskContainer {
    private final Project project;
    private final Map<String, Task> tasks = new LinkedHashMap<>();

    public TaskContainer(Project project) {
        this.project = project;
    }

    public <T extends Task> T create(String name, Class<T> type, Action<? super T> configureAction) {
        if (tasks.containsKey(name)) {
            // Gradle throws InvalidUserDataException here.
            throw new IllegalArgumentException("Cannot add task '" + name + "' as a task with that name already exists.");
        }
        T task;
        try {
            java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            task = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create task of type '" + type.getSimpleName() + "'.", e);
        }
        project.initTask((DefaultTask) task, name);
        tasks.put(name, task);
        configureAction.execute(task);
        return task;
    }

    public Task create(String name) {
        return create(name, DefaultTask.class, task -> { });
    }

    public Task findByName(String name) {
        return tasks.get(name);
    }

    public Map<String, Task> getAsMap() {
        // Gradle returns a snapshot sorted by name; this returns the live map in creation order.
        return tasks;
    }
}
