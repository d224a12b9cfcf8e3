// Stand-in for Firestore's DocumentChange, part of the in-memory Firestore in stubs/: an index of
// -1 marks a document that entered (old) or left (new) the result.
package com.google.firebase.firestore;

public class DocumentChange
{
    private final DocumentSnapshot document;
    private final int oldIndex;
    private final int newIndex;

    DocumentChange(DocumentSnapshot document, int oldIndex, int newIndex)
    {
        this.document = document;
        this.oldIndex = oldIndex;
        this.newIndex = newIndex;
    }

    public DocumentSnapshot getDocument()
    {
        return document;
    }

    public int getOldIndex()
    {
        return oldIndex;
    }

    public int getNewIndex()
    {
        return newIndex;
    }
}
