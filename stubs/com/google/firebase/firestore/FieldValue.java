/* Stand-in for Firestore's field sentinels (see FirebaseFirestore): delete() removes a field. */
package com.google.firebase.firestore;

public class FieldValue {

    private static final FieldValue DELETE = new FieldValue();

    public static FieldValue delete() {
        return DELETE;
    }
}
