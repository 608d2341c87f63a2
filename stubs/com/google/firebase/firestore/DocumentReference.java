/* Stand-in for Firestore's document reference (see FirebaseFirestore): reads and writes in memory. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class DocumentReference {

    final FirebaseFirestore db;
    final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(db, path + "/" + name);
    }

    DocumentSnapshot snapshot() {
        synchronized (db) {
            return new DocumentSnapshot(getId(), db.documents.get(path));
        }
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(snapshot());
    }

    public Task<Void> set(Map<String, Object> data) {
        return write(new HashMap<String, Object>(), data);
    }

    /**
     * options is ignored and every given field is merged, whereas Firestore's
     * SetOptions.mergeFields writes only the named fields.
     */
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        Map<String, Object> old = db.documents.get(path);
        return write(old != null ? new HashMap<>(old) : new HashMap<String, Object>(), data);
    }

    /** Changes fields of an existing document; fails when there is no such document. */
    public Task<Void> update(Map<String, Object> data) {
        Map<String, Object> old = db.documents.get(path);
        if (old == null) {
            return Tasks.forException(new FirebaseFirestoreException("No document to update: " + path));
        }
        return write(new HashMap<>(old), data);
    }

    public Task<Void> update(String field, Object value) {
        Map<String, Object> data = new HashMap<>();
        data.put(field, value);
        return update(data);
    }

    public Task<Void> delete() {
        db.write(path, null);
        return Tasks.forResult(null);
    }

    private Task<Void> write(Map<String, Object> document, Map<String, Object> data) {
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            // Any FieldValue removes the field here, whereas Firestore deletes only for
            // FieldValue.delete() and applies others such as increment.
            if (entry.getValue() instanceof FieldValue) {
                document.remove(entry.getKey());
            } else {
                document.put(entry.getKey(), entry.getValue());
            }
        }
        db.write(path, document);
        return Tasks.forResult(null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return db.listen(new Callable<DocumentSnapshot>() {
            @Override
            public DocumentSnapshot call() {
                return snapshot();
            }
        }, listener);
    }
}
