// Stand-in for Fabric, which starts Crashlytics (no registry serves it): it only logs the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.Arrays;

public class Fabric {
    public static void with(Context context, Crashlytics... kits) {
        Log.i("Fabric", "with " + Arrays.toString(kits));
    }
}
