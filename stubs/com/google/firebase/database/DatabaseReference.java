package com.google.firebase.database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a Firebase Realtime Database node (temporary, to be replaced by the svc-stubs
 * branch): setValue stores the value under its path in memory.
 */
public class DatabaseReference {
    static final Map<String, Object> VALUES = new ConcurrentHashMap<>();
    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(path + "/" + name);
    }

    public void setValue(Object value) {
        VALUES.put(path, value);
    }
}
