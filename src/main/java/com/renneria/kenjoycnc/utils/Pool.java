/*
 * A synchronized free list that hands back the most recently freed object first. When the list is
 * empty it calls newObject while holding the pool's lock. free resets an object only when it keeps
 * it, so a dropped object is left as it was.
 */
package com.renneria.kenjoycnc.utils;

import java.util.ArrayList;

/**
 * Keeps up to max freed objects for reuse. Objects freed while the pool is full, or after
 * shutdown, are dropped.
 */
public abstract class Pool<T extends Pool.Poolable> {

    public interface Poolable {
        /** Called when the object goes back into the pool. */
        void reset();

        /** Drops the arrays and objects the instance holds. */
        void clearReferences();
    }

    public final int max;
    private final ArrayList<T> freeObjects;
    private boolean shutdown;

    public Pool(int initialCapacity, int max) {
        this.max = max;
        freeObjects = new ArrayList<T>(initialCapacity);
    }

    protected abstract T newObject();

    /** A free object when there is one, otherwise a new one. */
    public synchronized T obtain() {
        if (freeObjects.isEmpty()) {
            return newObject();
        }
        return freeObjects.remove(freeObjects.size() - 1);
    }

    public synchronized void free(T object) {
        if (object == null) {
            throw new IllegalArgumentException("object cannot be null.");
        }
        // With max 0 nothing is ever kept, and since shutdown is never undone, every object freed
        // after it is dropped.
        if (shutdown || freeObjects.size() >= max) {
            return;
        }
        object.reset();
        freeObjects.add(object);
    }

    /** Number of objects waiting to be reused. */
    public synchronized int getFree() {
        return freeObjects.size();
    }

    /**
     * Unlike shutdown, the pool keeps accepting freed objects afterwards.
     */
    public synchronized void clear() {
        freeObjects.clear();
    }

    /** Empties the pool and stops keeping freed objects. */
    public synchronized void shutdown() {
        shutdown = true;
        freeObjects.clear();
    }
}
