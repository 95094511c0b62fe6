// Stand-in for Cloud Functions for Firebase; never produced, since every call fails. No registry here serves Firebase.
package com.google.firebase.functions;

public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
