// Stand-in for Cloud Functions for Firebase. No registry here serves Firebase.
package com.google.firebase.functions;

public class FirebaseFunctionsException extends Exception {
    FirebaseFunctionsException(String message) {
        super(message);
    }
}
