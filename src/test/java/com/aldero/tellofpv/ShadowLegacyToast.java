package com.aldero.tellofpv;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part (registered in robolectric.properties): Android gives an app that targets SDK 28,
 * as this one does, a text toast with its own view holding android.R.id.message, which
 * BaseActivity.showToast styles. Robolectric's text toasts have no view; this adds the system's one.
 */
@Implements(Toast.class)
public class ShadowLegacyToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // The stock shadow still builds and records the toast, so ShadowToast's queries keep
        // working.
        Toast toast = ShadowToast.makeText(context, text, duration);
        // The framework's own toast layout is looked up by name, because the app's R does not hold
        // it.
        int layout = Resources.getSystem().getIdentifier("transient_notification", "layout", "android");
        View view = LayoutInflater.from(context).inflate(layout, null);
        ((TextView) view.findViewById(android.R.id.message)).setText(text);
        // With its view set, the toast carries the android.R.id.message that
        // BaseActivity.showToast styles.
        toast.setView(view);
        return toast;
    }
}
