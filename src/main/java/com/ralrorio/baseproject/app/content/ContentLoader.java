package com.ralrorio.baseproject.app.content;

import android.widget.ImageView;

import com.ralrorio.baseproject.app.firebase.FirestoreManager;

/**
 * Shows a source in an ImageView; a "@firebase.firestore." field is kept live, so a new value in
 * the document shows without another call.
 */
public class ContentLoader {

    static final String FIRESTORE = "@firebase.firestore.";

    public static void add(String key, String source, ImageView view) {
        // A null source loads nothing and leaves the view untouched.
        if (source == null) {
            return;
        }
        Content content = new Content(key, view);
        if (source.startsWith(FIRESTORE)) {
            FirestoreManager.prepare();
            // The path after the prefix goes on: "@firebase.firestore.arte.logo.icono" reads
            // "arte.logo.icono".
            FirestoreManager.read(content, source.substring(FIRESTORE.length()));
        } else {
            content.setSource(source);
            content.load();
        }
    }
}
