/*
 * Shows a live rear-camera preview with a compass rose, horizon line, heading and GPS readout, and
 * lets the user return the phone's current heading and location to the calling activity. onResume
 * registers for orientation and location callbacks from the shared PhonePosTracker and opens the
 * camera on a background thread; onPause unregisters them and releases the camera. onOrientation
 * rotates the compass and clears the no-data status. onPosition checks each fix and stores it in
 * location only when every satellite, accuracy and status check passes. The OK button returns
 * heading and location with RESULT_OK only while location is non-null.
 */
package com.aldero.tellofpv;

import android.Manifest.permission;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldero.tellofpv.phone.PhonePosTracker;
import com.aldero.tellofpv.util.ErrorLogger;
import com.aldero.tellofpv.util.Util;
import com.aldero.tellofpv.views.CameraPreviewView;

public class CameraCompassActivity extends BaseActivity implements PhonePosTracker.OrientationListener, PhonePosTracker.PositionListener {

   /**
    * Index of the opened camera; set by findBackCameraId before Camera.open and read again by
    * setCameraDisplayOrientation.
    */
   private int cameraId = 0;
   private Camera camera;

   private FrameLayout previewContainer;
   private CameraPreviewView cameraPreview;

   private TextView headingText;
   private TextView latitudeText;
   private TextView longitudeText;
   private TextView satsText;
   private TextView accuracyText;
   private ImageView compassImage;
   private View horizonView;
   private View bottomPartView;
   /**
    * Last azimuth shown; it is the start angle of the next compass animation and the value
    * returned as the "heading" extra.
    */
   private float heading;
   /**
    * Rotation pivot of the compass image in pixels, computed once in onCreate from the display
    * size.
    */
   private float pivotX;
   private float pivotY;
   private Display display;

   private TextView notificationText;
   private TextView okButton;

   /**
    * Last fix that passed every check in onPosition, or null; the OK button returns it only when
    * non-null.
    */
   private Location location;

   /**
    * Compared with display.getRotation() so the camera orientation is recomputed only when the
    * screen rotation changes; 0 equals Surface.ROTATION_0.
    */
   private int lastRotation = 0;
   private OrientationEventListener orientationListener;

   /**
    * Read once when the activity is constructed, so a change of units applies only to a new
    * instance.
    */
   private boolean useFeet;
   /**
    * Starts as the no-data message and is cleared by the first orientation event, so onPosition
    * keeps reporting a problem until the compass has produced a reading.
    */
   private String statusText;

   public CameraCompassActivity() {
      super();
      useFeet = AppPrefs.getImperialUnits();
      statusText = Util.getStringRes(R.string.compass_nodata) + "\n";
   }

   /**
    * Stops the preview, detaches the preview's surface callback and releases the camera, each in
    * its own try so a failure in one step still lets the next run and camera always ends null.
    * Pass true to run off the calling thread, as onPause does. openCamera passes false because it
    * already runs in the background and needs the release finished before Camera.open, which fails
    * while the device is still held.
    */
   private void releaseCamera(final boolean inBackground) {
      final Runnable releaseTask = new Runnable() {
         @Override
         public void run() {
            // stop preview before making changes
            try {
               camera.stopPreview();
            } catch (final Exception ex) {
            }
            try {
               cameraPreview.getHolder().removeCallback(cameraPreview);
            } catch (final Exception ex) {
            }
            try {
               camera.release();
            } catch (final Exception ex) {
            }
            camera = null;
         }
      };
      if (inBackground) {
         Util.runInBackground(releaseTask);
      } else {
         releaseTask.run();
      }
   }

   /**
    * Returns the index of the first back-facing camera, or -1 when there is none, which openCamera
    * treats as fatal.
    */
   private int findBackCameraId() {
      final int numberOfCameras = Camera.getNumberOfCameras();
      for (int i = 0; i < numberOfCameras; i++) {
         final Camera.CameraInfo info = new Camera.CameraInfo();
         Camera.getCameraInfo(i, info);
         if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Shows the azimuth rounded to whole degrees plus its compass point, so 47.6 is shown as 48°.
    * The rose animates from -heading to -azimuth, turning opposite to the phone, and fillAfter
    * holds the end angle until the next event starts from it.
    */
   @Override
   public void onOrientation(final PhonePosTracker source, final float azimuth, final float pitch, final float roll) { // phone rotation
      final String direction = Util.toCompassPoint(azimuth);
      final String headingTxt = String.format("%1$.0f\u00B0 %2$s", azimuth, direction);
      headingText.setText(headingTxt);

      final RotateAnimation ra = new RotateAnimation(-this.heading, -azimuth, pivotX, pivotY);
      ra.setDuration(210);
      ra.setFillAfter(true);
      compassImage.startAnimation(ra);

      this.heading = azimuth;

      // Horizon tilt follows pitch: a pitch of 90 gives no rotation, and 60 gives 30 degrees.
      horizonView.setRotation(90 - pitch);

      // The first reading removes the initial no-data text, so later position checks no longer
      // fail on it.
      statusText = ""; // clear
   }

   /**
    * Formats and checks a new fix. Each failed check appends a line to status, flags its view with
    * setActivated(true) and nulls the local location. The notification shows the joined lines
    * without the trailing newline. Only when status is empty does the magnetic accuracy check run,
    * and only then is the OK button shown as enabled. A null location leaves every view unchanged.
    */
   @Override
   public void onPosition(PhonePosTracker source, Location location) {
      Log.d("CameraCompassActivity", "onPositionChanged: ");
      if (location != null) {
         String status = statusText;
         // The hemisphere letter comes from the sign and Location.convert gets the absolute value,
         // so a latitude of -33.5 is shown as "S " followed by degrees:minutes:seconds.
         latitudeText.setText((location.getLatitude() >= 0 ? "N " : "S ") + Location.convert(Math.abs(location.getLatitude()), Location.FORMAT_SECONDS));
         longitudeText.setText((location.getLongitude() >= 0 ? "E " : "W ") + Location.convert(Math.abs(location.getLongitude()), Location.FORMAT_SECONDS));

         final float accuracy = location.getAccuracy();
         satsText.setText("Sat: " + source.getUsedSatelliteCount());
         // Accuracy is in metres and truncated to an int, converting to feet first when useFeet is
         // set; 4.9 m is shown as 4 m.
         accuracyText.setText(useFeet ? Util.formatResource(R.string.gps_accuracy_ft, (int) Util.metersToFeet(accuracy)) : Util.formatResource(R.string.gps_accuracy_m, (int) accuracy));

         // check accuracy
         if (!source.hasEnoughSatellites()) {
            satsText.setActivated(true);
            status += Util.getStringRes(R.string.gps_not_enough_sat) + "\n";
            // Clearing the parameter keeps a fix without enough satellites from reaching the field
            // below.
            location = null;
         } else {
            satsText.setActivated(false);
         }
         if (!source.hasGoodAccuracy() || !source.isReliable()) {
            status += Util.getStringRes(R.string.gps_not_accurate) + "\n";
            accuracyText.setActivated(true);
            location = null;
         } else {
            accuracyText.setActivated(false);
         }

         // location OK?
         this.location = location;
         if (this.location != null) {
            latitudeText.setActivated(false);
            longitudeText.setActivated(false);
         } else {
            latitudeText.setActivated(true);
            longitudeText.setActivated(true);
         }

         // Any non-blank status, including the no-data text left from before the first orientation
         // event, rejects the fix even when both checks passed.
         if (status.trim().length() != 0) {
            this.location = null;
            if (status.endsWith("\n")) {
               status = status.substring(0, status.length() - 1);
            }
            notificationText.setText(status);
            notificationText.setVisibility(View.VISIBLE);
            okButton.setActivated(true);
         } else {
            if (!source.isAccurate()) { // if magnetic field is unacceptable disturbed
               notificationText.setText(R.string.compass_not_calibrated);
               notificationText.setVisibility(View.VISIBLE);
               headingText.setActivated(true);
            } else {
               headingText.setActivated(false);
               notificationText.setVisibility(View.GONE);
            }
            okButton.setActivated(false);
         }
      }
   }

   /**
    * Does nothing without camera permission; when the grant arrives, onRequestPermissionsResult
    * only logs it, so the camera is opened by a later call. Otherwise release, open and
    * orientation setup run on a background thread, and errors are reported instead of thrown.
    */
   public void openCamera() {
      // check permission (result handled in onRequestPermissionsResult)
      if (ContextCompat.checkSelfPermission(this, permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
         cameraId = findBackCameraId();
         if (cameraId < 0) {
            Util.showMessage("This feature is unavailable without a rear-facing camera");
            finish();
         } else {
            Util.runInBackground(new Runnable() {
               @Override
               public void run() {
                  try {
                     releaseCamera(false);
                     camera = Camera.open(cameraId);
                     setCameraDisplayOrientation();

                     // The preview view must be created and attached on the UI thread; any earlier
                     // preview is removed first so the container holds only one.
                     final Runnable addPreviewTask = new Runnable() {
                        @Override
                        public void run() {
                           try {
                              previewContainer.removeView(cameraPreview);
                           } catch (final Exception ex) {
                           }
                           cameraPreview = new CameraPreviewView(CameraCompassActivity.this, camera);
                           previewContainer.addView(cameraPreview);
                        }
                     };
                     runOnUiThread(addPreviewTask);
                  } catch (final Throwable t) {
                     ErrorLogger.reportError(t);
                  }
               }
            });
         }
      }
   }

   /**
    * Rotates the preview to offset the screen rotation: result = (sensor orientation - screen
    * degrees + 360) % 360. A sensor at 90 gives 0 with the screen at ROTATION_90 and 90 at
    * ROTATION_0. Adding 360 keeps the value non-negative before the modulo. Does nothing while
    * camera is null.
    */
   public void setCameraDisplayOrientation() {
      if (camera != null) {
         final Camera.CameraInfo info = new Camera.CameraInfo();
         Camera.getCameraInfo(cameraId, info);
         final int rotation = display.getRotation();
         int degrees = 0;
         switch (rotation) {
         case Surface.ROTATION_0:
            degrees = 0;
            break;
         case Surface.ROTATION_90:
            degrees = 90;
            break;
         case Surface.ROTATION_180:
            degrees = 180;
            break;
         case Surface.ROTATION_270:
            degrees = 270;
            break;
         }

         int result = (info.orientation - degrees + 360) % 360;
         try {
            camera.setDisplayOrientation(result);
         } catch (final Throwable t) {
            ErrorLogger.reportError(t);
         }
      }
   }

   /**
    * Reports cancellation with an empty intent, like the Cancel button.
    */
   @Override
   public void onBackPressed() {
      super.onBackPressed();
      this.setResult(RESULT_CANCELED, new Intent());
      finish();
   }

   @Override
   protected void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.activity_camera_layout);

      headingText = findViewById(R.id.txtHeading);
      latitudeText = findViewById(R.id.txtLatitude);
      longitudeText = findViewById(R.id.txtLongitude);
      satsText = findViewById(R.id.txtSats);
      compassImage = findViewById(R.id.imgCompass);
      accuracyText = findViewById(R.id.txtAcc);
      horizonView = findViewById(R.id.horizon);
      bottomPartView = findViewById(R.id.bottomPart);
      previewContainer = findViewById(R.id.camera_preview);
      display = getWindowManager().getDefaultDisplay();

      notificationText = findViewById(R.id.lblNotification);

      okButton = findViewById(R.id.txtOkButton);
      // Activated marks the button as disabled here; onPosition clears it once a fix passes.
      okButton.setActivated(true); // disabled initially
      okButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(final View v) {
            // send data back to the main activity
            final Intent intent = new Intent();
            // Without a valid fix the activity stays open and only Util.stopTone is called.
            if (location != null) {
               intent.putExtra("heading", heading);
               intent.putExtra("loc", location);
               setResult(RESULT_OK, intent);
               finish();
            } else {
               Util.stopTone();
            }
         }
      });
      findViewById(R.id.txtCancelButton).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(final View v) {
            // send data back to the main activity
            final Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
         }
      });

      // Without a camera the activity finishes; otherwise a missing permission is requested with
      // request code 0, which onRequestPermissionsResult handles.
      if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
         Util.showMessage("This device does not have a camera");
         finish();
      } else {
         if (ContextCompat.checkSelfPermission(this, permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { permission.CAMERA }, 0);
         }
      }

      // Layout uses the raw display size. For a 1920x1080 display, diff 840 gives the compass a
      // bottom margin of -840. bs is 172 and the compass moves down 908 px, putting the pivot at
      // (960, 1868), half the width below that shift. The bottom panel starts at 908 and the
      // centre layout keeps 172 px clear at the bottom.
      final int diff = display.getWidth() - display.getHeight();
      RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) compassImage.getLayoutParams();
      rp.bottomMargin = -diff;
      compassImage.setLayoutParams(rp);

      final int bs = (int) (display.getWidth()
          * 0.09f);
      compassImage.setTranslationY(display.getHeight() - bs);
      pivotX = display.getWidth() / 2;
      pivotY = display.getWidth() / 2 + display.getHeight() - bs;

      rp = (RelativeLayout.LayoutParams) bottomPartView.getLayoutParams();
      rp.topMargin = display.getHeight() - bs;
      bottomPartView.setLayoutParams(rp);

      final View centerLayout = findViewById(R.id.centerLayout);
      rp = (RelativeLayout.LayoutParams) centerLayout.getLayoutParams();
      rp.bottomMargin = bs;
      centerLayout.setLayoutParams(rp);

      // This fires for every small tilt of the device, so the camera orientation is recomputed
      // only when the discrete screen rotation differs from lastRotation.
      orientationListener = new OrientationEventListener(getApplicationContext()) {

         @Override
         public void onOrientationChanged(final int orientation) {

            if (display.getRotation() != lastRotation) {
               lastRotation = display.getRotation();
               setCameraDisplayOrientation();
            }

         }

      };

      // Devices without an orientation sensor never enable it, so the preview keeps the
      // orientation set when the camera opened.
      if (orientationListener.canDetectOrientation()) {
         orientationListener.enable();
      }
   }

   @Override
   protected void onDestroy() {
      orientationListener.disable();
      super.onDestroy();
   }

   /**
    * Unregisters both tracker callbacks and releases the camera in the background so pausing does
    * not block the UI thread; onResume restores all of this.
    */
   @Override
   protected void onPause() {
      super.onPause();
      final PhonePosTracker apiClient = TelloApp.getInstance().getApiClient();
      apiClient.removeLocationListener(this);
      apiClient.removeOrientationListener(this);
      releaseCamera(true);
      getTelloApp().startResetThread();
   }

   /**
    * Request code 0 matches onCreate. An empty result array means the request was cancelled and
    * counts as refused, which finishes the activity.
    */
   @Override
   public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
      switch (requestCode) {
      case 0: {
         // If request is cancelled, the result arrays are empty.
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d("CameraCompassActivity", "onRequestPermissionsResult: ok");

         } else {
            Util.showMessage("This feature is unavailable without camera permissions");
            finish();
         }
         return;
      }
      }
   }

   /**
    * Runs on every return to the foreground; listeners are added before openCamera, which opens
    * the camera only if permission is already granted.
    */
   @Override
   protected void onResume() {
      super.onResume();
      Util.toastResource(R.string.cam_starting);
      getTelloApp().resetConnection();
      final PhonePosTracker apiClient = TelloApp.getInstance().getApiClient();
      apiClient.addLocationListener(this);
      apiClient.addOrientationListener(this);
      openCamera();
   }
}
