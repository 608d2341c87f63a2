package com.nicogamer.apliarte;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.ralrorio.baseproject.app.Page;
import com.ralrorio.baseproject.app.firebase.FirebaseUserManager;
import com.ralrorio.baseproject.gui.activities.BaseActivity;

/**
 * Holds the app-wide state: the activity on screen and the page that the next activity loads.
 */
public class CustomApplication extends Application {

    /**
     * Set in onCreate, which runs before any activity of the app, so other classes can reach the
     * app through it.
     */
    public static CustomApplication instance;

    public BaseActivity currentActivity;

    /**
     * Set just before the wrapper activity is started with the loadPage extra, so the page is in
     * place when it starts.
     */
    public Page nextPage;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FirebaseUserManager.init();
    }

    public void openBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The app context is not an activity, and Android needs a new task to start an activity
        // from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The app asks for no permission at run time, so there is no request to answer here.
    }
}
