// Stand-in for Play services' measurement (no registry serves it): it keeps no properties and only logs changes.
package com.google.android.gms.measurement;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Its getters give fixed answers, 0 and empty collections, whereas Play services returns the
 * properties that were set.
 */
public class AppMeasurement {
    private static final String TAG = "AppMeasurement";

    public static AppMeasurement a(Context context, Bundle params) {
        return new AppMeasurement();
    }

    public int getMaxUserProperties(String origin) {
        return 0;
    }

    public List<ConditionalUserProperty> getConditionalUserProperties(String origin, String propertyName) {
        return new ArrayList<>();
    }

    public Map<String, Object> getUserProperties(boolean includeInternal) {
        return new HashMap<>();
    }

    public void setConditionalUserProperty(ConditionalUserProperty property) {
        Log.i(TAG, "setConditionalUserProperty");
    }

    public void clearConditionalUserProperty(String propertyName, String origin, Bundle params) {
        Log.i(TAG, "clearConditionalUserProperty " + propertyName);
    }

    /** Turns data collection on or off. */
    public void setMeasurementEnabled(boolean enabled) {
        Log.i(TAG, "data collection " + enabled);
    }

    public static class ConditionalUserProperty {
    }
}
