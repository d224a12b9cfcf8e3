// Stand-in for the Firestore server and its Android SDK, neither of which is served here: one
// in-memory store per process, holding every document by its path ("users/42/items/7").
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore
{
    private static FirebaseFirestore instance;

    final TreeMap<String, Map<String, Object>> documents = new TreeMap<String, Map<String, Object>>();
    private final List<Runnable> watchers = new ArrayList<Runnable>();
    private FirebaseFirestoreSettings settings;

    public static synchronized FirebaseFirestore getInstance()
    {
        if(instance == null)
        {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public void setFirestoreSettings(FirebaseFirestoreSettings settings)
    {
        this.settings = settings;
    }

    public CollectionReference collection(String id)
    {
        return new CollectionReference(this, id);
    }

    /**
     * Registers a watcher that is run at once and again after every write, until removed.
     */
    ListenerRegistration watch(Runnable watcher)
    {
        watchers.add(watcher);
        watcher.run();
        return () -> watchers.remove(watcher);
    }

    void changed()
    {
        for(Runnable watcher : new ArrayList<Runnable>(watchers))
        {
            if(watchers.contains(watcher))
            {
                watcher.run();
            }
        }
    }
}
