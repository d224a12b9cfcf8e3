// Stand-in for Firestore's settings, part of the in-memory Firestore in stubs/: kept, though
// nothing leaves the process.
package com.google.firebase.firestore;

/**
 * Lacks the SDK's getters such as getHost, so the stored values are never read back.
 */
public class FirebaseFirestoreSettings
{
    private final String host;
    private final boolean persistenceEnabled;

    private FirebaseFirestoreSettings(String host, boolean persistenceEnabled)
    {
        this.host = host;
        this.persistenceEnabled = persistenceEnabled;
    }

    public static class Builder
    {
        private String host = "firestore.googleapis.com";
        private boolean persistenceEnabled = true;

        public Builder setHost(String host)
        {
            this.host = host;
            return this;
        }

        public Builder setPersistenceEnabled(boolean persistenceEnabled)
        {
            this.persistenceEnabled = persistenceEnabled;
            return this;
        }

        public FirebaseFirestoreSettings build()
        {
            return new FirebaseFirestoreSettings(host, persistenceEnabled);
        }
    }
}
