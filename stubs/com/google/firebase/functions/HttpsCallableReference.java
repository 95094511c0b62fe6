// Stand-in for Cloud Functions for Firebase; every callable fails as unavailable. No registry here serves Firebase.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class HttpsCallableReference {
    HttpsCallableReference() {
    }

    /** No functions server can be reached: the call fails with UNAVAILABLE. */
    public Task<HttpsCallableResult> call(Object data) {
        return Tasks.forException(new FirebaseFunctionsException("UNAVAILABLE"));
    }
}
