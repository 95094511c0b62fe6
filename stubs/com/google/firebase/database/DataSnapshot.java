// Stand-in for Firebase Realtime Database. Values map onto model classes with Gson, by field name. No registry here serves Firebase.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.ToNumberPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private static final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private final JsonElement value;

    DataSnapshot(JsonElement value) {
        this.value = value;
    }

    public boolean exists() {
        return value != null && !value.isJsonNull();
    }

    public DataSnapshot child(String path) {
        JsonElement node = value;
        for (String part : path.split("/")) {
            node = node != null && node.isJsonObject() ? node.getAsJsonObject().get(part) : null;
        }
        return new DataSnapshot(node);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value != null && value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : ((JsonObject) value).entrySet()) children.add(new DataSnapshot(e.getValue()));
        }
        return children;
    }

    /** String, Boolean, Long, Double, Map or List, as the real snapshot gives; null when absent. */
    public Object getValue() {
        return exists() ? gson.fromJson(value, Object.class) : null;
    }

    public <T> T getValue(Class<T> valueType) {
        return exists() ? gson.fromJson(value, valueType) : null;
    }
}
