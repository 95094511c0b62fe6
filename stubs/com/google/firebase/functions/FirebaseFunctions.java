// Stand-in for Cloud Functions for Firebase; every callable fails as unavailable. No registry here serves Firebase.
package com.google.firebase.functions;

public class FirebaseFunctions {
    private static final FirebaseFunctions instance = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() {
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference();
    }
}
