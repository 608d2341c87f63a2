package com.ralrorio.baseproject.app;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.ralrorio.baseproject.gui.fragments.Pagina2Fragment;
import com.ralrorio.baseproject.gui.fragments.VideosFragment;

/**
 * A page of the app, known by its name: its fragment, its place in the history and its events.
 */
public class Page {

    String name;
    boolean keepInHistory;

    public Page(String name, boolean keepInHistory) {
        this.name = name;
        this.keepInHistory = keepInHistory;
    }

    public String getName() {
        return name;
    }

    /**
     * A new fragment for this page, or null for a name that the app has no page for.
     */
    public Fragment getFragment() {
        // name must not be null: a switch on a null String throws NullPointerException. Event
        // passes "" for a missing name, and that falls to null.
        switch (name) {
            case "videos":
                // A new fragment on every call.
                return new VideosFragment();
            case "pagina2":
                return new Pagina2Fragment();
        }
        return null;
    }

    public boolean keepInHistory() {
        return keepInHistory;
    }

    /**
     * The event "<page name>.<event name>" of the events asset, or null when the page has none.
     */
    public Event getEvent(String eventName, Event.EventCaller caller, Context context) {
        // For example, page "videos" and event "onloaded" look up "videos.onloaded".
        Object data = Event.getEvent(name + "." + eventName, context);
        return data != null ? new Event(data, caller, context) : null;
    }
}
