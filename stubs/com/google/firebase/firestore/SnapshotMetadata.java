// Stand-in for Firestore's SnapshotMetadata, part of the in-memory Firestore in stubs/: writes
// are applied at once, so none is ever pending.
package com.google.firebase.firestore;

public class SnapshotMetadata
{
    SnapshotMetadata()
    {
    }

    public boolean hasPendingWrites()
    {
        return false;
    }
}
