/* Stand-in for Firestore's snapshot listener type (see FirebaseFirestore). */
package com.google.firebase.firestore;

import javax.annotation.Nullable;

public interface EventListener<T> {
    void onEvent(@Nullable T value, @Nullable FirebaseFirestoreException error);
}
