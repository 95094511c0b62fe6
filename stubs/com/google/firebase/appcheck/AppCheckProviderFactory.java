// Stand-in for Firebase App Check. No registry here serves Firebase.
package com.google.firebase.appcheck;

public interface AppCheckProviderFactory {
}
