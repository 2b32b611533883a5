/*
 * Runs the licensing check at startup behind progress and result dialogs and logs each outcome to
 * analytics. startLicenseCheck first runs a checker built with a different key and a separate
 * callback object; access granted there is treated as a compromised check and ends the activity,
 * while denial or error goes on to createChecker, which runs the real check with this object as
 * its callback. The callbacks a, b and c then either unlock the app after a grace-time test on a
 * time read from the policy, show the license dialog, or show an error dialog. All of them dismiss
 * progressDialog and ignore any failure in doing so.
 */
package com.aldero.tellofpv.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.vending.licensing.a;
import com.google.android.vending.licensing.c;
import com.google.android.vending.licensing.k;
import com.google.android.vending.licensing.l;
import com.aldero.tellofpv.AppInfo;
import com.aldero.tellofpv.MainActivity;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.TelloApp;

import java.text.SimpleDateFormat;

public class LicenseManager implements com.google.android.vending.licensing.d {
    private static String tag = "";

    private AlertDialog alertDialog;
    private ProgressDialog progressDialog;
    private c checker;
    private k policy;
    /**
     * Fixed bytes handed to the policy together with the per-device string built in the
     * constructor.
     */
    private static final byte[] salt = "SALT_PLACEHOLDER".getBytes();
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    private MainActivity activity;

    public LicenseManager(MainActivity activity) {
        this.activity = activity;

        String androidId = TelloApp.getInstance().getAndroidId();
        String signatureHash = Util.getSignatureHash(true);
        // This local shadows the static salt, so this.salt below still means the byte array, while
        // the local joins the Android id with the app signature hash and so differs per device and
        // per signing key.
        String salt = androidId + signatureHash;

        policy = new k(activity,
                new a(this.salt, activity.getPackageName(), salt),
                false);
    }

    /**
     * With retry true the dialog uses the retry wording and a button that runs startLicenseCheck
     * again; with false the button calls checker.a(activity) and finishes the activity. Quit only
     * shows another dialog, and cancelling the dialog finishes the activity.
     */
    private void showLicenseDialog(boolean retry) {
        alertDialog = new AlertDialog.Builder(activity)
                .setTitle(retry ? R.string.unlicensed_dialog_retry_title : R.string.unlicensed_dialog_title)
                .setMessage(retry ? R.string.unlicensed_dialog_retry_body : R.string.unlicensed_dialog_body)
                .setPositiveButton(retry ? R.string.retry_button : R.string.restore_access_button, new DialogInterface.OnClickListener() {
                    boolean retryOnClick = retry;

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (retryOnClick) {
                            startLicenseCheck();
                        }
                        else {
                            checker.a(activity);
                            activity.finish();
                        }
                    }
                })
                .setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Util.showDialogRes(R.string.lic_verification_title, R.string.no_license_body);
                    }
                })
                .create();
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activity.finish();
            }
        });
        alertDialog.show();
    }

    /**
     * Either dialog may still be null before the first check, so each is dismissed only if it
     * exists and is showing.
     */
    public void dismissDialogs() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    // license check allowed access
    @Override
    public void a(int responseCode) {
        // progressDialog may be null or already dismissed, and any exception from dismiss is
        // ignored.
        try {
            progressDialog.dismiss();
        } catch (Exception ignored) {}

        // A zero value from policy.e() is replaced by the current time, which is stored only when
        // automatic time is on; without automatic time the grace test below is skipped and pro is
        // enabled.
        long lic = policy.e();
        boolean autoTimeEnabled = Util.isAutoTimeEnabled();
        if (lic == 0) {
            lic = System.currentTimeMillis();
            if (autoTimeEnabled)
                policy.a(lic);
        }
        // 11400000 ms = 3 h 10 min
        if (autoTimeEnabled && System.currentTimeMillis() > lic + 11400000L) {
            // For example, a stored time of 1,000,000 ms counts as expired once the clock passes
            // 12,400,000 ms; then pro is not enabled, but the app is still unlocked and startup
            // still advances.
            policy.a("P");
            TelloApp.getInstance().getAnalytics().logEvent(new String(AppInfo.graceExpiredEvent), Bundle.EMPTY);
        }
        else {
            TelloApp.getInstance().getAnalytics().logEvent(new String(AppInfo.licensedEvent), Bundle.EMPTY);
            Util.enablePro();
        }

        Util.unlock();
        activity.advanceStartup(true);
    }

    public void saveCheckTime(long when) {
        policy.a(Long.valueOf(when));
    }

    public void saveResponse(String s) {
        policy.a(s);
        policy.a(System.currentTimeMillis());
    }

    /**
     * The progress dialog can be cancelled, and cancelling it opens the retry dialog. checkerAux
     * lives only in this method, so only its callbacks below decide whether the real check in
     * createChecker runs.
     */
    public void startLicenseCheck() {
        progressDialog = ProgressDialog.show(activity, Util.getStringRes(R.string.lic_verification_title),
                Util.getStringRes(R.string.lic_contacting_playstore), true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ignored) {}
                showLicenseDialog(true);
            }
        });

        l callback = new l();

        c checkerAux = new c(activity, callback,
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgbhvo9v9td9YuOImA2M9jZv5KRlDiZ8ja8AHqTmxF3jv0eChsQlPtscMYgv+eOyR7X1ugs82FabJCeDYhbLCUDIfClF5xe4GSlNy74GdWgE2J5CR1STKmE6aigSWdkksvBN76nhUIM1c7hyk9bLv7AfaGlmMVzGLqE0PJTxlX1CqaenySDaV0Vxu+sdVs0ORie8EBoOC9oXfNfJSN87OBICWZKyPHZpwvcsQFbtxH2YMlez3DDCKzAtGFZSTLgazfvNqr8LuRWBWSuvm6ngy0XUQpgEmD1/3XGnyKMI7TiTs0XWQa8grVZU+R9zAS0RpHmwsSchQzWOob/SJtXDtvwIDAQAB");
        checkerAux.a(new com.google.android.vending.licensing.d() {
            // access granted with this key means the license check is compromised
            @Override
            public void a(int i) {
                TelloApp.getInstance().getAnalytics().logEvent(new String(AppInfo.lvlCompromisedEvent), Bundle.EMPTY);
                try {
                    progressDialog.dismiss();
                } catch (Exception ignored) {}
                Util.showDialogResCallback(R.string.lic_verification_title, R.string.lvl_compromised, new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                });
            }

            @Override
            public void b(int i) {
                // For this first checker, denial and error are the outcomes that let startup go
                // on, so both move on to the real check.
                createChecker();
            }

            @Override
            public void c(int i) {
                createChecker();
            }
        });
    }

    // license check denied access
    @Override
    public void b(int responseCode) {
        // this response code asks for a retry
        boolean retry = responseCode == 21451;
        try {
            progressDialog.dismiss();
        } catch (Exception ignored) {}

        // The not-licensed event is logged only for a final denial, never for the retry response
        // code.
        if (!retry) {
            TelloApp.getInstance().getAnalytics().logEvent(new String(AppInfo.notLicensedEvent), Bundle.EMPTY);
        }

        // The dialog and the pending flag are skipped once the activity is finishing.
        if (!activity.isFinishing()) {
            showLicenseDialog(retry);
            activity.setVgpsPending(true);
        }
    }

    /**
     * Replaces checker with one that uses policy and reports to this object, so the result arrives
     * in a, b or c. The restore-access button in showLicenseDialog also goes through this stored
     * checker.
     */
    public void createChecker() {
        checker = new c(activity, policy,
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjdgnJAY8KfrG4nCQGahy5e6lCv4yTV65ciNpOx/oZ4t4mB6JP8Gs6QggrKf1/lW3cJpHGUqQ4KjxJWEq6T/gzoONehHvk3vwf6fGWvsBt/Hh0YNJCe1OUF+ql5Pmy5Z1SolwY/F5QrhTEuMZEP9HsQO4ew6a2dIUXj8iK90m1euND6pua/1nqtBJYsJvB014KIDLKMsEREduskPNMcpchtl/mO8u+olvFBdFmoxv890s11d0gZWUM8cKGtQw0giX2T2m9woxLq3cPYCVNgA5c4/REPkycgwDHWL5dM/eVhZ0ZE1aGiSCNmVG59tYAk95M8Ni/0hMGCxb/EyYVOGwUQIDAQAB");
        checker.a(this);
    }

    // license check failed with an application error
    @Override
    public void c(int errorCode) {
        // Logs the error code under the empty tag and shows the no-license dialog unless the
        // activity is finishing; the app is neither unlocked nor finished here.
        ErrorLogger.logError(tag, "applicationError: " + errorCode);
        try {
            progressDialog.dismiss();
        } catch (Exception ignored) {}
        if (!activity.isFinishing()) Util.showDialogRes(R.string.lic_verification_title, R.string.no_license_body);
    }

    public long getLastCheckTime() {
        return policy.c();
    }

    public String getSavedResponse() {
        return policy.d();
    }
}
