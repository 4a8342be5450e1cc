/*
 * Stand-in for Gradle's ListProperty.
 */
package org.gradle.api.provider;

import java.util.List;

public class ListProperty<T> extends Property<List<T>> {
}
