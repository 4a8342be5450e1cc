/*
 * Stand-in for Gradle's ExtensionContainer: named extension objects of a project.
 */
package org.gradle.api.plugins;

import org.gradle.api.UnknownDomainObjectException;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExtensionContainer {
    private final Map<String, Object> extensions = new LinkedHashMap<>();

    public <T> T create(String name, Class<T> type, Object... constructionArguments) {
        for (java.lang.reflect.Constructor<?> constructor : type.getConstructors()) {
            if (constructor.getParameterCount() == constructionArguments.length) {
                try {
                    T extension = type.cast(constructor.newInstance(constructionArguments));
                    add(name, extension);
                    return extension;
                } catch (ReflectiveOperationException | IllegalArgumentException e) {
                    // tries the next constructor
                }
            }
        }
        // Unlike Gradle, which throws ObjectInstantiationException carrying the constructor's
        // failure as cause, this stub throws IllegalArgumentException without a cause.
        throw new IllegalArgumentException("Could not create an instance of type " + type.getName() + ".");
    }

    public void add(String name, Object extension) {
        if (extensions.putIfAbsent(name, extension) != null) {
            throw new IllegalArgumentException("Cannot add extension with name '" + name + "', as there is an extension already registered with that name.");
        }
    }

    public Object getByName(String name) {
        Object extension = extensions.get(name);
        if (extension == null) {
            throw new UnknownDomainObjectException("Extension with name '" + name + "' does not exist.");
        }
        return extension;
    }
}
