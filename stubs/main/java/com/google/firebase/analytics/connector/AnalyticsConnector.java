// Stand-in for Firebase's analytics connector interface (no registry serves it), as AnalyticsConnectorImpl
// implements it.
package com.google.firebase.analytics.connector;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public interface AnalyticsConnector {
    int getMaxUserProperties(String origin);

    List<ConditionalUserProperty> getConditionalUserProperties(String origin, String propertyName);

    Map<String, Object> getUserProperties(boolean includeInternal);

    void setConditionalUserProperty(ConditionalUserProperty property);

    void clearConditionalUserProperty(String propertyName, String origin, Bundle clearEventParams);

    /** A conditional user property. */
    class ConditionalUserProperty {
    }
}
