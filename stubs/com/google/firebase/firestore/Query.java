/*
 * Stand-in for Firestore's query (see FirebaseFirestore): the documents of one collection, in id
 * order or ordered by a field, filtered by field comparisons and limited, read from memory.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

public class Query {

    public enum Direction { ASCENDING, DESCENDING }

    private interface Filter {
        boolean matches(Map<String, Object> data);
    }

    final FirebaseFirestore db;
    final String path;
    private final List<Filter> filters = new ArrayList<>();
    private String orderField;
    private Direction direction;
    private long limit = -1;

    Query(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query query = new Query(db, path);
        query.filters.addAll(filters);
        query.orderField = orderField;
        query.direction = direction;
        query.limit = limit;
        return query;
    }

    private Query where(final String field, final Object value, final int... signs) {
        Query query = copy();
        query.filters.add(new Filter() {
            @Override
            public boolean matches(Map<String, Object> data) {
                Integer sign = compare(data.get(field), value);
                for (int s : signs) {
                    if (sign != null && s == Integer.signum(sign)) {
                        return true;
                    }
                }
                return false;
            }
        });
        return query;
    }

    /** Numbers compare by value, strings by text, other values only for equality; null when they don't compare. */
    static Integer compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        // Null never equals anything here, so whereEqualTo with null matches nothing, while
        // Firestore matches documents whose field is null.
        return a != null && Objects.equals(a, b) ? 0 : null;
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, value, 0);
    }

    public Query whereLessThan(String field, Object value) {
        return where(field, value, -1);
    }

    public Query whereGreaterThan(String field, Object value) {
        return where(field, value, 1);
    }

    public Query whereLessThanOrEqualTo(String field, Object value) {
        return where(field, value, -1, 0);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(field, value, 1, 0);
    }

    public Query orderBy(String field, Direction direction) {
        Query query = copy();
        query.orderField = field;
        query.direction = direction;
        return query;
    }

    public Query limit(long limit) {
        Query query = copy();
        // Any limit is taken here, zero included and a negative one meaning no limit, while
        // Firestore throws for a limit that is not positive.
        query.limit = limit;
        return query;
    }

    QuerySnapshot snapshot() {
        List<QueryDocumentSnapshot> found = new ArrayList<>();
        synchronized (db) {
            for (Map.Entry<String, Map<String, Object>> entry : db.documents.entrySet()) {
                String key = entry.getKey();
                if (!key.startsWith(path + "/") || key.indexOf('/', path.length() + 1) >= 0) {
                    continue;
                }
                boolean matches = orderField == null || entry.getValue().containsKey(orderField);
                for (Filter filter : filters) {
                    matches &= filter.matches(entry.getValue());
                }
                if (matches) {
                    found.add(new QueryDocumentSnapshot(key.substring(path.length() + 1), entry.getValue()));
                }
            }
        }
        if (orderField != null) {
            Collections.sort(found, new Comparator<QueryDocumentSnapshot>() {
                @Override
                public int compare(QueryDocumentSnapshot a, QueryDocumentSnapshot b) {
                    Integer sign = Query.compare(a.get(orderField), b.get(orderField));
                    // Values of different types fall back to comparing their text here, unlike
                    // Firestore, which orders values by type first.
                    int order = sign != null ? sign : String.valueOf(a.get(orderField)).compareTo(String.valueOf(b.get(orderField)));
                    return direction == Direction.DESCENDING ? -order : order;
                }
            });
        }
        if (limit >= 0 && found.size() > limit) {
            found = new ArrayList<>(found.subList(0, (int) limit));
        }
        return new QuerySnapshot(found);
    }

    public Task<QuerySnapshot> get() {
        // The task is already complete when returned, while Firestore's get() completes later.
        return Tasks.forResult(snapshot());
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return db.listen(new Callable<QuerySnapshot>() {
            @Override
            public QuerySnapshot call() {
                return snapshot();
            }
        }, listener);
    }
}
