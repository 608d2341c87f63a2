/*
 * Robolectric tests that drive the app's Firebase layer (FirebaseManager, FirebaseUserManager,
 * FirestoreManager) against in-memory Auth and Firestore classes, checking accounts, reads,
 * writes, deletes, queries, live listeners and the push token. Each test first builds
 * Main_wrapperActivity, then writes documents with put and reads or watches them through string
 * paths. Every listener and receiver appends a line to the shared heard list. The heard() helper
 * drains that list, so each assertion compares only the events logged since the previous drain, in
 * the order they arrived.
 */
package com.nicogamer.apliarte;

import static com.nicogamer.apliarte.AppTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrorio.baseproject.app.UserManager;
import com.ralrorio.baseproject.app.data.DataObject;
import com.ralrorio.baseproject.app.data.DataObjectReceiver;
import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.app.firebase.FirebaseManager;
import com.ralrorio.baseproject.app.firebase.FirebaseUserManager;
import com.ralrorio.baseproject.app.firebase.FirestoreManager;
import com.ralrorio.baseproject.gui.activities.Main_wrapperActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseTest {

    /**
     * Rebuilt by start before every test, and passed wherever a call needs an activity.
     */
    Main_wrapperActivity activity;
    /**
     * Shared event log: "key=value" from listener, "notified value" from registration, and
     * "id:titulo:precio" or "deleted id" from receiver(...).
     */
    final List<String> heard = new ArrayList<>();
    /**
     * The key is the tag given to the get or addEventListener call, so several reads can share
     * this one listener and still be told apart.
     */
    final PropertyManager.PropertyListener listener = (key, value) -> heard.add(key + "=" + value);
    /**
     * Given to set calls; the tests expect it to hear the value that was written, or null when the
     * write is refused or removes the value.
     */
    final PropertyManager.ListenerRegistration registration = value -> heard.add("notified " + value);

    /**
     * Target class for readDocument; a field absent from the document keeps its Java default, so a
     * missing precio shows as 0 and a missing titulo as null.
     */
    public static class Obra extends DataObject {
        public String titulo;
        public int precio;
    }

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Main_wrapperActivity.class).setup().get();
    }

    /**
     * After this prefix, dotted segments alternate collection and document, then an optional
     * field: "obras.a.titulo" is field titulo of document a in collection obras.
     */
    static final String FS = "@firebase.firestore.";

    /** Writes a document through the app, from JSON. */
    static void put(String path, String json) {
        // The null callback means a put adds no "notified" line to heard.
        FirebaseManager.set(FS + path, json, null);
        idle();
    }

    /**
     * Calls idle() first, then copies and clears heard, so the next call returns only the events
     * gathered after this one.
     */
    List<String> heard() {
        idle();
        List<String> copy = new ArrayList<>(heard);
        heard.clear();
        return copy;
    }

    @Test
    public void userAccountsSignupLoginResetLogoutAndEmail() {
        UserManager.SignupListener signup = new UserManager.SignupListener() {
            public void onAccountCreated() { heard.add("created"); }
            public void onEmailExists() { heard.add("exists"); }
            public void onWeakPassword() { heard.add("weak"); }
            public void onError() { heard.add("error"); }
        };
        UserManager.SigninListener signin = new UserManager.SigninListener() {
            public void onLoggedIn() { heard.add("in"); }
            public void onError() { heard.add("refused"); }
        };
        UserManager.ForgotPasswordListener forgot = new UserManager.ForgotPasswordListener() {
            public void onEmailSent() { heard.add("sent"); }
            public void onError() { heard.add("unknown"); }
        };
        String email = "ana@docs.example";
        // Four signups in a row: the address without '@' gives error, the 3-character password
        // gives weak, the first valid one gives created, and repeating the address gives exists.
        FirebaseUserManager.signup("not-an-email", "secreto1", activity, signup);
        FirebaseUserManager.signup(email, "123", activity, signup);
        FirebaseUserManager.signup(email, "secreto1", activity, signup);
        FirebaseUserManager.signup(email, "secreto2", activity, signup);
        assertEquals(Arrays.asList("error", "weak", "created", "exists"), heard());
        // Creating an account also signs it in, so the user's email and id are readable straight
        // away.
        assertEquals(email, FirebaseManager.get("@firebase.user.email"));
        assertNotNull(FirebaseManager.get("@firebase.user.id"));

        FirebaseUserManager.logout();
        assertNull(FirebaseManager.get("@firebase.user.email"));
        // With nobody signed in, the listener is still called, with null ("k=null").
        FirebaseManager.get("@firebase.user.email", activity, listener, "k");
        FirebaseUserManager.login(email, "wrong1", activity, signin);
        FirebaseUserManager.login(email, "secreto1", activity, signin);
        FirebaseUserManager.forgotPassword(email, forgot);
        FirebaseUserManager.forgotPassword("nadie@docs.example", forgot);
        assertEquals(Arrays.asList("k=null", "refused", "in", "sent", "unknown"), heard());

        // Ana is signed in again after the correct login, so this renames her account and the
        // callback hears the new address.
        FirebaseManager.set("@firebase.user.email", "ana2@docs.example", registration);
        assertEquals(Arrays.asList("notified ana2@docs.example"), heard());
        FirebaseManager.get("@firebase.user.email", activity, listener, "k");
        assertEquals(Arrays.asList("k=ana2@docs.example"), heard());
        // An address that another account holds is refused.
        FirebaseUserManager.signup("eva@docs.example", "secreto3", activity, signup);
        // The signup just above signed in eva, so this tries to give eva the address ana2 already
        // holds; the callback hears null.
        FirebaseManager.set("@firebase.user.email", "ana2@docs.example", registration);
        assertEquals(Arrays.asList("created", "notified null"), heard());
    }

    @Test
    public void readsFieldDocumentCountSumAndAverage() throws Exception {
        put("obras.a", "{\"titulo\":\"Luz\",\"precio\":4}");
        put("obras.b", "{\"titulo\":\"Mar\",\"precio\":6}");
        put("obras.c", "{\"titulo\":\"Sol\"}");
        assertEquals("Luz", FirebaseManager.get(FS + "obras.a.titulo"));
        // A document read on its own comes back as a JSON string, not as a map.
        assertEquals("Mar", new JSONObject((String) FirebaseManager.get(FS + "obras.b")).getString("titulo"));
        assertEquals(3, FirebaseManager.get(FS + "obras.length"));
        // sum returns a Double (10.0), while length returns an Integer (3).
        assertEquals(10.0, FirebaseManager.get(FS + "obras.sum.precio"));
        // obras.c has no precio: it counts in the length but adds nothing to the sum, so the
        // average is (4 + 6) / 3 ≈ 3.333, not 5.
        assertEquals(10.0 / 3, (Double) FirebaseManager.get(FS + "obras.average.precio"), 1e-9);
        // A missing value comes back as the path itself, and as null to a listener.
        assertEquals(FS + "obras.c.precio", FirebaseManager.get(FS + "obras.c.precio"));

        FirebaseManager.get(FS + "obras.b.precio", activity, listener, "p");
        FirebaseManager.get(FS + "obras.c.precio", activity, listener, "q");
        FirebaseManager.get(FS + "obras.length", activity, listener, "n");
        assertEquals(Arrays.asList("p=6", "q=null", "n=3"), heard());
    }

    @Test
    public void writesFieldMergedDocumentDeletesAndEveryDocument() {
        put("w.a", "{\"titulo\":\"Luz\",\"precio\":4}");
        // Only this call has a callback, which is why heard holds one entry after the two puts.
        FirebaseManager.set(FS + "w.a.precio", 5, registration);
        // A put keeps the fields it doesn't name: titulo and precio survive next to the new autor.
        put("w.a", "{\"autor\":\"Eva\"}");
        assertEquals(Arrays.asList("notified 5"), heard());
        assertEquals("Luz", FirebaseManager.get(FS + "w.a.titulo"));
        assertEquals(5, FirebaseManager.get(FS + "w.a.precio"));
        assertEquals("Eva", FirebaseManager.get(FS + "w.a.autor"));

        FirebaseManager.set(FS + "w.a.autor", null, registration);
        // Clearing a field of a document that doesn't exist still reports null to the callback.
        FirebaseManager.set(FS + "w.nada.autor", null, registration);
        assertEquals(Arrays.asList("notified null", "notified null"), heard());
        assertEquals(FS + "w.a.autor", FirebaseManager.get(FS + "w.a.autor"));

        put("w.b", "{\"precio\":1}");
        // The '*' segment applies the write to every document in w, here a and b, giving two
        // notifications.
        FirebaseManager.set(FS + "w.*.estado", "visto", registration);
        assertEquals(2, heard().size());
        assertEquals("visto", FirebaseManager.get(FS + "w.a.estado"));
        assertEquals("visto", FirebaseManager.get(FS + "w.b.estado"));

        // A null value at document depth deletes the whole document, so the count drops from 2 to
        // 1.
        FirebaseManager.set(FS + "w.b", null, null);
        idle();
        assertEquals(1, FirebaseManager.get(FS + "w.length"));
    }

    @Test
    public void addResolvesValuesAndStoresGeneratedId() throws Exception {
        PropertyManager.set("@app.titulo", "Nube", null, activity);
        // The "@app.titulo" value is looked up in PropertyManager ("Nube"), and the text "7" is
        // stored as the number 7. The generated document id is saved under "@app.nueva".
        FirebaseManager.add(new JSONObject("{\"titulo\":\"@app.titulo\",\"precio\":\"7\"}"), "@app.nueva", FS + "altas");
        // Here the plain "fija" is used as the document's id instead.
        FirebaseManager.add(new JSONObject("{\"titulo\":\"Fija\"}"), "fija", FS + "altas");
        // Text that is not JSON adds no document, so altas ends with 2 documents.
        FirebaseManager.add("not json", "otra", FS + "altas");
        idle();
        String id = (String) PropertyManager.get("@app.nueva");
        assertNotNull(id);
        assertEquals("Nube", FirebaseManager.get(FS + "altas." + id + ".titulo"));
        assertEquals(7, FirebaseManager.get(FS + "altas." + id + ".precio"));
        assertEquals("Fija", FirebaseManager.get(FS + "altas.fija.titulo"));
        assertEquals(2, FirebaseManager.get(FS + "altas.length"));
    }

    /**
     * Builds a receiver that logs into got. The cast means it suits only readers opened with
     * Obra.class.
     */
    DataObjectReceiver receiver(final List<String> got) {
        return new DataObjectReceiver() {
            @Override
            public void onDataObjectReceived(String id, Object object) {
                Obra obra = (Obra) object;
                got.add(id + ":" + obra.titulo + ":" + obra.precio);
            }

            @Override
            public void onDataObjectDeleted(String id) {
                got.add("deleted " + id);
            }
        };
    }

    @Test
    public void deletesDocumentCollectionAndFanOut() {
        put("borrar.a", "{\"precio\":1}");
        put("borrar.b", "{\"precio\":2}");
        put("borrar.c", "{\"precio\":3}");
        put("arbol.x", "{\"precio\":1}");
        put("arbol.y", "{\"precio\":1}");
        put("arbol.x.hojas.h1", "{\"precio\":1}");
        put("arbol.y.hojas.h2", "{\"precio\":1}");
        // Attaching the reader delivers the current documents, which are cleared so the asserts
        // below see only changes.
        FirestoreManager.readDocument(FS + "borrar", null, "borrar-receiver", Obra.class, receiver(heard), "tag");
        idle();
        heard.clear();

        FirebaseManager.delete(FS + "borrar.a");
        // The query's listener hears the documents left after each change too.
        assertEquals(Arrays.asList("deleted a", "b:null:2", "c:null:3"), heard());
        // Deleting the collection path removes each of its documents, and the reader hears each
        // deletion.
        FirebaseManager.delete(FS + "borrar");
        assertTrue(heard().containsAll(Arrays.asList("deleted b", "deleted c")));
        assertEquals(0, FirebaseManager.get(FS + "borrar.length"));
        put("borrar.d", "{\"precio\":4}");
        // "borrar.*" also deletes every document in the collection.
        FirebaseManager.delete(FS + "borrar.*");
        assertTrue(heard().contains("deleted d"));

        // Removes the hojas subcollection under each document of arbol, while x and y themselves
        // remain, so arbol's count stays 2.
        FirebaseManager.delete(FS + "arbol.*.hojas");
        idle();
        assertEquals(0, FirebaseManager.get(FS + "arbol.x.hojas.length"));
        assertEquals(0, FirebaseManager.get(FS + "arbol.y.hojas.length"));
        assertEquals(2, FirebaseManager.get(FS + "arbol.length"));
    }

    @Test
    public void queriesFilterOrderLimitAndFollowChanges() throws Exception {
        put("q.a", "{\"titulo\":\"Luz\",\"precio\":4}");
        put("q.b", "{\"titulo\":\"Mar\",\"precio\":9}");
        put("q.c", "{\"titulo\":\"Sol\",\"precio\":6}");
        put("q.d", "{\"titulo\":\"Luz\",\"precio\":2}");
        // Keeps precio > 3 and precio <= 8; the bound "8" is given as text. From 4, 9, 6 and 2
        // this leaves a (4) and c (6).
        JSONObject filter = new JSONObject("{\"what\":\"precio\",\"more_than\":3,\"and\":{\"what\":\"precio\",\"less_equal_than\":\"8\"}}");
        FirestoreManager.readDocument(FS + "q", filter, new JSONObject("{\"field\":\"precio\",\"type\":\"desc\"}"), "q1", Obra.class, receiver(heard), "t1");
        // Ordered by precio descending, so c (6) comes before a (4).
        assertEquals(Arrays.asList("c:Sol:6", "a:Luz:4"), heard());

        put("q.e", "{\"titulo\":\"Río\",\"precio\":5}");
        // A matching new document makes the reader get the whole ordered result again (c, e, a),
        // not just e.
        assertEquals(Arrays.asList("c:Sol:6", "e:Río:5", "a:Luz:4"), heard());

        JSONObject is = new JSONObject("{\"what\":\"titulo\",\"is\":\"Luz\"}");
        // A bare field name as order sorts ascending: d (2) before a (4). Only the new q2 reader
        // reports here.
        FirestoreManager.readDocument(FS + "q", is, "precio", "q2", Obra.class, receiver(heard), "t2");
        assertEquals(Arrays.asList("d:Luz:2", "a:Luz:4"), heard());

        // The "1" argument limits the result, so the query yields one document.
        FirestoreManager.QueryReference limited = FirestoreManager.open(FS + "q", null, new JSONObject("{\"field\":\"precio\",\"type\":\"asc\"}"), "1", activity);
        limited.query.get().addOnSuccessListener(result -> heard.add("size " + result.size()));
        assertEquals(Arrays.asList("size 1"), heard());
        // A path that ends on a document (q.a) gives no query, only null.
        assertNull(FirestoreManager.open(FS + "q.a", null, null, null, activity));
    }

    @Test
    public void readersWaitForTheQueryTheyAskFor() throws Exception {
        FirebaseManager.get("@firebase.fcm.token", activity, listener, "t");
        // Drops the "t=" tag prefix to keep the bare token.
        String token = heard().get(0).substring(2);
        put("r.a", "{\"titulo\":\"Luz\",\"k\":\"" + token + "\"}");
        put("r.t", "{\"titulo\":\"" + token + "\",\"k\":\"" + token + "\"}");
        // Both "is" values name the token property and are compared with its value, so only r.t
        // matches; r.a fails on titulo. Obra gets precio 0 because r.t has none.
        JSONObject byToken = new JSONObject("{\"what\":\"k\",\"is\":\"@firebase.fcm.token\",\"and\":{\"what\":\"titulo\",\"is\":\"@firebase.fcm.token\"}}");
        FirestoreManager.readDocument(FS + "r", byToken, null, "r1", Obra.class, receiver(heard), "r1");
        assertEquals(Arrays.asList("t:" + token + ":0"), heard());
        // A later rebuild of the query does not attach the reader again.
        FirestoreManager.open(FS + "r", new JSONObject("{\"what\":\"titulo\",\"is\":\"Luz\"}"), null, null, activity);
        assertTrue(heard().isEmpty());
        // A reader of an open query that is rebuilt waits for the new filter.
        FirestoreManager.readDocument(FS + "r", byToken, null, "r2", Obra.class, receiver(heard), "r2");
        assertEquals(Arrays.asList("t:" + token + ":0"), heard());

        // A filter with no known comparison adds no condition, and a reader may have no receiver.
        put("s.a", "{\"titulo\":\"Luz\"}");
        // "between" is not a known comparison, so the filter keeps every document in s.
        FirestoreManager.readDocument(FS + "s", new JSONObject("{\"what\":\"titulo\",\"between\":1}"), null, "s1", Obra.class, receiver(heard), "s1");
        assertEquals(Arrays.asList("a:Luz:0"), heard());
        // A reader with a null receiver is accepted, and s1 still gets the full result (a, b)
        // after the next put.
        FirestoreManager.readDocument(FS + "s", null, "s2", Obra.class, null, "s2");
        put("s.b", "{\"titulo\":\"Mar\"}");
        assertEquals(Arrays.asList("a:Luz:0", "b:Mar:0"), heard());
    }

    @Test
    public void liveValuesReportLaterChangesUntilRemoved() {
        put("vivo.d", "{\"campo\":\"1\"}");
        // These paths have no FS prefix, and nothing is reported at registration.
        FirestoreManager.addEventListener("vivo.d.campo", listener, "campo");
        FirestoreManager.addEventListener("vivo.d", listener, "doc");
        assertTrue(heard().isEmpty());

        FirebaseManager.set(FS + "vivo.d.campo", "2", null);
        List<String> changes = heard();
        // On a change the field listener gets the new value, while the document listener is called
        // with null.
        assertTrue(changes.contains("campo=2") && changes.contains("doc=null"));

        // Only the field listener is removed; the document listener keeps reporting.
        FirestoreManager.removeListener("vivo.d.campo");
        FirebaseManager.set(FS + "vivo.d.campo", "3", null);
        assertEquals(Arrays.asList("doc=null"), heard());
    }

    @Test
    public void pushTokenIsDeliveredAndKept() {
        FirebaseManager.get("@firebase.fcm.token", activity, listener, "t");
        FirebaseManager.get("@firebase.fcm.token", activity, listener, "t");
        List<String> tokens = heard();
        assertEquals(2, tokens.size());
        // Two reads give the same token, not null and longer than 8 characters.
        assertTrue(tokens.get(0).length() > "t=".length() + 8);
        assertEquals(tokens.get(0), tokens.get(1));
        assertFalse(tokens.get(0).equals("t=null"));
    }
}
