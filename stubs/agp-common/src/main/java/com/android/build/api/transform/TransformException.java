/*
 * Stand-in for the Android Gradle plugin's transform API: TransformException (a host program not served here).
 */
package com.android.build.api.transform;

public class TransformException extends Exception {
    public TransformException(String message) {
        super(message);
    }
}
