package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.operation.ObjectStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * ObjectStore kept in memory: one value per key, a later put replaces the earlier one, values()
 * returns a copy in insertion order.
 */
public class MapObjectStore implements ObjectStore {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public synchronized int size() {
        return values.size();
    }

    @Override
    public synchronized void clear() {
        values.clear();
    }

    @Override
    public synchronized void put(String key, Object event) {
        values.put(key, event);
    }

    @Override
    public synchronized Collection<Object> values() {
        return new ArrayList<>(values.values());
    }
}
