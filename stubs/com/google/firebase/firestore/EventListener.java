// Stand-in for Firestore's EventListener, part of the in-memory Firestore in stubs/.
package com.google.firebase.firestore;

public interface EventListener<T>
{
    void onEvent(T value, FirebaseFirestoreException error);
}
