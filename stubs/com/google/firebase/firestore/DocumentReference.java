// Stand-in for Firestore's DocumentReference, part of the in-memory Firestore in stubs/: writes
// are applied at once, and their tasks complete on the main thread as on a phone.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class DocumentReference
{
    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path)
    {
        this.db = db;
        this.path = path;
    }

    public CollectionReference collection(String id)
    {
        return new CollectionReference(db, path + "/" + id);
    }

    public Task<Void> set(Map<String, Object> data)
    {
        return write(new HashMap<String, Object>(), data);
    }

    public Task<Void> update(Map<String, Object> data)
    {
        Map<String, Object> old = db.documents.get(path);
        if(old == null)
        {
            return Tasks.forException(new FirebaseFirestoreException("No document to update: " + path));
        }
        return write(new HashMap<String, Object>(old), data);
    }

    public Task<Void> update(String field, Object value)
    {
        return update(Collections.singletonMap(field, value));
    }

    public Task<Void> delete()
    {
        db.documents.remove(path);
        db.changed();
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get()
    {
        return Tasks.forResult(snapshot());
    }

    /**
     * The listener runs synchronously, once during this call and again inside each later write,
     * while the real SDK delivers snapshot events afterwards on the main thread.
     */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener)
    {
        return db.watch(new Runnable()
        {
            private DocumentSnapshot last;

            @Override
            public void run()
            {
                DocumentSnapshot now = snapshot();
                if(last == null || !Objects.equals(last.data, now.data))
                {
                    last = now;
                    listener.onEvent(now, null);
                }
            }
        });
    }

    private Task<Void> write(Map<String, Object> fields, Map<String, Object> data)
    {
        for(Map.Entry<String, Object> entry : data.entrySet())
        {
            fields.put(entry.getKey(), FieldValue.apply(entry.getValue(), fields.get(entry.getKey())));
        }
        db.documents.put(path, fields);
        db.changed();
        return Tasks.forResult(null);
    }

    private DocumentSnapshot snapshot()
    {
        return new DocumentSnapshot(path.substring(path.lastIndexOf('/') + 1), db.documents.get(path));
    }
}
