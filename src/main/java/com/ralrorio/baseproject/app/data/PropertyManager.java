/*
 * Keeps "@app." values in one static map for the whole process. Element prefixes go to
 * CustomApplication.instance.currentActivity, so while no activity is on screen, element reads
 * give null and element writes are dropped. Firebase paths skip both and go to FirebaseManager,
 * either synchronously through get(String) or through a listener.
 */
package com.ralrorio.baseproject.app.data;

import android.content.Context;

import com.ralrorio.baseproject.app.firebase.FirebaseManager;
import com.ralrorio.baseproject.gui.activities.BaseActivity;
import com.ralrorio.baseproject.util.Util;
import com.nicogamer.apliarte.CustomApplication;

import java.util.HashMap;

/**
 * Resolves property values: "@firebase." paths through FirebaseManager, "@element.", "@wrapper."
 * and "@section." through the activity on screen, "@app." from the app's own store; anything else
 * is a literal and comes back as itself, a numeric text as a number.
 */
public class PropertyManager {

    public interface PropertyListener {
        void onPropertyReady(String key, Object value);
    }

    public interface ListenerRegistration {
        void notify(Object value);
    }

    static final HashMap<String, Object> appProperties = new HashMap<>();

    /**
     * A null value skips the Firebase check and resolves to null.
     */
    public static Object get(String value) {
        if (value != null && value.startsWith("@firebase.")) {
            return FirebaseManager.get(value);
        }
        return resolve(value);
    }

    public static void get(Object value, Context context, PropertyListener listener, String key) {
        if (value instanceof String && ((String) value).startsWith("@firebase.")) {
            FirebaseManager.get((String) value, context, listener, key);
        } else {
            // Non-Firebase values answer the listener at once, on the calling thread, with the
            // same resolution the synchronous get uses.
            listener.onPropertyReady(key, resolve(value));
        }
    }

    /**
     * Hands the key itself back, unresolved.
     */
    public static void getKey(String value, Context context, PropertyListener listener, String key) {
        listener.onPropertyReady(key, value);
    }

    public static void set(String key, Object value, ListenerRegistration registration, Context context) {
        if (key.startsWith("@firebase.")) {
            FirebaseManager.set(key, value, registration);
            // Firebase keys return here, so this method never notifies the registration for them
            // itself.
            return;
        }
        BaseActivity activity = CustomApplication.instance.currentActivity;
        if (key.startsWith("@app.")) {
            appProperties.put(key, value);
        } else if (isElement(key) && activity != null) {
            // Elements only take text, so the value is passed through toString; for example, 5
            // becomes "5".
            activity.setElementProperty(key, value != null ? value.toString() : null);
        } else {
            // Unknown prefixes, and element keys with no activity, store nothing; the registration
            // is then told null rather than the rejected value.
            value = null;
        }
        if (registration != null) {
            registration.notify(value);
        }
    }

    private static Object resolve(Object value) {
        // Values that are not text, null included, come back unchanged.
        if (!(value instanceof String)) {
            return value;
        }
        String text = (String) value;
        if (text.startsWith("@app.")) {
            return appProperties.get(text);
        }
        if (isElement(text)) {
            BaseActivity activity = CustomApplication.instance.currentActivity;
            return activity != null ? activity.getElementProperty(text) : null;
        }
        // The integer check runs before the numeric one, so "5" comes back as Integer 5 rather
        // than a double; text that fails both, such as "texto", comes back as itself.
        if (Util.isInteger(text)) {
            return Integer.parseInt(text);
        }
        return Util.isNumeric(text) ? Double.parseDouble(text) : text;
    }

    private static boolean isElement(String key) {
        // "@section." counts as an element key here, so it reaches the activity's element getter
        // and setter just as "@element." and "@wrapper." do.
        return key.startsWith("@element.") || key.startsWith("@wrapper.") || key.startsWith("@section.");
    }
}
