// Stand-in for Firestore's Query, part of the in-memory Firestore in stubs/: the documents
// directly in one collection, filtered, ordered (ties and the default by document id), then
// limited.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

public class Query
{
    public enum Direction
    {
        ASCENDING, DESCENDING
    }

    final FirebaseFirestore db;
    final String path;
    private final List<Predicate<Map<String, Object>>> filters;
    private final Comparator<DocumentSnapshot> order;
    private final long limit;

    Query(FirebaseFirestore db, String path, List<Predicate<Map<String, Object>>> filters, Comparator<DocumentSnapshot> order, long limit)
    {
        this.db = db;
        this.path = path;
        this.filters = filters;
        this.order = order;
        this.limit = limit;
    }

    /**
     * Accepts any value, whereas the SDK throws IllegalArgumentException for a limit that is not
     * positive.
     */
    public Query limit(long limit)
    {
        return new Query(db, path, filters, order, limit);
    }

    public Query whereEqualTo(String field, Object value)
    {
        return where(field, value, c -> c == 0);
    }

    public Query whereGreaterThan(String field, Object value)
    {
        return where(field, value, c -> c > 0);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value)
    {
        return where(field, value, c -> c >= 0);
    }

    public Query whereLessThan(String field, Object value)
    {
        return where(field, value, c -> c < 0);
    }

    public Query whereLessThanOrEqualTo(String field, Object value)
    {
        return where(field, value, c -> c <= 0);
    }

    public Query whereArrayContains(String field, Object value)
    {
        Object wanted = FieldValue.apply(value, null);
        return with(data -> data.get(field) instanceof List && ((List<?>)data.get(field)).stream().anyMatch(e -> compare(e, wanted) == 0), order);
    }

    public Query orderBy(String field, Direction direction)
    {
        Comparator<DocumentSnapshot> byField = (a, b) -> compare(a.data.get(field), b.data.get(field));
        return with(data -> data.containsKey(field), order.thenComparing(direction == Direction.DESCENDING ? byField.reversed() : byField));
    }

    public Task<QuerySnapshot> get()
    {
        List<DocumentSnapshot> documents = documents();
        return Tasks.forResult(new QuerySnapshot(documents, changes(new ArrayList<DocumentSnapshot>(), documents)));
    }

    /**
     * The listener runs synchronously, at registration and inside each later write, while the SDK
     * delivers events afterwards on the main thread.
     */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener)
    {
        return db.watch(new Runnable()
        {
            private List<DocumentSnapshot> last;

            @Override
            public void run()
            {
                List<DocumentSnapshot> now = documents();
                List<DocumentChange> changes = changes(last == null ? new ArrayList<DocumentSnapshot>() : last, now);
                if(last == null || !changes.isEmpty())
                {
                    last = now;
                    listener.onEvent(new QuerySnapshot(now, changes), null);
                }
            }
        });
    }

    private Query where(String field, Object value, IntPredicate test)
    {
        Object wanted = FieldValue.apply(value, null);
        return with(data -> data.containsKey(field) && rank(data.get(field)) == rank(wanted) && test.test(compare(data.get(field), wanted)), order);
    }

    private Query with(Predicate<Map<String, Object>> filter, Comparator<DocumentSnapshot> order)
    {
        List<Predicate<Map<String, Object>>> all = new ArrayList<Predicate<Map<String, Object>>>(filters);
        all.add(filter);
        return new Query(db, path, all, order, limit);
    }

    private List<DocumentSnapshot> documents()
    {
        List<DocumentSnapshot> result = new ArrayList<DocumentSnapshot>();
        String prefix = path + "/";
        for(Map.Entry<String, Map<String, Object>> entry : db.documents.entrySet())
        {
            String id = entry.getKey().startsWith(prefix) ? entry.getKey().substring(prefix.length()) : "/";
            if(!id.contains("/") && filters.stream().allMatch(filter -> filter.test(entry.getValue())))
            {
                result.add(new DocumentSnapshot(id, entry.getValue()));
            }
        }
        result.sort(order);
        return result.size() > limit ? new ArrayList<DocumentSnapshot>(result.subList(0, (int)limit)) : result;
    }

    /**
     * The changes that turn one result into the next: first the documents that left, then each
     * document that entered, moved or changed, with its index before and after.
     */
    private static List<DocumentChange> changes(List<DocumentSnapshot> before, List<DocumentSnapshot> now)
    {
        List<DocumentChange> changes = new ArrayList<DocumentChange>();
        List<DocumentSnapshot> current = new ArrayList<DocumentSnapshot>(before);
        for(DocumentSnapshot old : before)
        {
            if(indexOf(now, old.getId()) < 0)
            {
                changes.add(new DocumentChange(old, current.indexOf(old), -1));
                current.remove(old);
            }
        }
        for(int i = 0; i < now.size(); i++)
        {
            DocumentSnapshot doc = now.get(i);
            int oldIndex = indexOf(current, doc.getId());
            if(oldIndex != i || !current.get(i).data.equals(doc.data))
            {
                if(oldIndex >= 0)
                {
                    current.remove(oldIndex);
                }
                current.add(i, doc);
                changes.add(new DocumentChange(doc, oldIndex, i));
            }
        }
        return changes;
    }

    private static int indexOf(List<DocumentSnapshot> documents, String id)
    {
        for(int i = 0; i < documents.size(); i++)
        {
            if(documents.get(i).getId().equals(id))
            {
                return i;
            }
        }
        return -1;
    }

    private static int rank(Object value)
    {
        return value == null ? 0 : value instanceof Boolean ? 1 : value instanceof Number ? 2 : value instanceof Timestamp ? 3 : value instanceof String ? 4 : value instanceof List ? 5 : 6;
    }

    /**
     * Firestore's order of values: by kind first, numbers by value across Long and Double, lists
     * element by element.
     */
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b)
    {
        int order = Integer.compare(rank(a), rank(b));
        if(order != 0 || a == null)
        {
            return order;
        }
        if(a instanceof Number)
        {
            // Compares through double, so NaN sorts after every number and longs beyond 2^53 may
            // tie, whereas Firestore puts NaN first and compares mixed numbers exactly.
            return Double.compare(((Number)a).doubleValue(), ((Number)b).doubleValue());
        }
        if(a instanceof List)
        {
            List<?> x = (List<?>)a;
            List<?> y = (List<?>)b;
            for(int i = 0; i < x.size() && i < y.size(); i++)
            {
                int c = compare(x.get(i), y.get(i));
                if(c != 0)
                {
                    return c;
                }
            }
            return Integer.compare(x.size(), y.size());
        }
        // Maps and other values that are not Comparable all compare equal here, while Firestore
        // orders maps by their entries.
        return a instanceof Comparable ? ((Comparable<Object>)a).compareTo(b) : 0;
    }
}
