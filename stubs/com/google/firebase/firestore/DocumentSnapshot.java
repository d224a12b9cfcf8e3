// Stand-in for Firestore's DocumentSnapshot, part of the in-memory Firestore in stubs/.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot
{
    private final String id;
    final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data)
    {
        this.id = id;
        this.data = data;
    }

    public boolean exists()
    {
        return data != null;
    }

    public String getId()
    {
        return id;
    }

    public Map<String, Object> getData()
    {
        return data == null ? null : new HashMap<String, Object>(data);
    }

    public SnapshotMetadata getMetadata()
    {
        // Ignores this snapshot's state; the SDK's metadata reports cache and pending writes.
        return new SnapshotMetadata();
    }
}
