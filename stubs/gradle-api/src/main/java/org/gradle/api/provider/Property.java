/*
 * Stand-in for Gradle's Property: a value, or a provider of one, that can be locked against
 * further changes with disallowChanges(). The state and value holders are fields, as the code that
 * reaches into them by reflection expects.
 */
package org.gradle.api.provider;

public class Property<T> implements Provider<T> {
    private final State state = new State();
    private final Value value = new Value();

    static class State {
        private boolean disallowChanges;
    }

    static class Value {
        private Object value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        Object current = value.value;
        if (current instanceof Provider) {
            return ((Provider<T>) current).get();
        }
        if (current == null) {
            throw new IllegalStateException("Cannot query the value of this property because it has no value available.");
        }
        return (T) current;
    }

    public void set(T newValue) {
        assign(newValue);
    }

    public void set(Provider<? extends T> provider) {
        assign(provider);
    }

    private void assign(Object newValue) {
        if (state.disallowChanges) {
            throw new IllegalStateException("The value for this property cannot be changed any further.");
        }
        value.value = newValue;
    }

    public void disallowChanges() {
        state.disallowChanges = true;
    }
}
