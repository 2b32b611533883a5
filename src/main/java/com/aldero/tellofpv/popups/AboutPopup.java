package com.aldero.tellofpv.popups;

import android.view.LayoutInflater;
import android.widget.TextView;

import com.aldero.tellofpv.AppInfo;
import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.MainActivity;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.util.BillingManager;
import com.aldero.tellofpv.util.LicenseManager;
import com.aldero.tellofpv.util.Util;
import com.aldero.tellofpv.views.PopupOverlayView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The app's version, whether the licence check let it in, and whether vGPS is bought, on trial
 * (until when) or off.
 */
public class AboutPopup extends PopupOverlayView {
    /**
     * SimpleDateFormat is not thread-safe. This shared instance is used only in the constructor,
     * which builds views and so runs on the UI thread.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    public AboutPopup(MainActivity activity, LicenseManager licenseManager, BillingManager billingManager) {
        super(activity);
        // With attachToRoot true, the layout becomes this view's children, so the findViewById
        // calls below find its views.
        LayoutInflater.from(activity).inflate(R.layout.popup_about, this, true);
        ((TextView)findViewById(R.id.txtVersion)).setText(Util.formatResource(R.string.about_version, AppInfo.appVersion));
        ((TextView)findViewById(R.id.txtLicense)).setText(Util.isUnlocked() ? R.string.about_licensed : R.string.about_unlicensed);
        // A purchase is tested before the trial because hasPendingState is also true once vGPS is
        // bought.
        String vgps;
        // A purchase keeps vGPS until the time the licence manager holds; a trial until the
        // stored trial end.
        if (Util.isExpiryOverridden())
            vgps = Util.formatResource(R.string.about_vgps_bought, dateFormat.format(new Date(licenseManager.getLastCheckTime())));
        else if (Util.hasPendingState())
            vgps = Util.formatResource(R.string.about_vgps_trial, dateFormat.format(new Date(AppPrefs.getVgpsTs())));
        else
            vgps = Util.getStringRes(R.string.about_vgps_off);
        ((TextView)findViewById(R.id.txtVgps)).setText(vgps);
    }
}
