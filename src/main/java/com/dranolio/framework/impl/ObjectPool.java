package com.dranolio.framework.impl;

import java.util.ArrayList;
import java.util.List;

// Reuses objects up to a fixed number; creates new ones through the factory when empty
public class ObjectPool<T> {
    private final List<T> pool;
    private final Factory<T> factory;
    private final int maxSize;

    public ObjectPool(Factory<T> factory, int maxSize) {
        this.factory = factory;
        this.maxSize = maxSize;
        pool = new ArrayList<>(maxSize);
    }

    /**
     * Returns the most recently released object, or a new one from the factory when the pool is
     * empty.
     */
    public T acquire() {
        return pool.size() == 0 ? factory.create() : pool.remove(pool.size()-1);
    }

    /**
     * Objects beyond maxSize are dropped. Duplicates are not checked, so one object released twice
     * can be handed out twice.
     */
    public void release(T element) {
        if(pool.size() < maxSize) {
            pool.add(element);
        }
    }

    public interface Factory<T> {
        T create();
    }
}
