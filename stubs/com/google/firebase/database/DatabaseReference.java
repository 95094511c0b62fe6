// Stand-in for Firebase Realtime Database. No registry here serves Firebase.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path + "/" + pathString);
    }

    /** Reads the node once and answers on the main thread, after this call returns. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            DataSnapshot snapshot;
            try {
                snapshot = new DataSnapshot(database.read(path));
            } catch (Exception e) {
                listener.onCancelled(DatabaseError.fromException(e));
                return;
            }
            listener.onDataChange(snapshot);
        });
    }

    /** Writes the value (mapped with Gson) at this node; null removes the node. */
    public Task<Void> setValue(Object value) {
        try {
            database.write(path, value);
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
