/*
 * Stand-in for Firebase Authentication (a sign-in service that can't be had here): accounts by
 * email and password kept in memory, the signed-in user, sign-out and password reset.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.UUID;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    final HashMap<String, FirebaseUser> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (email == null || !email.contains("@")) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The email address is badly formatted."));
        }
        if (accounts.containsKey(email)) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("The email address is already in use."));
        }
        if (password == null || password.length() < 6) {
            return Tasks.forException(new FirebaseAuthWeakPasswordException("The password must be 6 characters long or more."));
        }
        FirebaseUser user = new FirebaseUser(this, UUID.randomUUID().toString(), email, password);
        accounts.put(email, user);
        currentUser = user;
        // The task is already complete when returned, unlike Firebase, whose task finishes after a
        // server call.
        return Tasks.forResult(new AuthResult(user));
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(email);
        if (user == null) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("There is no user with this email."));
        }
        if (!user.password.equals(password)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The password is invalid."));
        }
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        if (!accounts.containsKey(email)) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("There is no user with this email."));
        }
        return Tasks.forResult(null);
    }

    public void signOut() {
        currentUser = null;
    }
}
