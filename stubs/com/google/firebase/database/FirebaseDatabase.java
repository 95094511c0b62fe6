package com.google.firebase.database;

/**
 * Stand-in for the Firebase Realtime Database client (temporary, to be replaced by the svc-stubs
 * branch). Values are kept in this process only.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }
}
