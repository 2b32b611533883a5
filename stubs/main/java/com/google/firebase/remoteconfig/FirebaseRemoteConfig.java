// Stand-in for Firebase Remote Config (no registry serves it): the app only fetches the instance.
package com.google.firebase.remoteconfig;

import android.util.Log;

public class FirebaseRemoteConfig {
    /**
     * A new object on each call, where Firebase returns one shared instance.
     */
    public static FirebaseRemoteConfig getInstance() {
        Log.i("FirebaseRemoteConfig", "getInstance");
        return new FirebaseRemoteConfig();
    }
}
