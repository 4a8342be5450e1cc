/*
 * Stand-in for Gradle's exception for a missing named object (extension, task).
 */
package org.gradle.api;

public class UnknownDomainObjectException extends RuntimeException {
    public UnknownDomainObjectException(String message) {
        super(message);
    }
}
