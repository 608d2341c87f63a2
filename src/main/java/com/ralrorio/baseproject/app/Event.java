package com.ralrorio.baseproject.app;

import android.content.Context;
import android.content.Intent;

import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.gui.activities.BaseActivity;
import com.ralrorio.baseproject.gui.activities.Main_wrapperActivity;
import com.ralrorio.baseproject.util.JsonUtil;
import com.ralrorio.baseproject.util.Util;
import com.nicogamer.apliarte.CustomApplication;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An event of the events asset (or JSON text from a web link): one action object, or an array of
 * them run in order. Each action object holds one of:
 * "page" (open that page; "keepInHistory": false keeps it out of the back stack),
 * "browser" (open that address), "dialog" (show that modal), "property" with "value" (set a
 * property), "refresh" (refresh the page shown); "preventWebNavigation": true stops a web link.
 */
public class Event {

    public static final String EVENTS_ASSET = "events.json";

    /**
     * Has no methods; it only carries the caller through to showModal.
     */
    public interface EventCaller {
    }

    public interface EventListener {
        void onSuccess();
        void onFailed();
    }

    /**
     * Stays null when data is null; execute then reports onFailed.
     */
    JSONArray actions;
    EventCaller caller;
    Context context;

    public Event(Object data, EventCaller caller, Context context) {
        this.caller = caller;
        this.context = context;
        if (data instanceof JSONArray) {
            actions = (JSONArray) data;
        } else if (data != null) {
            actions = Util.intoJSONArray(data.toString());
        }
    }

    /**
     * The event stored under a dotted key of the events asset, or null when there is none.
     */
    public static Object getEvent(String key, Context context) {
        JSONObject events = Util.openJSON(context, EVENTS_ASSET);
        return events != null ? JsonUtil.get(events, key) : null;
    }

    public boolean shouldPreventWebNavigation() {
        // With no actions, nothing stops navigation.
        for (int i = 0; actions != null && i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            if (action != null && action.optBoolean("preventWebNavigation")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the actions in order; the listener hears onFailed when there is nothing to run or an
     * action could not be run, otherwise onSuccess.
     */
    public void execute(EventListener listener) {
        // Starts false when there are no actions, so the loop is skipped and onFailed is heard.
        // The loop stops at the first failing action, and the ones after it never run.
        boolean done = actions != null;
        for (int i = 0; done && i < actions.length(); i++) {
            done = run(actions.optJSONObject(i));
        }
        if (listener != null) {
            if (done) {
                listener.onSuccess();
            } else {
                listener.onFailed();
            }
        }
    }

    private boolean run(JSONObject action) {
        // An array item that is not an object, which optJSONObject gives as null, counts as a
        // failure.
        if (action == null) {
            return false;
        }
        BaseActivity activity = CustomApplication.instance.currentActivity;
        // Keys are tried in this order, so an action holding several keys runs only the first that
        // matches.
        if (action.has("page")) {
            Page page = new Page(action.optString("page"), action.optBoolean("keepInHistory", true));
            // An unknown page name fails here and leaves nextPage and the screen as they were. The
            // fragment built for this check is thrown away.
            if (page.getFragment() == null) {
                return false;
            }
            // Set in both branches; a wrapper started below takes its page from here.
            CustomApplication.instance.nextPage = page;
            if (activity != null) {
                activity.loadPage(page);
            } else {
                // The context may be the application, which needs a new task to start an activity.
                context.startActivity(new Intent(context, Main_wrapperActivity.class)
                        .putExtra("loadPage", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else if (action.has("browser")) {
            CustomApplication.instance.openBrowser(action.optString("browser"));
        } else if (action.has("dialog") && activity != null) {
            activity.showModal(action, caller);
        } else if (action.has("property")) {
            // A JSON null becomes a Java null, not JSONObject.NULL.
            PropertyManager.set(action.optString("property"),
                    action.isNull("value") ? null : action.opt("value"), null, context);
        } else if (action.has("refresh") && activity != null) {
            activity.refresh(action.optString("refresh"));
        } else {
            return false;
        }
        return true;
    }
}
