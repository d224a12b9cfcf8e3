// Stand-in for Firestore's QuerySnapshot, part of the in-memory Firestore in stubs/.
package com.google.firebase.firestore;

import java.util.List;

public class QuerySnapshot
{
    private final List<DocumentSnapshot> documents;
    private final List<DocumentChange> changes;

    QuerySnapshot(List<DocumentSnapshot> documents, List<DocumentChange> changes)
    {
        this.documents = documents;
        this.changes = changes;
    }

    public List<DocumentSnapshot> getDocuments()
    {
        return documents;
    }

    public List<DocumentChange> getDocumentChanges()
    {
        return changes;
    }

    public SnapshotMetadata getMetadata()
    {
        // Returns fresh metadata on each call, so unlike Firestore it never reports pending
        // writes.
        return new SnapshotMetadata();
    }
}
