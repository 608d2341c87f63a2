/* Stand-in for Firestore's collection reference (see FirebaseFirestore). */
package com.google.firebase.firestore;

import java.util.UUID;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path);
    }

    /** The collection's path, "collection/document/collection". */
    public String getPath() {
        return path;
    }

    public DocumentReference document(String id) {
        return new DocumentReference(db, path + "/" + id);
    }

    /** A document with a new generated id. */
    public DocumentReference document() {
        // The id is 20 lowercase hex characters, while Firestore's mix letter cases.
        return document(UUID.randomUUID().toString().replace("-", "").substring(0, 20));
    }
}
