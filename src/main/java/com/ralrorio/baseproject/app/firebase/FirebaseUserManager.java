/*
 * Wraps FirebaseAuth email and password accounts behind static calls: a single instance, created
 * by init, holds the auth object and the last known signed-in user. Signup, login and password
 * reset read that instance, so init must have run first; each turns the task outcome into one
 * callback on the listener the caller supplied, if any. The get and set methods instead ask
 * FirebaseAuth for the current user on every call, serving the "id" and "email" keys that
 * FirebaseManager forwards from "user" paths.
 */
package com.ralrorio.baseproject.app.firebase;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrorio.baseproject.app.UserManager;
import com.ralrorio.baseproject.app.data.PropertyManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class FirebaseUserManager {

    /**
     * Set by the constructor through init; the static methods dereference it without a null check.
     */
    private static FirebaseUserManager instance;

    private FirebaseAuth mAuth;

    /**
     * Starts as whoever was signed in when init ran, possibly null, and is refreshed after a
     * successful signup, login or reset email.
     */
    FirebaseUser user;

    /**
     * Private, so init is the only way the instance gets built.
     */
    private FirebaseUserManager() {

        instance = this;

        mAuth = FirebaseAuth.getInstance();

        user = mAuth.getCurrentUser();

    }

    /**
     * Repeated calls keep the first instance.
     */
    public static void init() {
        if (instance == null) {
            instance = new FirebaseUserManager();
        }
    }

    //----------Signup----------
    public static void signup(String email, String password, AppCompatActivity activity, final UserManager.SignupListener listener) {

        // Passing the activity scopes the completion listener to it, so Firebase drops the
        // callback once that activity stops.
        instance.mAuth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // Account created, keep the signed-in user
                    Log.d("FIREBASE_USER", "createUserWithEmail:success");
                    instance.user = instance.mAuth.getCurrentUser();
                    if (listener != null) {
                        listener.onAccountCreated();
                    }
                } else {
                    // Map the failure to the matching listener callback
                    System.out.println("FIREBASE:"+task.getException());
                    if (listener != null) {
                        String error = task.getException().toString();
                        // The failure kind is found by searching the exception's text for a
                        // fragment of its class name; for example, text containing
                        // "FirebaseAuthUserCollisionException" maps to onEmailExists, and any text
                        // without either fragment maps to onError.
                        if (error.indexOf("UserCollision") > 0) {
                            listener.onEmailExists();
                        } else if (error.indexOf("WeakPassword") > 0) {
                            listener.onWeakPassword();
                        } else {
                            listener.onError();
                        }
                    }
                    Log.w("FIREBASE_USER", "createUserWithEmail:failure", task.getException());
                }
            }
        });

    }

    //----------Login----------
    public static void login(String email, String password, AppCompatActivity activity, final UserManager.SigninListener listener) {

        // Only success or failure reaches the listener; the kind of failure is only logged.
        instance.mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, keep the signed-in user
                            Log.d("FIREBASE_USER", "signInWithEmail:success");
                            instance.user = instance.mAuth.getCurrentUser();
                            if (listener != null) {
                                listener.onLoggedIn();
                            }
                        } else {
                            Log.w("FIREBASE_USER", "signInWithEmail:failure", task.getException());
                            if (listener != null) {
                                listener.onError();
                            }
                        }
                    }
                });
    }

    //----------ForgotPassword----------
    public static void forgotPassword(String email, final UserManager.ForgotPasswordListener listener) {
        // Not scoped to an activity, so the callback still arrives after the caller has gone; on
        // success the cached user is refreshed as well.
        instance.mAuth.sendPasswordResetEmail(email).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    // Reset email sent
                    Log.d("FIREBASE_USER", "signInWithEmail:success");
                    instance.user = instance.mAuth.getCurrentUser();
                    if (listener != null) {
                        listener.onEmailSent();
                    }
                } else {
                    Log.w("FIREBASE_USER", "signInWithEmail:failure", task.getException());
                    if (listener != null) {
                        listener.onError();
                    }
                }
            }
        });
    }

    //----------get----------
    public static Object get(String key) {
        // Reads the current user fresh on each call rather than the cached field; the result is
        // null when signed out or for any key other than "id" and "email".
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            if (key.equals("id")) {
                return user.getUid();
            } else if (key.equals("email")) {
                return user.getEmail();
            }
        }
        return null;
    }

    /**
     * Callback form of the read, with ref handed back as the callback's key. Signed out, the
     * listener gets null; signed in with a key other than "id" or "email", it is not called at
     * all.
     */
    public static void get(String key, PropertyManager.PropertyListener listener, String ref) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            if (key.equals("id")) {
                listener.onPropertyReady(ref, user.getUid());
            } else if (key.equals("email")) {
                listener.onPropertyReady(ref, user.getEmail());
            }
        } else {
            listener.onPropertyReady(ref, null);
        }
    }

    //----------Set----------
    public static void set(String key, final Object value, final PropertyManager.ListenerRegistration listenerRegistration) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // The listener is notified once: with the value when the email update succeeds, else with
        // null. Signed out, or for any key but "email", it only gets null.
        if (user != null && key.equals("email")) {
            user.updateEmail(value.toString()).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (listenerRegistration != null) {
                        listenerRegistration.notify(task.isSuccessful() ? value : null);
                    }
                }
            });
        } else if (listenerRegistration != null) {
            listenerRegistration.notify(null);
        }
    }

    //----------Logout----------
    public static void logout() {
        // Signs out of FirebaseAuth only; the cached user field keeps its previous value.
        FirebaseAuth.getInstance().signOut();
    }

}
