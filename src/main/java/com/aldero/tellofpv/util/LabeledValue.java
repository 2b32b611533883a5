/*
 * Pairs a display label with a value: toString shows only the label, while equals and hashCode use
 * only the value, so two entries with different labels but equal values count as equal.
 */
package com.aldero.tellofpv.util;

import java.util.Objects;

public class LabeledValue<T> {
    private Object label;
    private T value;

    public LabeledValue(Object label, T value) {
        this.label = label;
        this.value = value;
    }

    /**
     * With withSelfId each argument becomes its own value, otherwise its array index does, so
     * wrapAll(false, "a", "b") gives labels "a", "b" with values 0 and 1.
     */
    public static LabeledValue[] wrapAll(boolean withSelfId, Object... values) {
        LabeledValue[] wrapped = new LabeledValue[values.length];
        for (int i = 0; i < values.length; i++)
            wrapped[i] = new LabeledValue(values[i], withSelfId ? values[i] : i);
        return wrapped;
    }

    public T getValue() {
        return value;
    }

    public Object getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LabeledValue<?> that = (LabeledValue<?>) o;
        return Objects.equals(this.value, that.value);
    }

    @Override
    public int hashCode() {

        return Objects.hash(value);
    }

    @Override
    public String toString() {
        return String.valueOf(label);
    }
}
