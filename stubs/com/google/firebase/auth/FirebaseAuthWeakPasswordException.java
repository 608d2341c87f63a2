/* Stand-in for a Firebase Authentication error (see FirebaseAuth). */
package com.google.firebase.auth;

public class FirebaseAuthWeakPasswordException extends FirebaseAuthException {
    public FirebaseAuthWeakPasswordException(String message) {
        super(message);
    }
}
