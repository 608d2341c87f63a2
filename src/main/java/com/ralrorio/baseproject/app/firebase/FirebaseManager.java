/*
 * Routes dotted property paths to Firebase services by their second segment: "firestore" goes to
 * FirestoreManager, "user" to FirebaseUserManager, and "fcm" with subkey "token" to the
 * instance-id token lookup. Every public method splits the path on dots the same way and never
 * reads the first segment, so "x.firestore.a.b" reaches Firestore with the whole token array.
 * FirestoreManager.prepare runs before every Firestore call here. Results come back either
 * directly (the one-argument get) or through the PropertyListener or ListenerRegistration the
 * caller passes in.
 */
package com.ralrorio.baseproject.app.firebase;

import android.content.Context;

import com.ralrorio.baseproject.app.data.PropertyManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class FirebaseManager {

    /**
     * Only Firestore paths act here; root and type are handed on together with the full token
     * array.
     */
    public static void add(Object root, String type, String path) {
        String[] tokens = path.split("\\.");
        if (tokens[1].equals("firestore")) {
            FirestoreManager.prepare();
            FirestoreManager.add(root, type, tokens);
        } else if (tokens[1].equals("user")){

        }
    }

    /**
     * Synchronous read: for Firestore it returns the value only if the listener fired before get
     * returned, otherwise the path string itself, so a result equal to the path means no value was
     * ready. User paths read the signed-in user's field, and other services yield null.
     */
    public static Object get(String path) {
        String[] tokens = path.split("\\.");
        if (tokens[1].equals("firestore")) {
            FirestoreManager.prepare();
            // The value is read at once when Firestore already has it (its task has completed).
            final Object[] data = new Object[1];
            FirestoreManager.get(tokens, new PropertyManager.PropertyListener() {
                @Override
                public void onPropertyReady(String key, Object value) {
                    data[0] = value;
                }
            }, null);
            if (data[0] != null) {
                return data[0];
            }
            return path;
        } else if (tokens[1].equals("user")) {
            return FirebaseUserManager.get(tokens[2]);
        }
        return null;
    }

    public static void set(String path, Object value, PropertyManager.ListenerRegistration listenerRegistration) {
        String[] tokens = path.split("\\.");
        if (tokens[1].equals("firestore")) {
            FirestoreManager.prepare();
            FirestoreManager.set(tokens, value, listenerRegistration);
        } else if (tokens[1].equals("user")) {
            FirebaseUserManager.set(tokens[2], value, listenerRegistration);
        }
    }

    /**
     * Asynchronous read: the listener receives key as its first argument. The fcm branch answers
     * only for the "token" subkey, and context is not read.
     */
    public static void get(String path, Context context, PropertyManager.PropertyListener listener, String key) {
        String[] tokens = path.split("\\.");
        if (tokens[1].equals("fcm")) {
            if (tokens[2].equals("token")) {
                getFcmToken(tokens, listener, key);
            }
        } else if (tokens[1].equals("firestore")) {
            FirestoreManager.prepare();
            FirestoreManager.get(tokens, listener, key);
        } else if (tokens[1].equals("user")) {
            FirebaseUserManager.get(tokens[2], listener, key);
        }
    }

    /**
     * The token is delivered from the task's completion callback rather than returned.
     */
    static private void getFcmToken(String[] tokens, final PropertyManager.PropertyListener listener, final String key) {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                // On failure the listener gets null, so a caller waiting on this key is answered.
                if (!task.isSuccessful()) {
                    if (listener != null) {
                        listener.onPropertyReady(key, null);
                    }
                    return;
                }
                if (listener != null) {
                    String token = task.getResult().getToken();
                    listener.onPropertyReady(key, token);
                }
            }
        });
    }

    public interface FirebaseListener {
        void onDataReady(Object doc);
        void onDataFailed();
    }

    /**
     * Deletion is handled for Firestore paths only; other services are ignored.
     */
    public static void delete(String path) {
        String[] tokens = path.split("\\.");
        if (tokens[1].equals("firestore")) {
            FirestoreManager.prepare();
            FirestoreManager.delete(tokens);
        }
    }

}
