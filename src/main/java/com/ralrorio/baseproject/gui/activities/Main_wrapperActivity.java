/*
 * Main screen activity that puts a toolbar and a navigation drawer around the inherited
 * page-hosting content. The drawer header views are looked up once in onCreate, so
 * setElementProperty can fill in their title, subtitle and icon later. Drawer menu items are
 * turned into named events, and Back first closes an open drawer before BaseActivity's page
 * history is used.
 */
package com.ralrorio.baseproject.gui.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ralrorio.baseproject.app.Event;
import com.ralrorio.baseproject.app.content.ContentLoader;
import com.ralrorio.baseproject.app.data.PropertyManager;
import com.google.android.material.navigation.NavigationView;
import com.nicogamer.apliarte.R;

public class Main_wrapperActivity extends BaseActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Header views found in initToolBar; null until then, which setElementProperty checks.
     */
    TextView headerSubtitle = null;
    TextView headerTitle = null;
    ImageView headerIcon = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initToolBar, which looks up views in it.
        setContentView(R.layout.activity_main_wrapper);

        initToolBar();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer and stops there; only with the drawer closed do page history
        // or the system handle it.
        boolean consumed = closeDrawer();
        if (consumed) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Menu item ids map to events named "menu.opciones.<item>.onclick", which Event.getEvent
        // resolves for this activity. Unmatched items just close the drawer, and returning true
        // marks every item as handled.
        int id = item.getItemId();

        closeDrawer();

        if (id == R.id.web) {
            new Event(Event.getEvent("menu.opciones.web.onclick", this), this, this).execute(null);
        } else if (id == R.id.videosvi) {
            new Event(Event.getEvent("menu.opciones.videosvi.onclick", this), this, this).execute(null);
        } else {
            closeDrawer();
        }

        return true;
    }


    public void setElementProperty(String id, String value) {

        if (id == null) {
            return;
        }

        String tokens[] = id.split("\\.");

        if (tokens != null && tokens.length >= 3) {
            if (tokens[0].equals("@wrapper") || tokens[0].equals("@section")) {
                if (tokens[1].equals("drawer")) {
                    switch (tokens[2]) {
                        case "title":
                            if (headerTitle != null) {
                                headerTitle.setText((String)PropertyManager.get(value));
                            }
                            return;
                        case "subtitle":
                            if (headerSubtitle != null) {
                                headerSubtitle.setText((String)PropertyManager.get(value));
                            }
                            return;
                        case "icon":
                            if (headerIcon != null) {
                                ContentLoader.add("headerIcon", value, headerIcon);
                            }
                            return;
                    }
                }
                if (tokens[1].equals("actionbar") || tokens[1].equals("toolbar")) {
                    if (tokens[2].equals("title")) {
                        ActionBar actionBar = getSupportActionBar();
                        if (actionBar != null) {
                            actionBar.setTitle((String) PropertyManager.get(value));
                        }
                    }
                }

            }
        }

        super.setElementProperty(id, value);
    }

    /**
     * Returns whether the drawer was open, so callers can tell whether Back was consumed.
     */
    private boolean closeDrawer() {
        //Close navigation menu
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return true;
        }
        return false;
    }

    private void initToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View headerView = navigationView.getHeaderView(0);

        headerIcon = headerView.findViewById(R.id.navHeaderIcon);

        headerTitle = headerView.findViewById(R.id.navHeaderTitle);
        headerSubtitle = headerView.findViewById(R.id.navHeaderSubtitle);

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's navigation button to the drawer, and syncState then
        // matches its icon to the drawer's current open state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, 0, 0) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        getSupportActionBar();
    }

}
