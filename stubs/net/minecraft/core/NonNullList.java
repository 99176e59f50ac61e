// Stand-in for Minecraft 1.20.1's NonNullList: a fixed-size list that refuses null.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Objects;

public class NonNullList<E> extends AbstractList<E> {
    private final Object[] items;

    private NonNullList(int size, E defaultValue) {
        this.items = new Object[size];
        Arrays.fill(items, Objects.requireNonNull(defaultValue));
    }

    /** withSize */
    public static <E> NonNullList<E> m_122780_(int size, E defaultValue) { return new NonNullList<>(size, defaultValue); }

    @SuppressWarnings("unchecked")
    @Override public E get(int index) { return (E) items[index]; }

    @Override public E set(int index, E value) {
        E old = get(index);
        items[index] = Objects.requireNonNull(value);
        return old;
    }

    /**
     * There is no clear override: AbstractList's clear throws here, whereas Minecraft's refills
     * each slot with the default value.
     */
    @Override public int size() { return items.length; }
}
