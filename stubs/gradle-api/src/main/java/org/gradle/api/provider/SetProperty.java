/*
 * Stand-in for Gradle's SetProperty.
 */
package org.gradle.api.provider;

import java.util.Set;

public class SetProperty<T> extends Property<Set<T>> {
}
