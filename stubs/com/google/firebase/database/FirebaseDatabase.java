// Stand-in for Firebase Realtime Database. The tree is one JSON file in the app's own
// storage, named by the system property firebase.database.file (default: firebase_database.json in the app's
// files dir). Runs and tests write the data they need into it first. No registry here serves Firebase.
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private final File file;

    private FirebaseDatabase(File file) {
        this.file = file;
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            File filesDir = FirebaseApp.getInstance().getApplicationContext().getFilesDir();
            instance = new FirebaseDatabase(new File(System.getProperty("firebase.database.file",
                    new File(filesDir, "firebase_database.json").getPath())));
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    private JsonObject root() throws IOException {
        if (!file.exists()) return new JsonObject();
        try (Reader reader = new FileReader(file)) {
            JsonElement root = JsonParser.parseReader(reader);
            return root.isJsonObject() ? root.getAsJsonObject() : new JsonObject();
        }
    }

    synchronized JsonElement read(String path) throws IOException {
        JsonElement node = root();
        for (String part : path.split("/")) {
            node = node != null && node.isJsonObject() ? node.getAsJsonObject().get(part) : null;
        }
        return node;
    }

    synchronized void write(String path, Object value) throws IOException {
        JsonObject root = root();
        JsonObject node = root;
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(node.get(parts[i]) instanceof JsonObject)) node.add(parts[i], new JsonObject());
            node = node.getAsJsonObject(parts[i]);
        }
        if (value == null) node.remove(parts[parts.length - 1]);
        else node.add(parts[parts.length - 1], new Gson().toJsonTree(value));
        try (Writer writer = new FileWriter(file)) {
            writer.write(root.toString());
        }
    }
}
