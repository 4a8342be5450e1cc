/*
 * Stand-in for Gradle's PluginContainer: applies plugins by id, found through their
 * META-INF/gradle-plugins/<id>.properties descriptor, and finds applied ones by type.
 */
package org.gradle.api.plugins;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PluginContainer {
    private final Project project;
    private final List<Plugin<Project>> plugins = new ArrayList<>();

    public PluginContainer(Project project) {
        this.project = project;
    }

    @SuppressWarnings("unchecked")
    public Plugin<Project> apply(String id) {
        Properties descriptor = new Properties();
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("META-INF/gradle-plugins/" + id + ".properties")) {
            if (in == null) {
                // Gradle throws UnknownPluginException here.
                throw new IllegalArgumentException("Plugin with id '" + id + "' not found.");
            }
            descriptor.load(in);
            Plugin<Project> plugin = (Plugin<Project>) Class.forName(descriptor.getProperty("implementation-class"), true,
                    Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
            // Each call makes and applies a new instance, unlike Gradle, which applies a plugin
            // once per project and then returns that instance.
            plugins.add(plugin);
            plugin.apply(project);
            return plugin;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not apply plugin '" + id + "'.", e);
        }
    }

    public <T extends Plugin<?>> T findPlugin(Class<T> type) {
        for (Plugin<Project> plugin : plugins) {
            if (type.isInstance(plugin)) {
                return type.cast(plugin);
            }
        }
        return null;
    }
}
