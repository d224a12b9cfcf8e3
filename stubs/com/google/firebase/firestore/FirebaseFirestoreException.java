// Stand-in for Firestore's FirebaseFirestoreException, part of the in-memory Firestore in stubs/.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception
{
    FirebaseFirestoreException(String message)
    {
        super(message);
    }
}
