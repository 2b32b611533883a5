/*
 * Keeps one process-wide AnalyticsConnector that wraps an AppMeasurement instance and passes each
 * call on to it. getInstance creates it lazily with double-checked locking on the class. For the
 * default FirebaseApp it also puts the data-collection default in the creation bundle and
 * subscribes to later changes of that setting, forwarding them to the wrapped instance. The
 * conditional-property methods first pass their values through helper checks or conversion.
 */
package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.AppMeasurement;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsConnectorImpl implements AnalyticsConnector {

  /**
   * volatile makes the instance written inside the synchronized block visible to threads reading
   * it in the unsynchronized first check.
   */
  private static volatile AnalyticsConnector b_3;

  private final AppMeasurement c;
  final Map<String, Object> a;


  private AnalyticsConnectorImpl(AppMeasurement appMeasurement) {
    Preconditions.checkNotNull(appMeasurement);
    this.c = appMeasurement;
    this.a = new ConcurrentHashMap<>();
  }


  public static AnalyticsConnector getInstance(
      FirebaseApp firebaseApp,
      Context context,
      Subscriber subscriber) {
    // Each argument goes through Preconditions.checkNotNull, which throws NullPointerException on
    // null, before any singleton state is touched.
    Preconditions.checkNotNull(firebaseApp);
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(subscriber);
    Preconditions.checkNotNull(context.getApplicationContext());
    if (b_3 == null) {
      synchronized (AnalyticsConnectorImpl.class) {
        // The second null check inside the lock stops two threads that both passed the first check
        // from creating two instances.
        if (b_3 == null) {
          Bundle bundle = new Bundle(1);
          // Only the default app subscribes and sets the flag; for any other app the bundle stays
          // empty.
          if (firebaseApp.isDefaultApp()) {
            // forward changes of the data collection default to the measurement instance
            subscriber.subscribe(
                com.google.firebase.DataCollectionDefaultChange.class,
                    Runnable::run,
                    event -> {
                  // Runnable::run runs this handler on the publishing thread, and it takes the
                  // same class lock used for creation before switching measurement on or off.
                  boolean enabled = ((com.google.firebase.DataCollectionDefaultChange) event.getPayload()).enabled;
                  synchronized (AnalyticsConnectorImpl.class) {
                    ((AnalyticsConnectorImpl) b_3)
                        .c.setMeasurementEnabled(enabled);
                  }
                });
            bundle.putBoolean(
                "dataCollectionDefaultEnabled", firebaseApp.isDataCollectionDefaultEnabled());
          }
          AppMeasurement app = AppMeasurement.a(context, bundle);
          b_3 = new AnalyticsConnectorImpl(app);
        }
      }
    }
    return b_3;
  }


  @Override
  public int getMaxUserProperties(String str) {
    return c.getMaxUserProperties(str);
  }

  @Override
  public List<ConditionalUserProperty> getConditionalUserProperties(
      String origin, String propertyName) {
    // Builds a new list from each item of the wrapped instance's result passed through the helper;
    // an empty result gives an empty list.
    List<ConditionalUserProperty> conditionalUserProperties = new ArrayList<>();
    List<AppMeasurement.ConditionalUserProperty> appMeasurementConditionalUserProperties =
        c.getConditionalUserProperties(origin, propertyName);
    for (AppMeasurement.ConditionalUserProperty userProperty : appMeasurementConditionalUserProperties) {
      ConditionalUserProperty event = com.google.firebase.analytics.connector.internal.b.a(userProperty);
      conditionalUserProperties.add(event);
    }
    return conditionalUserProperties;
  }

  @Override
  public Map<String, Object> getUserProperties(boolean includeInternalUserProperties) {
    return c.getUserProperties(includeInternalUserProperties);
  }

  @Override
  public void setConditionalUserProperty(ConditionalUserProperty propertyEvent) {
    // Properties the helper check rejects are dropped silently, with no error.
    if (!com.google.firebase.analytics.connector.internal.b.a(propertyEvent)) {
      return;
    }
    c.setConditionalUserProperty(
        com.google.firebase.analytics.connector.internal.b.b(propertyEvent));
  }

  @Override
  public void clearConditionalUserProperty(
      String userPropertyName, String userPropertyOrigin, Bundle clearEventParams) {
    // The helper check applies only when an origin is given; a null origin goes straight to the
    // wrapped instance.
    if (userPropertyOrigin != null && !com.google.firebase.analytics.connector.internal.b.a(userPropertyOrigin, clearEventParams)) {
      return;
    }
    c.clearConditionalUserProperty(userPropertyName, userPropertyOrigin, clearEventParams);
  }
}
