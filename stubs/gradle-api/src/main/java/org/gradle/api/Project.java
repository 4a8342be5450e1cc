/*
 * Stand-in for Gradle's Project: the members the plugin code calls, plus evaluate() and
 * execute(...), which do what Gradle's configuration phase and command line do for this project.
 */
package org.gradle.api;

import org.gradle.api.file.FileTree;
import org.gradle.api.plugins.ExtensionContainer;
import org.gradle.api.plugins.PluginContainer;
import org.gradle.api.provider.Provider;
import org.gradle.api.tasks.TaskContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public class Project {
    private final String name;
    private final File projectDir;
    private final Project parent;
    private final Map<String, Project> childProjects = new LinkedHashMap<>();
    private final ExtensionContainer extensions = new ExtensionContainer();
    private final TaskContainer tasks = new TaskContainer(this);
    private final PluginContainer plugins = new PluginContainer(this);
    private final List<Action<? super Project>> afterEvaluateActions = new ArrayList<>();

    public Project(String name, File projectDir, Project parent) {
        this.name = name;
        this.projectDir = projectDir;
        this.parent = parent;
        if (parent != null) {
            parent.childProjects.put(name, this);
        }
    }

    public String getName() {
        return name;
    }

    public File getProjectDir() {
        return projectDir;
    }

    public File getBuildDir() {
        // This is always projectDir/build, which is Gradle's default, and here a build script
        // cannot move it.
        return new File(projectDir, "build");
    }

    public Project getRootProject() {
        return parent == null ? this : parent.getRootProject();
    }

    public File getRootDir() {
        return getRootProject().getProjectDir();
    }

    public Map<String, Project> getChildProjects() {
        return childProjects;
    }

    public ExtensionContainer getExtensions() {
        return extensions;
    }

    public TaskContainer getTasks() {
        return tasks;
    }

    public PluginContainer getPlugins() {
        return plugins;
    }

    public void afterEvaluate(Action<? super Project> action) {
        afterEvaluateActions.add(action);
    }

    public FileTree fileTree(Object baseDir) {
        return new FileTree(baseDir instanceof File ? (File) baseDir : new File(projectDir, baseDir.toString()), List.of());
    }

    public <T> Provider<T> provider(Callable<T> value) {
        return () -> {
            try {
                return value.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
    }

    public void initTask(DefaultTask task, String taskName) {
        task.name = taskName;
        task.project = this;
    }

    /** Ends the configuration of this project: the afterEvaluate actions run in the order they were added. */
    public void evaluate() {
        afterEvaluateActions.forEach(action -> action.execute(this));
    }

    /**
     * Runs the named tasks with everything they depend on, each once, dependencies first; mustRunAfter
     * orders tasks that are in the graph anyway, and finalizedBy tasks follow. A disabled task is
     * skipped, but what it depends on still runs. Returns the tasks in the order they were visited.
     */
    public List<Task> execute(String... taskNames) {
        Set<Task> graph = new LinkedHashSet<>();
        for (String taskName : taskNames) {
            collect(resolve(taskName), graph);
        }
        List<Task> order = new ArrayList<>();
        for (Task task : graph) {
            visit(task, graph, order, new LinkedHashSet<>());
        }
        // Tasks run in visit order, and an exception stops the loop, so later tasks and finalizers
        // are skipped, whereas Gradle runs a finalizer even after its task fails.
        for (Task task : order) {
            if (task.getEnabled()) {
                ((DefaultTask) task).execute();
            }
        }
        return order;
    }

    private Task resolve(Object path) {
        if (path instanceof Task) {
            return (Task) path;
        }
        // Only a Task or the plain name of a task in this project resolves, while Gradle also
        // takes paths into other projects, providers and collections.
        Task task = tasks.findByName(path.toString());
        if (task == null) {
            throw new UnknownDomainObjectException("Task with name '" + path + "' not found in project '" + name + "'.");
        }
        return task;
    }

    private void collect(Task task, Set<Task> graph) {
        if (graph.add(task)) {
            for (Object dependency : task.getDependsOn()) {
                collect(resolve(dependency), graph);
            }
            for (Object finalizer : ((DefaultTask) task).finalizedBy) {
                collect(resolve(finalizer), graph);
            }
        }
    }

    private void visit(Task task, Set<Task> graph, List<Task> order, Set<Task> visiting) {
        if (order.contains(task)) {
            return;
        }
        if (!visiting.add(task)) {
            throw new IllegalStateException("Circular dependency on " + task);
        }
        for (Object dependency : task.getDependsOn()) {
            visit(resolve(dependency), graph, order, visiting);
        }
        for (Object before : ((DefaultTask) task).mustRunAfter) {
            Task beforeTask = resolve(before);
            if (graph.contains(beforeTask)) {
                visit(beforeTask, graph, order, visiting);
            }
        }
        order.add(task);
    }

    @Override
    public String toString() {
        return "project '" + name + "'";
    }
}
