/*
 * Robolectric tests that drive the app from its launcher and check pages, back navigation, events,
 * properties, dialogs and image loading. Before each test, start() runs the launcher, builds the
 * wrapper from the intent the launcher recorded and idles the main looper. Helpers click views,
 * read the toolbar title and take the next started intent. Two tests load the drawer icon, one
 * over a local HTTP server and one from file paths held in Firebase fields, and both poll until
 * the bitmap shows.
 */
package com.nicogamer.apliarte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.ralrorio.baseproject.app.Event;
import com.ralrorio.baseproject.app.Page;
import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.gui.activities.Main_wrapperActivity;
import com.ralrorio.baseproject.gui.dialogs.BaseDialogFragment;
import com.ralrorio.baseproject.gui.fragments.Pagina2Fragment;
import com.ralrorio.baseproject.gui.fragments.VideosFragment;

import com.ralrorio.baseproject.app.content.CacheManager;
import com.ralrorio.baseproject.app.content.Content;
import com.ralrorio.baseproject.app.firebase.FirebaseManager;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    ActivityController<Main_wrapperActivity> controller;
    Main_wrapperActivity activity;
    ShadowApplication app;

    /** Starts the app from its launcher, as Android would. */
    @Before
    public void start() {
        app = shadowOf(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // getNextStartedActivity removes the launcher's intent from the queue, so later calls see
        // only intents that the test itself causes.
        controller = Robolectric.buildActivity(Main_wrapperActivity.class, app.getNextStartedActivity()).setup();
        activity = controller.get();
        idle();
    }

    /**
     * Runs everything queued on the main looper, such as fragment transactions and Handler posts,
     * so assertions see their results.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Takes the next started intent and checks that it is a view intent, as openBrowser makes,
     * then returns its address; if no intent was started, this throws.
     */
    String browsed() {
        Intent intent = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    WebView webView() {
        return activity.findViewById(R.id.component1622296272235);
    }

    @Test
    public void startShowsVideosPageInWrapper() {
        assertTrue(activity.currentFragment instanceof VideosFragment);
        assertEquals("Videos", title());
        assertNotNull(activity.findViewById(R.id.toolbar));
        assertEquals("ApliArte", ((TextView) activity.findViewById(R.id.navHeaderTitle)).getText().toString());
        // One stack entry: the videos page the launcher asked for, kept in history.
        assertEquals(1, activity.getStackSize());
    }

    @Test
    public void drawerItemsOpenPagesAndBackClosesOpenDrawerFirst() {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        nav.getMenu().performIdentifierAction(R.id.web, 0);
        // Robolectric draws no frames, so the drawer's closing slide is stepped here.
        for (int frame = 0; frame < 60; frame++) {
            // Sixty steps of 16 ms give about one second of simulated time for the slide to end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(activity.currentFragment instanceof Pagina2Fragment);
        assertEquals("Página 2", title());

        nav.getMenu().performIdentifierAction(R.id.videosvi, 0);
        idle();
        assertTrue(activity.currentFragment instanceof VideosFragment);

        // With the drawer open, back closes the drawer instead of leaving the page or finishing
        // the activity.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        idle();
        assertFalse(activity.isFinishing());
        assertTrue(activity.currentFragment instanceof VideosFragment);
    }

    @Test
    public void eachVideosButtonRunsItsOwnEvent() {
        // Each button has its own event: two open addresses in the browser, and the third opens
        // pagina2.
        click(R.id.botonpaginaweb2);
        assertEquals("https://docs.example/s/pagina-web-2", browsed());
        click(R.id.botonvistavideos1);
        assertEquals("https://docs.example/s/vista-videos", browsed());
        click(R.id.botonpaginaweb1);
        assertTrue(activity.currentFragment instanceof Pagina2Fragment);
    }

    @Test
    public void webPageLoadsSourceFollowsLinksAndGoesBackInHistory() {
        click(R.id.botonpaginaweb1);
        WebView web = webView();
        assertEquals("https://docs.example/s/sample-page", shadowOf(web).getLastLoadedUrl());
        assertEquals("https://docs.example/s/sample-page", PropertyManager.get("@element.component1622296272235.url"));

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "external://https://docs.example/x"));
        assertEquals("https://docs.example/x", browsed());
        // A link whose text is JSON runs as an event; here it sets the toolbar title through a
        // "@wrapper." property.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "{\"property\":\"@wrapper.toolbar.title\",\"value\":\"Hola\"}");
        assertEquals("Hola", title());
        // A plain address is not taken over, so the web view loads it itself.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://docs.example/y"));

        // With two history entries, the first back goes back inside the web view and stays on
        // pagina2; only the second back leaves the page.
        shadowOf(web).pushEntryToHistory("https://docs.example/s/sample-page");
        shadowOf(web).pushEntryToHistory("https://docs.example/y");
        activity.onBackPressed();
        idle();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(activity.currentFragment instanceof Pagina2Fragment);
        activity.onBackPressed();
        idle();
        assertTrue(activity.currentFragment instanceof VideosFragment);
    }

    @Test
    public void webViewSourceFormsLoadAsWritten() throws Exception {
        click(R.id.botonpaginaweb1);
        // setAccessible lets the test call the method whatever its access. The parameter types
        // must match exactly, or getDeclaredMethod throws NoSuchMethodException.
        Method prepare = Pagina2Fragment.class.getDeclaredMethod("prepareWebView", String.class, WebView.class,
                String.class, String.class, boolean.class, Event.class, Event.class, Event.class);
        prepare.setAccessible(true);
        WebView web = webView();
        // Each row holds the source given, the address expected to load (null when the text loads
        // as data) and the value the url property should report. "@assets/" maps to android_asset,
        // a bare file name maps under cdz/web/ plus the folder argument "sitio", and markup loads
        // as data.
        String[][] forms = {
                {"@assets/web/inicio.html", "file:///android_asset/web/inicio.html", "web/inicio.html"},
                {"pagina.html", "file:///android_asset/cdz/web/sitio/pagina.html", "pagina.html"},
                {"<p>Hola</p>", null, "<p>Hola</p>"}};
        for (String[] form : forms) {
            prepare.invoke(activity.currentFragment, "component1622296272235", web, "sitio", form[0], true, null, null, null);
            if (form[1] != null) {
                assertEquals(form[1], shadowOf(web).getLastLoadedUrl());
            } else {
                assertEquals(form[0], shadowOf(web).getLastLoadData().data);
            }
            // The url property keeps the source as written, minus any "@assets/" prefix.
            assertEquals(form[2], PropertyManager.get("@element.component1622296272235.url"));
        }
    }

    @Test
    public void backWalksThroughPagesThenLeaves() {
        click(R.id.botonpaginaweb1);
        assertEquals(2, activity.getStackSize());
        // goBack answers true when it popped a page.
        assertTrue(activity.goBack());
        idle();
        assertEquals("Videos", title());
        assertEquals(1, activity.getStackSize());
        // With one page left, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageOutsideHistoryIsNotStacked() throws Exception {
        // With keepInHistory false, the fragment is swapped but the stack stays at one.
        new Event(new JSONObject("{\"page\":\"pagina2\",\"keepInHistory\":false}"), activity, activity).execute(null);
        idle();
        assertTrue(activity.currentFragment instanceof Pagina2Fragment);
        assertEquals(1, activity.getStackSize());
    }

    @Test
    public void eventsReportFailureForUnknownPageOrNothingToRun() {
        final boolean[] failed = new boolean[2];
        // An unknown page name gives no fragment, so run returns false. A missing event key gives
        // null data, so actions stays null and execute fails without running anything.
        new Event("{\"page\":\"nope\"}", null, activity).execute(listener(failed, 0));
        new Event(Event.getEvent("no.such.event", activity), null, activity).execute(listener(failed, 1));
        idle();
        assertTrue(failed[0] && failed[1]);
        // Neither failure changed the page on screen.
        assertTrue(activity.currentFragment instanceof VideosFragment);
    }

    static Event.EventListener listener(final boolean[] failed, final int index) {
        return new Event.EventListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailed() {
                // Each listener writes its own array slot, so both events can be checked
                // separately.
                failed[index] = true;
            }
        };
    }

    @Test
    public void pageEventStartsWrapperWhenNoActivityShows() {
        // Destroying the wrapper clears currentActivity, which sends the page action down the path
        // that starts a new wrapper from the application context.
        controller.pause().stop().destroy();
        assertNull(CustomApplication.instance.currentActivity);
        new Event(Event.getEvent("menu.opciones.web.onclick", activity), null, RuntimeEnvironment.getApplication()).execute(null);
        Intent intent = app.getNextStartedActivity();
        assertEquals(Main_wrapperActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("loadPage", false));
        // nextPage is set before the start, so the new wrapper can load pagina2 when it is
        // created.
        assertEquals("pagina2", CustomApplication.instance.nextPage.getName());
    }

    @Test
    public void propertiesSetWrapperAndReadElements() {
        PropertyManager.set("@wrapper.drawer.title", "Título", null, activity);
        // set stores the value without resolving it, so the subtitle gets the literal text
        // "@app.subtitle".
        PropertyManager.set("@wrapper.drawer.subtitle", "@app.subtitle", null, activity);
        PropertyManager.set("@app.subtitle", "Sub", null, activity);
        // The "@section." key reaches the activity just as a "@wrapper." key does; here it sets
        // the toolbar title.
        PropertyManager.set("@section.toolbar.title", "Sección", null, activity);
        // A drawer id without its part is passed on, not read past its end.
        PropertyManager.set("@wrapper.drawer", "Nada", null, activity);
        assertEquals("Título", ((TextView) activity.findViewById(R.id.navHeaderTitle)).getText().toString());
        assertEquals("Sección", title());
        assertEquals("Sub", PropertyManager.get("@app.subtitle"));

        PropertyManager.set("@element.botonpaginaweb1.text", "Uno", null, activity);
        assertEquals("Uno", PropertyManager.get("@element.botonpaginaweb1.text"));
        // An id name with no view gives null rather than throwing.
        assertNull(PropertyManager.get("@element.nothing.text"));
        // Numeric text comes back as an Integer, so it equals the boxed 5.
        assertEquals(5, PropertyManager.get("5"));
        assertEquals("texto", PropertyManager.get("texto"));

        final Object[] got = new Object[2];
        // getKey hands back the raw text, even for a source-like value.
        PropertyManager.getKey("@assets/x", activity, (key, value) -> got[0] = value, "k");
        // For "@app." keys the listener form answers at once and passes the caller's key through.
        PropertyManager.get("@app.subtitle", activity, (key, value) -> got[1] = key + "=" + value, "k");
        assertEquals("@assets/x", got[0]);
        assertEquals("k=Sub", got[1]);
    }

    /**
     * Gives the first BaseDialogFragment attached to the activity, or null when there is none.
     */
    BaseDialogFragment shownDialog() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseDialogFragment) {
                return (BaseDialogFragment) fragment;
            }
        }
        return null;
    }

    @Test
    public void modalDialogAnswersPropertiesAndRunsItsEvents() throws Exception {
        // A name with no layout makes the factory return null, so no dialog appears.
        new Event(new JSONObject("{\"dialog\":\"no_such_layout\"}"), activity, activity).execute(null);
        idle();
        assertNull(shownDialog());

        // The videos page layout is shown as a dialog, so its buttons carry the same onclick
        // events as the page.
        new Event(new JSONObject("{\"dialog\":\"fragment_videos\"}"), activity, activity).execute(null);
        idle();
        BaseDialogFragment dialog = shownDialog();
        assertTrue(dialog.isActive);
        assertEquals("Página web 2", PropertyManager.get("@element.botonpaginaweb2.text"));
        View button = dialog.getView().findViewById(R.id.botonpaginaweb1);
        // Clicking a dialog button sends its event data to the listener, which here opens pagina2.
        button.performClick();
        idle();
        assertTrue(activity.currentFragment instanceof Pagina2Fragment);
        dialog.dismiss();
        idle();
        // Dismissing runs onDismiss, which clears isActive.
        assertFalse(dialog.isActive);
    }

    @Test
    public void refreshRunsPageOnloadedEventThenRefreshes() throws Exception {
        // The anonymous Page answers any event name with an event that writes that name into the
        // toolbar title, so the title shows which page event refresh ran.
        Page page = new Page("videos", true) {
            @Override
            public Event getEvent(String eventName, Event.EventCaller caller, android.content.Context context) {
                return new Event("{\"property\":\"@wrapper.toolbar.title\",\"value\":\"" + eventName + "\"}", caller, context);
            }
        };
        activity.currentFragment.setPage(page);
        // An empty refresh parameter still counts as a refresh action, because run checks only
        // that the key is present.
        new Event(new JSONObject("{\"refresh\":\"\"}"), activity, activity).execute(null);
        assertEquals("onloaded", title());
    }

    /**
     * Encodes a black square PNG of the given side, so the width decoded later shows which image
     * reached the view.
     */
    static byte[] png(int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    int iconWidth() throws Exception {
        ImageView icon = activity.findViewById(R.id.navHeaderIcon);
        // Polls up to 100 times, 50 ms apart (about 5 s), idling between tries, because the bitmap
        // arrives later through a background download or a callback.
        for (int i = 0; i < 100 && !(icon.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(50);
            idle();
        }
        return ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void drawerIconFromHttpIsCachedAndChangedFileReported() throws Exception {
        // A one-element array lets the handler lambda serve a body that the test swaps later.
        final byte[][] body = {png(4)};
        // Port 0 lets the system pick a free port, which is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon.png", exchange -> {
            exchange.sendResponseHeaders(200, body[0].length);
            exchange.getResponseBody().write(body[0]);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png";
        try {
            PropertyManager.set("@wrapper.drawer.icon", url, null, activity);
            // A width of 4 shows that the downloaded file was decoded into the header image.
            assertEquals(4, iconWidth());
            // Only if this key matches the one the header download used does the next add find
            // identical bytes and return false.
            String file = new Content("headerIcon", activity.findViewById(R.id.navHeaderIcon)).getFileName(null);
            assertFalse(CacheManager.add(url, file));
            body[0] = png(6);
            // The 6-pixel body differs from the cached bytes, so add rewrites the file and returns
            // true.
            assertTrue(CacheManager.add(url, file));
        } finally {
            server.stop(0);
        }
        // With the server stopped the download throws, and add reports false.
        assertFalse(CacheManager.add(url, activity.getCacheDir() + "/gone"));
    }

    @Test
    public void drawerIconFollowsFirestoreField() throws Exception {
        File small = new File(activity.getCacheDir(), "small.png");
        File large = new File(activity.getCacheDir(), "large.png");
        Files.write(small.toPath(), png(3));
        Files.write(large.toPath(), png(8));
        // The field holds a plain file path, which the drawer icon is then expected to decode from
        // disk.
        FirebaseManager.set("@firebase.firestore.arte.logo.icono", small.getPath(), null);
        PropertyManager.set("@wrapper.drawer.icon", "@firebase.firestore.arte.logo.icono", null, activity);
        assertEquals(3, iconWidth());
        // Only the field changes, with no new set on the drawer, yet the icon follows it, which
        // shows the field is followed live.
        FirebaseManager.set("@firebase.firestore.arte.logo.icono", large.getPath(), null);
        idle();
        assertEquals(8, iconWidth());
    }
}
