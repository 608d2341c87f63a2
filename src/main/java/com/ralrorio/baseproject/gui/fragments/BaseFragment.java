/*
 * Base for page fragments: it ties a fragment to its Page, serves as event caller and click
 * listener, and offers one kind of element property, the text of a TextView found by its id name.
 * The static helpers take any root view, so BaseDialogFragment reuses them on its own layout.
 */
package com.ralrorio.baseproject.gui.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralrorio.baseproject.app.Event;
import com.ralrorio.baseproject.app.Page;
import com.ralrorio.baseproject.util.Util;

/**
 * A page's fragment. Element properties "<view id>.text" read and set the text of the page's
 * views; subclasses add their own.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener, Event.EventCaller {

    public View v;
    public Page page;

    public void setPage(Page page) {
        this.page = page;
    }

    /**
     * True when the fragment handled the back press itself.
     */
    public boolean onBackPressed() {
        return false;
    }

    public abstract void refresh(String params);

    public void setAsButton(View view) {
        Util.setAsButton(view, this, null);
    }

    public Object getElementProperty(String property) {
        return getViewProperty(v, property);
    }

    public void setElementProperty(String component, String value) {
        setViewProperty(v, component, value);
    }

    static TextView findText(View root, String property) {
        // After the prefix is removed, the property must be exactly "<id>.text":
        // "botonpaginaweb1.text" splits into two tokens and passes, while "a.b.text" or "a.url"
        // give null.
        String[] tokens = property.split("\\.");
        if (root == null || tokens.length != 2 || !tokens[1].equals("text")) {
            return null;
        }
        // Ids are looked up by name in the app package at run time; getIdentifier returns 0 for an
        // unknown name such as "nothing", and that ends in null.
        int id = root.getResources().getIdentifier(tokens[0], "id", root.getContext().getPackageName());
        View view = id != 0 ? root.findViewById(id) : null;
        return view instanceof TextView ? (TextView) view : null;
    }

    public static Object getViewProperty(View root, String property) {
        // replace strips "@element." wherever it occurs. "@wrapper.toolbar.title" keeps its
        // prefix, splits into three tokens and so gives null here.
        TextView view = findText(root, property.replace("@element.", ""));
        return view != null ? view.getText().toString() : null;
    }

    public static void setViewProperty(View root, String property, String value) {
        TextView view = findText(root, property.replace("@element.", ""));
        if (view != null) {
            // A missing view, or one that is not a TextView, is ignored without error.
            view.setText(value);
        }
    }
}
