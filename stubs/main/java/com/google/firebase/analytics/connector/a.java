// Stand-in for Firebase's analytics connector interface (no registry serves it), as b.java implements it.
package com.google.firebase.analytics.connector;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public interface a {
    int a(String origin);

    List<a_2> a(String origin, String propertyName);

    Map<String, Object> a(boolean includeInternal);

    void a(a_2 property);

    void a(String propertyName, String origin, Bundle clearEventParams);

    /** A conditional user property. */
    class a_2 {
    }
}
