package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.o;
import com.google.android.gms.measurement.AppMeasurement;
import com.google.firebase.FirebaseApp;
import com.google.firebase.a.d;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class b implements a {

  private static volatile a b_3;

  private final AppMeasurement c;
  final Map<String, Object> a;


  private b(AppMeasurement appMeasurement) {
    o.a(appMeasurement);
    this.c = appMeasurement;
    this.a = new ConcurrentHashMap<>();
  }


  public static a a(
      FirebaseApp firebaseApp,
      Context context,
      d subscriber) {
    o.a(firebaseApp);
    o.a(context);
    o.a(subscriber);
    o.a(context.getApplicationContext());
    if (b_3 == null) {
      synchronized (b.class) {
        if (b_3 == null) {
          Bundle bundle = new Bundle(1);
          if (firebaseApp.d()) {
            // forward changes of the data collection default to the measurement instance
            subscriber.a(
                com.google.firebase.a_2.class,
                    Runnable::run,
                    event -> {
                  boolean enabled = ((com.google.firebase.a_2) event.b()).a;
                  synchronized (b.class) {
                    ((b) b_3)
                        .c.a(enabled);
                  }
                });
            bundle.putBoolean(
                "dataCollectionDefaultEnabled", firebaseApp.isDataCollectionDefaultEnabled());
          }
          AppMeasurement app = AppMeasurement.a(context, bundle);
          b_3 = new b(app);
        }
      }
    }
    return b_3;
  }


  @Override
  public int a(String str) {
    return c.getMaxUserProperties(str);
  }

  @Override
  public List<a.a_2> a(
      String origin, String propertyName) {
    List<a.a_2> conditionalUserProperties = new ArrayList<>();
    List<AppMeasurement.ConditionalUserProperty> appMeasurementConditionalUserProperties =
        c.getConditionalUserProperties(origin, propertyName);
    for (AppMeasurement.ConditionalUserProperty userProperty : appMeasurementConditionalUserProperties) {
      a.a_2 event = com.google.firebase.analytics.connector.internal.b.a(userProperty);
      conditionalUserProperties.add(event);
    }
    return conditionalUserProperties;
  }

  @Override
  public Map<String, Object> a(boolean includeInternalUserProperties) {
    return c.b(includeInternalUserProperties);
  }

  @Override
  public void a(a.a_2 propertyEvent) {
    if (!com.google.firebase.analytics.connector.internal.b.a(propertyEvent)) {
      return;
    }
    c.setConditionalUserProperty(
        com.google.firebase.analytics.connector.internal.b.b(propertyEvent));
  }

  @Override
  public void a(
      String userPropertyName, String userPropertyOrigin, Bundle clearEventParams) {
    if (userPropertyOrigin != null && !com.google.firebase.analytics.connector.internal.b.a(userPropertyOrigin, clearEventParams)) {
      return;
    }
    c.clearConditionalUserProperty(userPropertyName, userPropertyOrigin, clearEventParams);
  }
}
