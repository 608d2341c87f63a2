package com.nicogamer.apliarte;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralrorio.baseproject.app.Page;
import com.ralrorio.baseproject.gui.activities.Main_wrapperActivity;

/**
 * The launcher: makes "videos" the first page and starts the wrapper activity that shows it.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the start, so the page is ready when the wrapper activity is created.
        CustomApplication.instance.nextPage = new Page("videos", true);
        startActivity(new Intent(this, Main_wrapperActivity.class).putExtra("loadPage", true));
        // Finished at once, so back from the wrapper does not return to this blank screen.
        finish();
    }
}
