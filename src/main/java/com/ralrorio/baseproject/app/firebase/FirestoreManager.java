/*
 * Maps dotted path strings onto Cloud Firestore collections, documents and fields, and reads,
 * writes, deletes and listens on them. Paths either carry a two-crumb "@firebase.firestore" prefix
 * before the first collection name or start directly with it, and each method reads the parity of
 * the crumb count to decide whether the path ends at a collection, a document or a field. Values
 * inside paths, filters, limits and document data are first resolved through PropertyManager
 * callbacks, so writes and query building run as callback chains that handle one key at a time.
 * Built queries are cached per path in QueryReference objects whose status moves from CLOSED to
 * OPENING to OPENED, and readers that arrive early wait on a Handler fired at OPENED. One lazily
 * created instance holds the Firestore client, the query cache and the snapshot listener
 * registrations, which are stored by key so they can be replaced or removed.
 */
package com.ralrorio.baseproject.app.firebase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.ralrorio.baseproject.app.content.CacheManager;
import com.ralrorio.baseproject.app.content.Content;
import com.ralrorio.baseproject.app.data.DataObject;
import com.ralrorio.baseproject.app.data.DataObjectReceiver;
import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.util.JsonUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.nicogamer.apliarte.CustomApplication;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONObject;

public class FirestoreManager
{
    static final String TAG = "FirestoreManager";
    /**
     * Firestore client fetched once by the private constructor; every path in this class is
     * resolved against it.
     */
    FirebaseFirestore db;
    /**
     * Snapshot listener registrations keyed by content.key (read), by the dotted path itself
     * (addEventListener) or by receiverKey (readDocument); removeListener detaches and drops an
     * entry by that key.
     */
    HashMap<String, ListenerRegistration> listeners = new HashMap<>();

    /**
     * Created by prepare. delete, set, add, read, addEventListener and the document read in get
     * use it without calling prepare, so prepare or open must have run first.
     */
    private static FirestoreManager instance;

    protected HashMap<String, QueryReference> queryReferences = new HashMap<>();

    private FirestoreManager() {
        db = FirebaseFirestore.getInstance();
    }

    /**
     * Creates the single instance on the first call and does nothing afterwards.
     */
    public static void prepare() {
        if(instance == null) {
            instance = new FirestoreManager();
        }
    }

    /**
     * The returned reference is usually still OPENING, because the query is finished inside
     * PropertyManager callbacks in the order limit resolved, prepareFilter for each filter level,
     * then prepareOrder, which sets OPENED. Callers that need the finished query wait for OPENED,
     * as readDocument does through a ready Handler.
     */
    public static QueryReference open(final String path, final Object filter, final JSONObject order, final Object limit, final Context context) {
        prepare();

        final QueryReference queryReference = instance.getQueryReference(path);
        // A cached reference is reused only when it is already OPENED and the call asks for no
        // filter, order or limit; any of those, or a reference not yet OPENED, rebuilds the query.
        if(queryReference.status == QueryReference.OPENED && filter == null && order == null && limit == null)
            return queryReference;

        instance.queryReferences.put(path, queryReference);

        String[] crumbs = path.split("\\.");
        final int length = crumbs.length;
        // An even crumb count ends at a document id rather than a collection, so there is no query
        // to build and null is returned; the reference has already been cached at this point.
        if(length % 2 == 0 || length == 0)
            return null;

        // Paths with the "@firebase.firestore" prefix start their collection at the third crumb
        CollectionReference collection = instance.db.collection(crumbs[crumbs[0].startsWith("@firebase") ? 2 : 0]);

        // Example: "@firebase.firestore.users.u1.posts" splits into 5 crumbs, the collection
        // starts at crumbs[2] "users" and the loop from 3 adds document u1 and collection posts;
        // the bare "users.u1.posts" has 3 crumbs and the loop starts at 1.
        int startAt = crumbs[0].startsWith("@firebase") ? 3 : 1;
        for(int i = startAt; i < length - 1; i += 2) {
            collection = collection.document(crumbs[i]).collection(crumbs[i +1]);
        }


        // Until the rebuilt query is OPENED, readers wait for it instead of attaching to a
        // half-built one.
        queryReference.setStatus(QueryReference.OPENING);
        // The query restarts from the bare collection, so filters, order and limit an earlier open
        // put on this reference are dropped.
        queryReference.query = collection;

        try {
            // The limit is resolved through PropertyManager under the tag "limit" before any
            // filter is applied; the resolved value, not the raw argument, is carried down the
            // chain and prepareOrder casts it to Integer.
            PropertyManager.get(limit != null ? limit.toString() : null, context, new PropertyManager.PropertyListener() {
                @Override
                public void onPropertyReady(String key, Object value) {
                    prepareFilter(queryReference, filter, order, value, context);
                }
            }, "limit");
        }
        catch (Exception e) { e.printStackTrace(); }


        return queryReference;
    }

    /**
     * Last step of the build chain: adds ordering and limit, then marks the reference OPENED,
     * which releases any waiting ready Handler.
     */
    private static void prepareOrder(final QueryReference queryReference, final JSONObject order, final Object limit, final Context context) {
        try {
            if(order != null && order.has("field")) {
                Query.Direction direction = null;

                // Ordering needs both "field" and a "type" of exactly "asc" or "desc"; a field
                // with no type, or any other type, leaves the query unordered.
                if(order.has("type")) {
                    switch (order.optString("type", "no")) {
                        case "asc":
                            direction = Query.Direction.ASCENDING;
                            break;
                        case "desc":
                            direction = Query.Direction.DESCENDING;
                            break;
                    }
                }

                if(direction != null)
                    queryReference.query = queryReference.query.orderBy(order.getString("field"), direction);
            }

            // The limit must be an Integer; any other type throws here, the exception is printed
            // and no limit is applied.
            if(limit != null)
                queryReference.query = queryReference.query.limit((Integer) limit);
        }
        catch (Exception e) { e.printStackTrace(); }

        // Outside the try, so the reference reaches OPENED and the ready Handler fires even when
        // orderBy or the limit cast throws.
        queryReference.setStatus(QueryReference.OPENED);
    }

    /**
     * Adds one comparison per filter level and recurses through the nested "and" object, ending in
     * prepareOrder. Example: {"what":"age","more_than":18,"and":{"what":"zone","is":"north"}} adds
     * age > 18, then zone == "north", then the ordering and limit.
     */
    private static void prepareFilter(final QueryReference queryReference, final Object filterValue, final JSONObject order, final Object limit, final Context context) {

        try {
            if(filterValue == null) {
                prepareOrder(queryReference, order, limit, context);
                return;
            }

            // A filter given as text is parsed into JSON; text that is not a JSON object throws,
            // the exception is caught below and the chain stops before prepareOrder, so the
            // reference stays OPENING.
            final JSONObject filter = filterValue instanceof JSONObject ? (JSONObject) filterValue : new JSONObject(filterValue.toString());
            Object value = null;
            String filterType = null;

            // Only the first key present, checked in the order is, less_than, more_than,
            // less_equal_than, more_equal_than, is applied at this level; further comparisons go
            // in nested "and" objects.
            if(filter.has("is")) {
                filterType = "is";
                value = filter.get(filterType);
            }
            else if(filter.has("less_than")) {
                filterType = "less_than";
                value = filter.get(filterType);
            }
            else if(filter.has("more_than")) {
                filterType = "more_than";
                value = filter.get(filterType);
            }
            else if(filter.has("less_equal_than")) {
                filterType = "less_equal_than";
                value = filter.get(filterType);
            }
            else if(filter.has("more_equal_than")) {
                filterType = "more_equal_than";
                value = filter.get(filterType);
            }

            final String finalFilterType = filterType;
            // The comparison value is resolved through PropertyManager under the tag "filter"; the
            // callback's value parameter is that resolved value and shadows the raw one read
            // above.
            PropertyManager.get(value, context, new PropertyManager.PropertyListener() {
                @Override
                public void onPropertyReady(String key, Object value) {
                    try {
                        // Without a "what" field or a known comparison, no condition is added,
                        // but the chain still continues to "and" or to ordering.
                        if (filter.has("what") && finalFilterType != null) {
                            String what = filter.getString("what");

                            switch (finalFilterType) {
                                case "is":
                                    queryReference.query = queryReference.query.whereEqualTo(what, value);
                                    break;
                                case "less_than":
                                    queryReference.query = queryReference.query.whereLessThan(what, value);
                                    break;
                                case "more_than":
                                    queryReference.query = queryReference.query.whereGreaterThan(what, value);
                                    break;
                                case "less_equal_than":
                                    queryReference.query = queryReference.query.whereLessThanOrEqualTo(what, value);
                                    break;
                                case "more_equal_than":
                                    queryReference.query = queryReference.query.whereGreaterThanOrEqualTo(what, value);
                                    break;
                            }
                        }

                        // The nested "and" is handled only after this level's condition is added,
                        // so conditions are chained in nesting order.
                        if (filter.has("and"))
                            prepareFilter(queryReference, filter.get("and"), order, limit, context);
                        else
                            prepareOrder(queryReference, order, limit, context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, "filter");
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    private QueryReference getQueryReference(String path) {
        if(path.startsWith("@firebase.firestore"))
            path = path.substring(20);

        QueryReference queryReference = queryReferences.get(path);

        if(queryReference == null) {
            queryReference = new QueryReference(path);
            queryReferences.put(path, queryReference);
        }

        return queryReference;
    }

    /**
     * One step of a sequential walk over a JSON object's keys: asks PropertyManager to resolve the
     * next key's string value, and the listener built in add stores the result and calls back in
     * here. Once the iterator is exhausted the gathered map is written by add(Map). If getString
     * or the resolution throws, the exception is printed and nothing is written.
     */
    public static void fillMap(final JSONObject jsonObject, final Iterator<String> keys,
                               PropertyManager.PropertyListener listener,
                               final String documentKey, final Map<String, Object> docData,
                               String[] crumbs)
    {
        try {
            if (keys.hasNext()) {
                String key = keys.next();

                PropertyManager.get(jsonObject.getString(key), CustomApplication.instance.getApplicationContext(), listener, key);
            } else {
                add(docData, documentKey, crumbs);
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Writes a JSON object as a new or named document once each of its values has been resolved
     * through PropertyManager; an argument that is not a JSONObject is ignored. crumbs must carry
     * the prefix and end at a collection, as add(Map) expects.
     */
    public static void add(final Object arg, final String documentKey, final String[] crumbs) {
        if(!(arg instanceof JSONObject))
            return;

        // docData and the one keys iterator are captured by the listener, so every step of the
        // walk fills the same map and each key is asked for only after the previous value arrived.
        final Map<String, Object> docData = new HashMap<>();

        final JSONObject jsonObject = (JSONObject) arg;
        final Iterator<String> keys = jsonObject.keys();

        PropertyManager.PropertyListener listener = new PropertyManager.PropertyListener() {
            @Override
            public void onPropertyReady(String key, Object value) {
                docData.put(key, value);
                fillMap(jsonObject, keys, this, documentKey, docData, crumbs);
            }
        };

        fillMap(jsonObject, keys, listener, documentKey, docData, crumbs);
    }

    /**
     * documentKey is resolved through PropertyManager to pick the target document: a null result
     * creates a document with a generated id and stores that id back under documentKey, any other
     * result is used as the id via toString.
     */
    public static void add(final Map<String, Object> docData, final String documentKey, final String[] crumbs) {
        PropertyManager.get(documentKey, CustomApplication.instance.getApplicationContext(), new PropertyManager.PropertyListener() {
            @Override
            public void onPropertyReady(String key, Object value) {
                // Same walk as open: collection at crumbs[2], then a document and subcollection
                // per pair, so [@firebase, firestore, users, u1, posts] targets users/u1/posts.
                CollectionReference collectionReference = instance.db.collection(crumbs[2]);

                int length = crumbs.length;
                int start = 3;
                for(int i = start; i < length - 1; i+=2) {
                    collectionReference = collectionReference.document(crumbs[i]).collection(crumbs[i + 1]);
                }

                DocumentReference docRef;

                if(value == null) {
                    docRef = collectionReference.document();
                    String id = docRef.getId();
                    if (documentKey != null)
                        PropertyManager.set(documentKey, id, null, CustomApplication.instance.getApplicationContext());
                } else {
                    docRef = collectionReference.document(value.toString());
                }

                // set without merge options replaces the whole document; the outcome is only
                // logged and no caller is notified.
                docRef.set(docData)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Log.d(TAG, "DocumentSnapshot successfully written!");
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Log.w(TAG, "Error writing document", e);
                            }
                        });
            }
        }, "documentKey");
    }

    public static CollectionReference getCollection(String[] crumbs) {
        int length = crumbs.length;


        CollectionReference collectionReference = instance.db.collection(crumbs[2]);

        int start = 3;
        for(int i = start; i < length - 2; i+=2) {
            collectionReference = collectionReference.document(crumbs[i]).collection(crumbs[i + 1]);
        }

        return collectionReference;
    }

    /**
     * Deletes what a prefixed path names, starting from the collection at crumbs[2]; a "*" crumb
     * in a document position stands for every document of that collection.
     */
    public static void delete(final String[] crumbs) {
        CollectionReference collection = instance.db.collection(crumbs[2]);
        int position = 3;

        delete(collection, crumbs, position);
    }

    public static void delete(Object parent, final String[] crumbs, int position) {
        int length = crumbs.length;

        while(true) {
            if(parent instanceof CollectionReference) {

                if(position == length) {
                    CollectionReference collectionRef = (CollectionReference) parent;
                    deleteCollection(collectionRef, null, position + 1);

                    return;
                }

                if(crumbs[position].equals("*")) {
                    CollectionReference collectionRef = (CollectionReference) parent;
                    deleteCollection(collectionRef, crumbs, position + 1);

                    return;
                }

                parent = ((CollectionReference) parent).document(crumbs[position]);
            }
            else if(parent instanceof DocumentReference) {
                if(position == length) {
                    ((DocumentReference) parent).delete();

                    // Key is the collection path between the prefix and the document id, e.g.
                    // users.u1.posts for [.., users, u1, posts, p1], matching the stripped keys of
                    // getQueryReference. The delete is not awaited, so receivers hear of it before
                    // Firestore confirms it.
                    QueryReference queryReference = instance.getQueryReference(TextUtils.join(".", Arrays.copyOfRange(crumbs, 2, length - 1)));

                    if(queryReference != null)
                        queryReference.onDataObjectDeleted(crumbs[position - 1]);

                    return;
                }
                parent = ((DocumentReference) parent).collection(crumbs[position]);
            }

            position++;
        }
    }

    /**
     * Fetches the collection's documents once and, for each, either continues the walk of crumbs
     * from position under it or, when crumbs is null or used up, deletes it and tells the
     * collection's receivers. Documents added after the fetch are untouched, and a failed fetch is
     * only logged.
     */
    private static void deleteCollection(final CollectionReference collectionReference, final String[] crumbs, final int position) {
        // Receivers of the collection's query are keyed by its dotted path without the prefix.
        final QueryReference queryReference = instance.getQueryReference(collectionReference.getPath().replace('/', '.'));

        collectionReference
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                String documentId = document.getId();
                                DocumentReference subdocument = collectionReference.document(documentId);

                                // Only "*" hand-offs pass crumbs; position equal to crumbs.length
                                // means the "*" was the last crumb.
                                if(crumbs != null && position != crumbs.length) {
                                    delete(subdocument, crumbs, position);
                                    continue;
                                }

                                subdocument.delete();

                                if(queryReference != null)
                                    queryReference.onDataObjectDeleted(documentId);
                            }
                        } else {
                            Log.d(TAG, "Error getting documents: ", task.getException());
                        }
                    }
                });
    }

    /**
     * Writes, merges or deletes at a prefixed path. An even crumb count ends at a document id and
     * arg is the whole document as JSON text; an odd count ends at a field of the document before
     * it. The listener hears arg after a successful write, and null after deletes and after
     * failures.
     */
    public static void set(String[] crumbs, final Object arg, final PropertyManager.ListenerRegistration listenerRegistration) {
        CollectionReference collectionReference = instance.db.collection(crumbs[2]);

        int length = crumbs.length;
        boolean even = length % 2 == 0;
        // last stops the loop so that i lands on the document crumb. Example: 6 crumbs [.., users,
        // u1, posts, p1] give last 5, the loop adds u1/posts and i ends at 5 (p1); 5 crumbs [..,
        // users, u1, name] give last 3, no loop, document crumbs[3] and field crumbs[4].
        int last = even ? length - 1 : length - 2;
        int i = 3;

        while(i < last) {
            collectionReference = collectionReference.document(crumbs[i]).collection(crumbs[i + 1]);
            i += 2;
        }

        String id = !even ? crumbs[i] : null;

        // A "*" in the document position applies the write to every existing document: with a
        // following field crumb that field is updated to arg as given, otherwise arg must be a
        // JSON object whose values are resolved and applied as an update.
        if(crumbs[i].equals("*")) {
            if(++i < length)
                set(arg, collectionReference, crumbs[i], listenerRegistration);
            else
                fillAndSet(arg, null, collectionReference, null, listenerRegistration);
        }
        else if(arg == null) {
            // With no arg an even path deletes the whole document and notifies at once without
            // waiting for Firestore; an odd path removes just the field and notifies once the
            // update finishes, whether it worked or not.
            if(even) {
                collectionReference.document(crumbs[i]).delete();

                if(listenerRegistration != null)
                    listenerRegistration.notify(null);
            }
            else {
                Map<String, Object> updates = new HashMap<>();
                updates.put(crumbs[i + 1], FieldValue.delete());

                collectionReference.document(crumbs[i]).update(updates).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if(listenerRegistration != null)
                            listenerRegistration.notify(null);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if(listenerRegistration != null)
                            listenerRegistration.notify(null);
                    }
                });
            }

        }
        else
        {
            Map<String, Object> data;

            // Both forms are written with merge, so fields absent from data stay on the existing
            // document and a missing document is created.
            if(even)
                data = JsonUtil.getAsMap(arg.toString());
            else {
                data = new HashMap<>();
                data.put(crumbs[i + 1], arg);
            }

            collectionReference.document(crumbs[i]).set(data, SetOptions.merge())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            if(listenerRegistration != null)
                                listenerRegistration.notify(arg);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if(listenerRegistration != null)
                        listenerRegistration.notify(null);
                }
            });
        }
    }

    /**
     * Loads the collection once and issues an update per document, so only documents that exist at
     * fetch time change. The listener gets null once per finished update: as many calls as
     * documents, and none for an empty collection or a failed fetch. With a null field, docData
     * must be a Map.
     */
    private static void set(final Object docData, final CollectionReference collectionRef, final String field, final PropertyManager.ListenerRegistration listenerRegistration) {
        collectionRef
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {

                        if (task.isSuccessful()) {
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                final DocumentReference docRef = collectionRef.document(document.getId());

                                OnCompleteListener onCompleteListener =  new OnCompleteListener() {
                                    @Override
                                    public void onComplete(Task task) {
                                        if(listenerRegistration != null)
                                            listenerRegistration.notify(null);
                                    }
                                };

                                if(field != null)
                                    docRef.update(field, docData).addOnCompleteListener(onCompleteListener);
                                else
                                    docRef.update((Map<String, Object>) docData).addOnCompleteListener(onCompleteListener);

                                Log.d(TAG, document.getId() + " => " + document.getData());
                            }
                        } else {
                            Log.d(TAG, "Error getting documents: ", task.getException());
                        }
                    }
                });
    }

    /**
     * Resolves each value of a JSON object through PropertyManager, one key at a time via the
     * second fillMap, then updates every document of collectionRef with the resulting map. A
     * non-JSONObject argument returns at once without notifying the listener.
     */
    private static void fillAndSet(final Object arg, final String documentKey, final CollectionReference collectionRef, final String field, final PropertyManager.ListenerRegistration listenerRegistration) {
        final boolean hasSeveralValues = arg instanceof JSONObject;

        if(!hasSeveralValues)
            return;

        final Map<String, Object> docData = new HashMap<>();

        final JSONObject jsonObject = (JSONObject) arg;
        final Iterator<String> keys = jsonObject.keys();

        PropertyManager.PropertyListener listener = new PropertyManager.PropertyListener() {
            @Override
            public void onPropertyReady(String key, Object value) {
                if (hasSeveralValues) {
                    docData.put(key, value);
                    fillMap(jsonObject, keys, this, docData, documentKey, collectionRef, listenerRegistration);
                } else {
                    set(value, collectionRef, field, listenerRegistration);
                }
            }
        };

        if (hasSeveralValues) {
            fillMap(jsonObject, keys, listener, docData, documentKey, collectionRef, listenerRegistration);
        } else {
            PropertyManager.get((String) arg, CustomApplication.instance.getApplicationContext(), listener, "what");
        }
    }

    /**
     * Same sequential walk as the first fillMap, but the finished map goes to the
     * update-every-document set instead of add.
     */
    public static void fillMap(final JSONObject jsonObject, final Iterator<String> keys,
                               PropertyManager.PropertyListener listener, final Map<String, Object> docData,
                               final String documentKey, final CollectionReference collectionRef,
                               final PropertyManager.ListenerRegistration listenerRegistration)
    {
        try {
            if (keys.hasNext()) {
                String key = keys.next();
                PropertyManager.get(jsonObject.getString(key), CustomApplication.instance.getApplicationContext(), listener, key);
            } else {
                set(docData, collectionRef, null, listenerRegistration);
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    public static void getAggregation(final String[] crumbs, final String method, final PropertyManager.PropertyListener listener, final String key) {
        try {
            int end = crumbs.length;
            boolean countMethod = method.equals("length");

            end -= countMethod ? 1 : 2;

            String collectionPath = crumbs[0];
            String field = crumbs[crumbs.length - 1];

            for(int i = 1; i < end; i++) {
                collectionPath += ".";
                collectionPath += crumbs[i];
            }

            // open reuses an OPENED cached query as it is, so the result covers that query
            // including any filter, order or limit it was last built with. If open returns null
            // for an even path, the exception is caught below and the listener is never called.
            whenComplete(open(collectionPath, null, null, null, CustomApplication.instance.getApplicationContext()).query.get(), new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(Task<QuerySnapshot> task) {
                    if (task.isSuccessful()) {
                        if(method.equals("length")) {
                            listener.onPropertyReady(key, task.getResult().size());
                            return;
                        }

                        // Documents without the field are skipped and non-numeric values add 0,
                        // but the average divides by every document returned. Example: scores 10
                        // and 20 plus one document without score give sum 30 and average 10; an
                        // empty result gives 0.
                        double value = 0;

                        for (QueryDocumentSnapshot document : task.getResult()) {

                            if(!document.contains(field))
                                continue;

                            Object object = document.get(field);


                            double number = object instanceof Number ? ((Number) object).doubleValue() : 0;
                            value += number;
                        }

                        if(method.equals("average")) {
                            int count = task.getResult().size();
                            value = count != 0 ? value / count : 0;
                        }

                        listener.onPropertyReady(key, value);
                    }
                    else
                        listener.onPropertyReady(key, null);
                }
            });

        }
        catch (Exception e) { e.printStackTrace();}
    }

    /**
     * Hands a task that has already completed to its listener at once, so that a synchronous get
     * can read the value; a pending one gets the listener later.
     */
    private static <T> void whenComplete(Task<T> task, OnCompleteListener<T> listener) {
        if (task.isComplete()) {
            listener.onComplete(task);
        } else {
            task.addOnCompleteListener(listener);
        }
    }

    /**
     * Reports through listener and always returns null. Fewer than four crumbs return without
     * calling the listener. A path ending in length with an even count, or with sum or average
     * second to last, becomes an aggregation, so a document with one of those ids is not read
     * through this path.
     */
    public static Object get(String[] crumbs, final PropertyManager.PropertyListener listener, final String key) {
        try {
            int length = crumbs.length;

            if(!(length >= 4))
                return null;


            if(crumbs[length - 1].equals("length") && length % 2 == 0) {
                getAggregation(crumbs, "length", listener, key);
                return null;
            }

            if(crumbs[length - 2].equals("sum") || crumbs[length - 2].equals("average")) {
                getAggregation(crumbs, crumbs[length - 2], listener, key);
                return null;
            }

            DocumentReference documentRef = instance.db.collection(crumbs[2]).document(crumbs[3]);

            int start = 4;
            // Same pairing as set: 6 crumbs [.., users, u1, posts, p1] give end 5 and one loop
            // step to posts/p1 with no field; 7 crumbs end the same way and add the field
            // crumbs[6].
            int end = length % 2 == 0 ? length - 1 : length - 2;

            boolean even = length % 2 == 0;

            for(int i = start; i < end; i+=2) {
                documentRef = documentRef.collection(crumbs[i]).document(crumbs[i+1]);
            }

            final String field = even ? null : crumbs[length - 1];

            whenComplete(documentRef.get(), new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        // The listener gets the field's value, the whole document as JSON when the
                        // path ends at a document, and null for a missing document, a missing
                        // field, a failed read or an exception.
                        if (document.exists()) {
                            if(field != null && document.contains(field)) {
                                listener.onPropertyReady(key, document.get(field));
                                return;
                            } else {
                                if (field == null) {
                                    listener.onPropertyReady(key, JsonUtil.getAsJson(document.getData()));
                                    return;
                                }
                            }
                        }
                    }

                    listener.onPropertyReady(key, null);
                }
            });
        }
        catch (Exception e) {
            listener.onPropertyReady(key, null);
        }

        return null;
    }

    /**
     * Keeps a Content's source in step with a string field at a bare path such as users.u1.avatar,
     * which needs an odd count of at least three crumbs; other paths are ignored. Every snapshot
     * that has the field applies it again, so later changes reach the content too.
     */
    public static void read(final Content content, String crumbs) {
        String[] keys = crumbs.split("\\.");
        int length = keys.length;

        if(length % 2 == 0 || length < 3)
            return;

        DocumentReference documentRef = instance.db.collection(keys[0]).document(keys[1]);

        int start = 2;
        int end = length - 2;
        // Example: users.u1.posts.p1.avatar (5 crumbs) gives end 3, one step to posts/p1, and
        // field avatar.
        for(int i = start; i < end; i+=2)
            documentRef = documentRef.collection(keys[i]).document(keys[i+1]);

        final String field = keys[length - 1];
        ListenerRegistration listener = documentRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot value, @Nullable FirebaseFirestoreException e) {
                if (e != null) {
                    Log.w(TAG, "Firebase event listener failed.", e);
                    return;
                }

                if (value != null && value.exists()) {
                    if (value.contains(field)) {
                        // The field must hold a string; other types fail at this cast inside the
                        // listener.
                        String source = (String) value.get(field);

                        // Values starting with http are treated as remote files: CacheManager.add
                        // gets the URL and the content's file name, and only when it returns true
                        // is the content shown from cache on the main looper. If showing fails,
                        // the listener removes itself through content.key.
                        if(source.startsWith("http")) {

                            if(CacheManager.add(source, content.getFileName(null))) {
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        if(!content.putContentInView(Content.FROM_CACHE))
                                            removeListener(content.key);
                                    }
                                };
                                mainHandler.post(runnable);
                            }
                        }
                        else {
                            // Any other value becomes the content's source and is loaded on the
                            // main looper.
                            content.setSource(source);
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    content.load();
                                }
                            };
                            mainHandler.post(runnable);
                        }


                        Log.d(TAG, "Value: " + value.get(field));
                    }

                } else {
                    Log.d(TAG, "Current data: null");
                }
            }
        });

        // Stored under content.key so removeListener can detach it later.
        instance.listeners.put(content.key, listener);
    }

    /**
     * Watches a document, or one field of it, at a bare path and calls listener on later changes.
     * An even count, or fewer than three crumbs, watches the whole document and passes null, only
     * signalling a change; an odd count of three or more passes the field's new value. A
     * single-crumb path fails at keys[1].
     */
    public static void addEventListener(String variable, final PropertyManager.PropertyListener listener, final String key) {
        String[] keys = variable.split("\\.");
        int length = keys.length;
        boolean onlyDocument = length % 2 == 0 || length < 3;

        int start = 2;
        // Example: users.u1 gives end 1 and no loop; users.u1.posts.p1.title (5 crumbs) gives end
        // 3, one step to posts/p1, and field title.
        int end = onlyDocument ? length - 1 : length - 2;

        DocumentReference documentRef = instance.db.collection(keys[0]).document(keys[1]);

        for(int i = start; i < end; i+=2)
            documentRef = documentRef.collection(keys[i]).document(keys[i+1]);

        final String field = onlyDocument ? null : keys[length - 1];
        ListenerRegistration listenerRegistration = documentRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            boolean firstTime = true;
            @Override
            public void onEvent(@Nullable DocumentSnapshot value, @Nullable FirebaseFirestoreException e) {

                // Firestore delivers the current state as soon as a snapshot listener is attached;
                // skipping that first event reports only later changes.
                if(firstTime) {
                    firstTime = false;
                    return;
                }

                // Deleted or missing documents and events that carry an error are ignored, and a
                // field absent from the snapshot produces no call.
                if (value != null && value.exists()) {
                    if (value.exists()) {
                        if(onlyDocument)
                            listener.onPropertyReady(key, null);
                        else if(value.contains(field))
                            listener.onPropertyReady(key, value.get(field));
                    }
                }
            }
        });

        // Keyed by the path string itself, so removeListener(variable) detaches it.
        instance.listeners.put(variable, listenerRegistration);
    }

    /**
     * Detaches and forgets the registration stored under listenerId; an id with no registration
     * throws at remove.
     */
    public static void removeListener(String listenerId) {
        if(instance != null) {
            ListenerRegistration registration = instance.listeners.get(listenerId);
            registration.remove();
            instance.listeners.remove(listenerId);
        }
    }


    public static void readDocument(final String basePath, final String filter,
                                    final String receiverKey, final Class objectClass,
                                    final DataObjectReceiver receiver, final String actionTag)
    {
        // Same as the full form with no ordering.
        readDocument(basePath, filter, null, receiverKey, objectClass, receiver, actionTag);
    }

    /**
     * Opens the query for basePath, registers receiver under actionTag so delete and
     * deleteCollection can report removed ids to it, and attaches a snapshot listener once the
     * query is OPENED, feeding each result document to receiver as an objectClass instance.
     * basePath must name a collection, since open returns null otherwise.
     */
    public static void readDocument(final String basePath, final Object filter, Object order,
                                    final String receiverKey, final Class objectClass,
                                    final DataObjectReceiver receiver, final String actionTag)
    {
        try {
            // A plain field name becomes ascending order on that field; any other non-null order
            // must already be a JSONObject.
            if(order != null && order instanceof String) {
                String field = (String) order;
                JSONObject jsonOrder = new JSONObject();
                try {
                    jsonOrder.put("field", field);
                    jsonOrder.put("type", "asc");
                }
                catch (Exception e) {}
                order = jsonOrder;
            }
        }
        catch (Exception e) {}

        final QueryReference queryReference = open(basePath, filter, (JSONObject) order, null, CustomApplication.instance.getApplicationContext());

        if(receiver != null)
            queryReference.addDataReceiver(actionTag, objectClass, receiver);

        // new Handler() binds to the calling thread's Looper, so readDocument must run on a thread
        // that has one, such as the main thread, and the listener is attached there.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                EventListener documentsQueryListener = new EventListener<QuerySnapshot>() {

                    @Override
                    public void onEvent(@Nullable QuerySnapshot value, @Nullable FirebaseFirestoreException error) {

                        if (error != null) {
                            Log.w(TAG, "Listen failed.", error);
                            return;
                        }

                        // Each snapshot hands every document of the result to the receiver again,
                        // not only changed ones, and documents that leave the result are not
                        // reported here. objectClass must convert to a DataObject subclass for
                        // this cast.
                        for (QueryDocumentSnapshot doc : value) {
                            DataObject obj = (DataObject) doc.toObject(objectClass);
                            obj.id = doc.getId();

                            if(receiver != null)
                                receiver.onDataObjectReceived(obj.id, obj);
                        }
                    }
                };

                ListenerRegistration listener = queryReference.query.addSnapshotListener(documentsQueryListener);

                // A reader that reads again under the same key replaces its earlier listener.
                ListenerRegistration previous = instance.listeners.put(receiverKey, listener);
                if(previous != null)
                    previous.remove();
            }
        };

        // A reference keeps one ready Handler, so a second reader waiting on the same OPENING
        // reference replaces the first reader's Handler.
        if(queryReference.status == QueryReference.OPENED)
            handler.sendEmptyMessage(QueryReference.OPENED);
        else
            queryReference.setOnReadyHandler(handler);
    }

    /**
     * Cached state for one collection query: the path id without prefix, the Query being built or
     * finished, its build status, the receivers told about deletions and a one-shot Handler
     * waiting for OPENED. Being an inner class, it is created through the singleton by
     * getQueryReference.
     */
    public class QueryReference {
        public String id;
        /**
         * Replaced step by step while OPENING, so it holds the complete query only once status is
         * OPENED.
         */
        public Query query;
        /**
         * CLOSED is the initial value. open() sets OPENING while it builds the query, and
         * prepareOrder sets OPENED.
         */
        static final byte CLOSED = 0, OPENING = 1, OPENED = 2;
        public byte status = CLOSED;

        /**
         * Keyed by the actionTag passed to addDataReceiver; a repeated tag replaces the earlier
         * receiver.
         */
        public HashMap<String, DataObjectReceiverRegistry> dataReceivers = new HashMap<>();
        Handler onReadyHandler;

        public QueryReference(String id) {
            this.id = id;
        }

        public QueryReference(String id, Query query) {
            this.id = id;
            this.query = query;
        }

        public void setOnReadyHandler(Handler handler) {
            this.onReadyHandler = handler;
        }

        public void setStatus(int status) {
            this.status = (byte) status;

            // The ready handler fires once, on the next transition to OPENED; a later reopen with a
            // new filter does not fire it again.
            if(this.status == OPENED && this.onReadyHandler != null) {
                this.onReadyHandler.sendEmptyMessage(OPENED);
                this.onReadyHandler = null;
            }
        }

        public void addDataReceiver(String actionTag, Class objectClass, DataObjectReceiver receiver) {
            dataReceivers.put(actionTag, new DataObjectReceiverRegistry(objectClass, receiver));
        }

        /**
         * The argument is matched against the actionTag keys used by addDataReceiver.
         */
        public DataObjectReceiverRegistry getDataReceiver(String receiverKey) {
            return dataReceivers.get(receiverKey);
        }

        public void removeDataReceiver(String key) {
            if(dataReceivers.containsKey(key))
                dataReceivers.remove(key);
        }

        /**
         * Tells every registered receiver, whatever its actionTag, that the document with this id
         * was removed.
         */
        public void onDataObjectDeleted(String objectId) {
            for(DataObjectReceiverRegistry value : dataReceivers.values()) {
                value.receiver.onDataObjectDeleted(objectId);
            }
        }
    }

    /**
     * Pairs a receiver with the class that its documents are converted to.
     */
    protected class DataObjectReceiverRegistry {
        Class objectClass;
        DataObjectReceiver receiver;

        public DataObjectReceiverRegistry(Class objectClass, DataObjectReceiver receiver) {
            this.objectClass = objectClass;
            this.receiver = receiver;
        }
    }

    /**
     * Synchronous single-condition filter: the field name and any string comparison value are
     * resolved with PropertyManager.get at once, while other values are used as they are. Keys are
     * checked in the order is, is_not, less_than, more_than, less_equal_than, more_equal_than and
     * only the first one present decides the result; otherwise, or on any exception, the query is
     * returned unchanged.
     */
    private static Query addFilter(JSONObject filter, Query query) {
        try {
            String field = (String) PropertyManager.get(filter.getString("what"));

            if (filter.has("is")) {
                Object value = filter.get("is");
                return query.whereEqualTo(field, value instanceof String ? PropertyManager.get((String) value) : value);
            } else if (filter.has("is_not")) {

            } else if (filter.has("less_than")) {
                Object value = filter.get("less_than");
                return query.whereLessThan(field, value instanceof String ? PropertyManager.get((String) value) : value);

            } else if (filter.has("more_than")) {
                Object value = filter.get("more_than");
                return query.whereGreaterThan(field, value instanceof String ? PropertyManager.get((String) value) : value);

            } else if (filter.has("less_equal_than")) {
                Object value = filter.get("less_equal_than");
                return query.whereLessThanOrEqualTo(field, value instanceof String ? PropertyManager.get((String) value) : value);

            } else if (filter.has("more_equal_than")) {
                Object value = filter.get("more_equal_than");
                return query.whereGreaterThanOrEqualTo(field, value instanceof String ? PropertyManager.get((String) value) : value);

            }
        }
        catch (Exception e) { e.printStackTrace(); }

        return query;
    }
}
