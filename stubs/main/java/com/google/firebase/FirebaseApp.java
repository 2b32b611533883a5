// Stand-in for the Firebase app object (no registry serves it), with the two flags AnalyticsConnectorImpl reads.
package com.google.firebase;

public class FirebaseApp {
    /** Whether this is the default app. */
    public boolean isDefaultApp() {
        return true;
    }

    public boolean isDataCollectionDefaultEnabled() {
        return false;
    }
}
