/*
 * Reads and writes a field by name, private ones included, searching the class and its superclasses.
 */
package com.bytedance.zeus.utils;

import java.lang.reflect.Field;

public class FieldUtils {
    public static Object readField(Object target, String name) throws IllegalAccessException {
        return getField(target, name).get(target);
    }

    public static void writeField(Object target, String name, Object value) throws IllegalAccessException {
        getField(target, name).set(target, value);
    }

    private static Field getField(Object target, String name) throws IllegalAccessException {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalAccessException("No field " + name + " in " + target.getClass().getName());
    }
}
