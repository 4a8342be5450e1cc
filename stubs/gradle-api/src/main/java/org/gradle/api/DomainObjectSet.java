/*
 * Stand-in for Gradle's DomainObjectSet: a live, ordered set of domain objects.
 */
package org.gradle.api;

import java.util.LinkedHashSet;

public class DomainObjectSet<T> extends LinkedHashSet<T> {
}
