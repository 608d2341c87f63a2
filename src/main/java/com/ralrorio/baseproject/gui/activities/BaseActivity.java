/*
 * Hosts one content fragment at a time and navigates between Page objects. loadPage swaps the
 * fragment on the main thread and records pages in a history stack, and goBack walks that stack,
 * so Back returns to earlier pages before leaving the activity. While started or resumed, the
 * activity is registered as the application's current activity. Dotted property ids are routed to
 * the action bar, the active dialog or the current fragment, and dialogs built by showModal send
 * their events back through this activity.
 */
package com.ralrorio.baseproject.gui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralrorio.baseproject.app.Event;
import com.ralrorio.baseproject.app.Page;
import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.gui.dialogs.BaseDialogFragment;
import com.ralrorio.baseproject.gui.dialogs.DialogFactory;
import com.ralrorio.baseproject.gui.dialogs.DialogListener;
import com.ralrorio.baseproject.gui.fragments.BaseFragment;
import com.ralrorio.baseproject.util.Util;
import com.nicogamer.apliarte.CustomApplication;
import com.nicogamer.apliarte.R;

import java.util.Vector;

import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity implements Event.EventCaller {

    /**
     * History used for Back navigation. Its last entry is normally the page on screen, and a page
     * name appears at most once because updatePageStack truncates on repeats.
     */
    Vector<Page> pageStack;
    public BaseFragment currentFragment;
    /**
     * The dialog last shown by showModal; property reads and writes go to it only while its
     * isActive flag is set.
     */
    BaseDialogFragment dialog;
    BaseActivity instance;

    /**
     * Limits the intent-driven first load to one run, since onStart repeats each time the activity
     * returns to the foreground.
     */
    boolean pageLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        pageStack = new Vector<>();

    }

    @Override
    protected void onStart() {
        super.onStart();

        CustomApplication.instance.currentActivity = this;

        if (!pageLoaded) {
            // With the loadPage extra set, the page comes from the application's nextPage because
            // the argument is null.
            if (getIntent().getBooleanExtra("loadPage", false)) {
                loadPage(null);
            }
            pageLoaded = true;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        CustomApplication.instance.currentActivity = this;

    }

    @Override
    protected void onDestroy() {
        // Cleared only if no newer activity has taken the slot, so destroying an old activity
        // after a new one has started leaves the new reference in place.
        if (CustomApplication.instance.currentActivity == this) {
            CustomApplication.instance.currentActivity = null;
        }

        super.onDestroy();
    }

    public void setCurrentFragment(BaseFragment fragment) {
        currentFragment = fragment;
    }

    /**
     * Returns true when Back was handled here: the fragment may consume it first, otherwise the
     * stack is popped. Example: with stack [A, B, C] and C showing, C is removed, B is popped and
     * loaded, and loadPage re-appends B, leaving [A, B]. With one entry or none, the stack is
     * cleared and false lets the system handle Back.
     */
    public boolean goBack() {

        if (currentFragment != null) {
            if (currentFragment.onBackPressed()) {
                return true;
            }
        }

        if (pageStack == null) {
            return false;
        }
        int size = pageStack.size();
        if (size <= 1) {
            pageStack.clear();
            return false;
        }

        // Drop the page currently shown before going to the previous one
        if (pageStack.get(size-1) == currentFragment.page) {
            pageStack.remove(size-1);
            size--;
            if (size == 0) {
                return false;
            }
        }

        Page page = pageStack.get(size-1);
        pageStack.remove(size-1);

        loadPage(page);
        return true;
    }

    @Override
    public void onBackPressed() {
        if (goBack()) {

        } else {
            super.onBackPressed();
        }
    }

    public void loadPage(Page p) {

        // The work is posted to the main looper, so callers on any thread can load a page; the
        // fragment swap happens later, not before this method returns.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {

                    Page page = p;

                    if (page == null) {
                        page = CustomApplication.instance.nextPage;
                        if (page == null) {
                            return;
                        }
                    }

                    // The title is looked up only when the page's name differs from the one shown,
                    // using the string resource named after the page plus "_title"; only a
                    // positive id is applied. The fragment is replaced even when the name is the
                    // same.
                    if (currentFragment != null && currentFragment.page.getName().equals(page.getName())) {

                    } else   {
                        ActionBar actionBar = getSupportActionBar();
                        if (actionBar != null) {
                            int id = Util.getResId(page.getName() + "_title", R.string.class);
                            if (id > 0) {
                                actionBar.setTitle(id);
                            }
                        }
                    }

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();

                    currentFragment = (BaseFragment) page.getFragment();
                    currentFragment.setPage(page);

                    // commitAllowingStateLoss lets the swap go through after the activity's state
                    // has been saved, where commit would throw.
                    transaction.replace(R.id.fragment_content, currentFragment).commitAllowingStateLoss();

                    if (page.keepInHistory())
                        updatePageStack(page);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

    }

    /**
     * Truncates history at a repeated page name instead of adding a duplicate. Example: with [A,
     * B, C] and page B (count 3, i 1), index 2 is removed once, giving [A, B]; a new page D is
     * appended instead. Removing at i+1 each time works because later entries shift down.
     */
    protected void updatePageStack(Page page) {
        int count = pageStack.size();
        String name = page.getName();
        for (int i = 0; i < count; i++) {
            Page p = pageStack.get(i);
            if (p.getName().equals(name)) {
                for (int j = i+1; j < count; j++) {
                    pageStack.remove(i+1);
                }
                return;
            }
        }
        pageStack.add(page);
    }

    public int getStackSize() {
        if (pageStack != null) {
            return pageStack.size();
        }
        return 0;
    }

    public void showModal(JSONObject event, Event.EventCaller eventCaller) {
        try {
            if (event.optString("dialog") == null) {
                return;
            }
            dialog = DialogFactory.createDialog(event.optString("dialog"), this);
            if (dialog != null) {

                dialog.isActive = true;

                FragmentManager fm = getSupportFragmentManager();
                // Events raised by the dialog run as new Event objects, with this activity as
                // caller.
                dialog.setListener(new DialogListener() {
                    @Override
                    public void onEvent(Object data) {
                        Event e = new Event(data, instance, instance);
                        e.execute(null);
                    }
                });
                dialog.show(fm, "fragment_dialog" + System.currentTimeMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setElementProperty(String id, String value) {

        if (id == null) {
            return;
        }

        String tokens[] = id.split("\\.");

        if (tokens != null && tokens.length >= 2) {
            try {
                if (tokens[0].equals("@wrapper") || tokens[0].equals("@section")) {
                    if (tokens[1].equals("toolbar")) {
                        if (tokens[2].equals("title")) {
                            ActionBar actionBar = getSupportActionBar();
                            if (actionBar != null) {
                                actionBar.setTitle((String) PropertyManager.get(value));
                            }
                        }
                    }
                } else {
                    if (dialog != null && dialog.isActive) {
                        dialog.setElementProperty(id, value);
                    }
                    if (currentFragment != null) {
                        currentFragment.setElementProperty(id, value);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    public Object getElementProperty(String id) {

        if (id == null) {
            return null;
        }

        String tokens[] = id.split("\\.");

        if (tokens != null && tokens.length >= 2) {
            try {
                if (tokens[0].equals("@section")) {

                } else if (tokens[0].equals("@element")) {
                    // Strip the "@element." prefix; the active dialog is asked first
                    Object value = null;
                    if (dialog != null && dialog.isActive) {
                        value = dialog.getElementProperty(id.substring(9));
                    }
                    if (value == null && currentFragment != null) {
                        value = currentFragment.getElementProperty(id.substring(9));
                    }

                    return value;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return null;
    }


    public Page getPage() {
        if (currentFragment != null) {
            return currentFragment.page;
        }
        return null;
    }

    //refresh
    private void refreshFragment() {
        if (currentFragment != null) {
            currentFragment.refresh(null);
        }
    }

    /**
     * The page's "onloaded" event runs first, and the fragment is refreshed whatever the outcome;
     * without such an event the refresh happens at once. The tag is not read.
     */
    public void refresh(String tag) {

        if (currentFragment != null) {
            Event e = currentFragment.page.getEvent("onloaded", currentFragment, this);
            if (e != null) {
                e.execute(new Event.EventListener() {
                    @Override
                    public void onSuccess() {
                        refreshFragment();
                    }

                    @Override
                    public void onFailed() {
                        refreshFragment();
                    }
                });
            } else {
                refreshFragment();
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The application sees permission results before the framework handles them.
        CustomApplication.instance.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
