// Stand-in for Firebase's analytics connector helpers (no registry serves them): converts and accepts properties.
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

import com.google.android.gms.measurement.AppMeasurement;
import com.google.firebase.analytics.connector.AnalyticsConnector;

public class b {
    public static AnalyticsConnector.ConditionalUserProperty a(AppMeasurement.ConditionalUserProperty property) {
        return new AnalyticsConnector.ConditionalUserProperty();
    }

    public static boolean a(AnalyticsConnector.ConditionalUserProperty property) {
        return property != null;
    }

    public static AppMeasurement.ConditionalUserProperty b(AnalyticsConnector.ConditionalUserProperty property) {
        return new AppMeasurement.ConditionalUserProperty();
    }

    public static boolean a(String origin, Bundle params) {
        return origin != null;
    }
}
