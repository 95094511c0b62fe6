// Stand-in for FirebaseApp (firebase-common). No registry here serves Firebase.
package com.google.firebase;

import android.content.Context;

/** Holds the application context that the other Firebase stand-ins work in. */
public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process. Make sure to call FirebaseApp.initializeApp(Context) first.");
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
