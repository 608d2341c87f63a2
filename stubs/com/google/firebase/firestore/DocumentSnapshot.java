/* Stand-in for Firestore's document snapshot (see FirebaseFirestore). */
package com.google.firebase.firestore;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class DocumentSnapshot {

    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data != null ? new HashMap<>(data) : null;
    }

    public String getId() {
        return id;
    }

    public boolean exists() {
        return data != null;
    }

    public boolean contains(String field) {
        return data != null && data.containsKey(field);
    }

    public Object get(String field) {
        return data != null ? data.get(field) : null;
    }

    /** A copy of the fields, or null when the document does not exist. */
    public Map<String, Object> getData() {
        return data != null ? new HashMap<>(data) : null;
    }

    /** A new T whose public fields take the document's values of the same names. */
    public <T> T toObject(Class<T> type) {
        // An object is returned even when fields are left unset, and values are set without
        // checking that their type suits the field.
        if (data == null) {
            return null;
        }
        try {
            T object = type.getDeclaredConstructor().newInstance();
            // Only public fields are filled here, while Firestore's mapper also uses public
            // setters and getters.
            for (Field field : type.getFields()) {
                Object value = data.get(field.getName());
                if (value instanceof Number && field.getType() != Object.class && field.getType() != Number.class) {
                    Number number = (Number) value;
                    Class<?> t = field.getType();
                    // Numbers are narrowed without a range check, whereas Firestore throws when a
                    // value is out of range for an int field.
                    value = t == int.class || t == Integer.class ? (Object) number.intValue()
                            : t == long.class || t == Long.class ? (Object) number.longValue()
                            : t == float.class || t == Float.class ? (Object) number.floatValue()
                            : (Object) number.doubleValue();
                }
                if (value != null) {
                    field.set(object, value);
                }
            }
            return object;
        } catch (Exception e) {
            throw new RuntimeException("Could not map document " + id + " to " + type.getName(), e);
        }
    }

    @Override
    public String toString() {
        return id + "=" + (data != null ? new TreeMap<>(data) : null);
    }
}
