/*
 * Explains the vgps feature and offers buy, test and restore actions, picking each outcome from
 * the vgps timestamp stored in AppPrefs. A stored 0 means no test has started, -1 lets a purchase
 * go ahead directly, and a positive value is the time the test period ends. headingReceived
 * records whether the phone's compass sent any orientation event while this screen was resumed,
 * and the test button requires it. Starting a test stores now plus the trial length as the new
 * timestamp.
 */
package com.aldero.tellofpv;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.aldero.tellofpv.phone.PhonePosTracker;
import com.aldero.tellofpv.util.Util;

/**
 * Activity with the details regarding vgps
 */
public class PurchaseVgpsActivity extends BaseActivity implements PhonePosTracker.OrientationListener {

   /**
    * Stays false on phones that never deliver orientation events; set by onOrientation, which is
    * registered in onResume.
    */
   private boolean headingReceived = false;

   @Override
   public void onOrientation(final PhonePosTracker source, final float azimuth, final float pitch, final float roll) { // phone rotation
      headingReceived = true;
   }

   @Override
   protected void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.activity_purchase_vgps);

      ((TextView) findViewById(R.id.txtVgpsPurchaseText)).setText(Util.formatResource(R.string.vgps_purchase_text, Util.getTrialMillis() / 86400000L));

      setTitle(R.string.vgps);
      final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      setSupportActionBar(toolbar);
      toolbar.setTitle(getTitle());
      final ActionBar bar = getSupportActionBar();
      if (bar != null) {
         bar.setDisplayHomeAsUpEnabled(true);
      }

      // buy
      ((Button) findViewById(R.id.btnBuy)).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(final View v) {
            // Purchase is refused until a test has started and at least one flight with a heading
            // offset is logged; a timestamp of -1 skips both checks.
            if (AppPrefs.getVgpsTs() != -1 && (AppPrefs.getVgpsTs() <= 0 || TelloApp.getInstance().getFlightLogger().countFlightsWithHeadingOffset() <= 0)) {
               Util.showDialogRes(R.string.vgps, R.string.vgps_test_before_purchase);
            } else {
               Util.showConfirmRes(R.string.vgps, R.string.vgps_purchase_confirm, new Runnable() {
                  @Override
                  public void run() {
                     finish();
                     TelloApp.getInstance().getRecordingState().launchPurchase("vgps");
                  }
               }, null);
            }
         }
      });

      // test
      ((Button) findViewById(R.id.btnTest)).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(final View v) {
            // -1 means no toast; resource ids are positive, so the check at the end filters it
            // out.
            int message = -1;
            if (AppPrefs.getVgpsTs() == 0) {
               if (headingReceived) { // compass is present in the current phone and works OK

                  // True only when automatic time is on and the first install is more than five
                  // days old (5 × 86400000 ms, one day each).
                  final boolean timeTrb = Util.isAutoTimeEnabled() && Util.getFirstInstallTime() < (System.currentTimeMillis() - 5 * 86400000L); // installed at least 5 days ago?
                  final int flightMinutesSum = getTelloApp().getFlightLogger().getTotalDuration() / 60;

                  final int trialDays = Util.getTrialDays();
                  // The test stays locked only while both hold. With 3 trial days, 2 logged
                  // minutes and a 2-day-old install, the locked dialog shows 3 and 2.
                  if (flightMinutesSum < trialDays && !timeTrb) {
                     Util.showDialog(R.string.vgps, Util.formatResource(R.string.vgps_locked, String.valueOf(trialDays), String.valueOf(flightMinutesSum)));
                  } else {
                     Util.showConfirm(R.string.vgps, Util.formatResource(R.string.vgps_test_confirm, Util.getTrialMillis() / 86400000L), new Runnable() {
                        @Override
                        public void run() {
                           // Sets the end of the test period, so later clicks reach the active or
                           // expired message below.
                           AppPrefs.setVgpsTs(System.currentTimeMillis() + Util.getTrialMillis());
                           Util.resetPending();
                           Util.showDialogResCallback(R.string.vgps, R.string.vgps_read_manual_reminder, new Runnable() {
                              @Override
                              public void run() {
                                 finish();
                                 Util.toastResource(R.string.vgps_test_active);
                              }
                           });
                           TelloApp.getInstance().getAnalytics().logEvent("vgps_start_test", Bundle.EMPTY);
                        }
                     }, null);
                  }
               } else {
                  message = R.string.compass_not_found;
               }
            } else {
               // Any non-zero timestamp lands here. A value still in the future means the test is
               // running; anything else, including -1, shows the expired message.
               message = System.currentTimeMillis() < AppPrefs.getVgpsTs() ? R.string.vgps_test_active : R.string.vgps_test_expired;
            }
            if (message > 0) {
               Util.toastResource(message);
            }
         }
      });

      // restore
      ((Button) findViewById(R.id.btnRestore)).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(final View v) {
            Util.showDialogRes(R.string.vgps, R.string.bill_restore);
         }
      });
   }

   /**
    * The toolbar's up arrow just closes the screen.
    */
   @Override
   public boolean onOptionsItemSelected(final MenuItem mi) {
      if (mi.getItemId() == android.R.id.home) {
         finish();
         return true;
      }
      return super.onOptionsItemSelected(mi);
   }

   /**
    * Pairs with onResume so orientation events arrive only while the screen is in the foreground.
    */
   @Override
   protected void onPause() {
      super.onPause();
      // stop receiving orientation events
      TelloApp.getInstance().getApiClient().removeOrientationListener(this);
   }

   @Override
   protected void onResume() {
      super.onResume();
      TelloApp.getInstance().getApiClient().addOrientationListener(this);
   }
}
