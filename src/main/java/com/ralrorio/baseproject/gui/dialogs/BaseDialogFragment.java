/*
 * Inflates the layout whose resource id arrives in the arguments under LAYOUT, then walks the
 * inflated tree once, wiring a click handler on each view whose id has an onclick event. A click
 * does not run the event here; it passes the raw event data to the DialogListener. If no listener
 * has been set by the time of the click, the click does nothing. isActive goes false when the
 * dialog is dismissed.
 */
package com.ralrorio.baseproject.gui.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.ralrorio.baseproject.app.Event;
import com.ralrorio.baseproject.gui.fragments.BaseFragment;

/**
 * A modal dialog showing one layout. A view whose id has an "<id>.onclick" event in the events
 * asset sends that event through the listener when clicked.
 */
public class BaseDialogFragment extends DialogFragment {

    static final String LAYOUT = "layout";

    public boolean isActive;
    DialogListener listener;
    View v;

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must carry LAYOUT, as DialogFactory sets it. v is kept so that element
        // properties can reach the inflated views later.
        v = inflater.inflate(getArguments().getInt(LAYOUT), container, false);
        setEvents(v);
        return v;
    }

    private void setEvents(View view) {
        // Views without an id get no handler, but their children are still visited below.
        if (view.getId() != View.NO_ID) {
            // The event is looked up once, at wiring time, by the view's resource entry name; for
            // example, an id botonpaginaweb1 looks up "botonpaginaweb1.onclick".
            final Object event = Event.getEvent(getResources().getResourceEntryName(view.getId()) + ".onclick", getContext());
            if (event != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clicked) {
                        if (listener != null) {
                            listener.onEvent(event);
                        }
                    }
                });
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setEvents(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        isActive = false;
        super.onDismiss(dialog);
    }

    /**
     * Gives null before onCreateView has run, because v is still unset and findText rejects a null
     * root.
     */
    public Object getElementProperty(String property) {
        return BaseFragment.getViewProperty(v, property);
    }

    public void setElementProperty(String property, String value) {
        BaseFragment.setViewProperty(v, property, value);
    }
}
