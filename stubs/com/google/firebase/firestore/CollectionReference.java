// Stand-in for Firestore's CollectionReference, part of the in-memory Firestore in stubs/.
package com.google.firebase.firestore;

import java.util.ArrayList;

public class CollectionReference extends Query
{
    CollectionReference(FirebaseFirestore db, String path)
    {
        super(db, path, new ArrayList<>(), (a, b) -> 0, Long.MAX_VALUE);
    }

    public DocumentReference document(String id)
    {
        return new DocumentReference(db, path + "/" + id);
    }
}
