/* Stand-in for Firebase Authentication's errors (see FirebaseAuth); subclasses name the cause. */
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
    public FirebaseAuthException(String message) {
        super(message);
    }
}
