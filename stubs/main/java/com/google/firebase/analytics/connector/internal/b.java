// Stand-in for Firebase's analytics connector helpers (no registry serves them): converts and accepts properties.
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

import com.google.android.gms.measurement.AppMeasurement;
import com.google.firebase.analytics.connector.a;

public class b {
    public static a.a_2 a(AppMeasurement.ConditionalUserProperty property) {
        return new a.a_2();
    }

    public static boolean a(a.a_2 property) {
        return property != null;
    }

    public static AppMeasurement.ConditionalUserProperty b(a.a_2 property) {
        return new AppMeasurement.ConditionalUserProperty();
    }

    public static boolean a(String origin, Bundle params) {
        return origin != null;
    }
}
