/*
 * Shows the licence text and returns the user's choice to the caller. Agree finishes with
 * RESULT_OK and a "showonstartup" boolean taken from the checkbox; Cancel finishes with
 * RESULT_CANCELED and no extras.
 */
package com.aldero.tellofpv;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;

/**
 * Activity with EULA
 */
public class EulaActivity extends AppCompatActivity {

   @Override
   protected void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.activity_eula);

      findViewById(R.id.btnEulaAgree).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(final View view) {
            // The value is the checkbox state at the moment Agree is tapped.
            final boolean showEula = ((CheckBox) findViewById(R.id.checkEula)).isChecked();
            final Intent intent = new Intent();
            intent.putExtra("showonstartup", showEula);
            setResult(RESULT_OK, intent);
            finish();
         }
      });

      findViewById(R.id.btnEulaCancel).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(final View view) {
            final Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
         }
      });
   }

   /**
    * Reapplies full-screen immersive flags each time the window regains focus, since the system
    * can clear them when focus is lost, for example while a dialog is shown.
    */
   @Override
   public void onWindowFocusChanged(final boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      if (hasFocus) {
         getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
         getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }
   }
}
