/*
 * Stand-in for Firebase's Firestore client (no Firestore server can be had here): documents kept in
 * memory by path ("collection/document/collection/document"), snapshot listeners that hear the
 * current state at once and again on every change, on the main thread.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.Callable;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Listener<?>> listeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    /** Stores data at path (null removes the document) and tells the listeners that see a change. */
    synchronized void write(String path, Map<String, Object> data) {
        if (data == null) {
            documents.remove(path);
        } else {
            documents.put(path, data);
        }
        for (Listener<?> listener : new ArrayList<>(listeners)) {
            listener.check();
        }
    }

    synchronized <T> ListenerRegistration listen(Callable<T> snapshot, EventListener<T> eventListener) {
        final Listener<T> listener = new Listener<>(snapshot, eventListener);
        listeners.add(listener);
        listener.check();
        return new ListenerRegistration() {
            @Override
            public void remove() {
                synchronized (FirebaseFirestore.this) {
                    listeners.remove(listener);
                }
            }
        };
    }

    private class Listener<T> {
        final Callable<T> snapshot;
        final EventListener<T> eventListener;
        String last;

        Listener(Callable<T> snapshot, EventListener<T> eventListener) {
            this.snapshot = snapshot;
            this.eventListener = eventListener;
        }

        void check() {
            try {
                final T value = snapshot.call();
                String state = String.valueOf(value);
                // Change is judged only by the snapshot's toString text, so two different states
                // that print alike raise no event.
                if (Objects.equals(state, last)) {
                    return;
                }
                last = state;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listeners.contains(Listener.this)) {
                            eventListener.onEvent(value, null);
                        }
                    }
                });
            } catch (Exception e) {
                // Failures are only printed here; Firestore passes listener failures to onEvent as
                // its error argument, and this stub never passes one.
                e.printStackTrace();
            }
        }
    }
}
