/*
 * Tracks the phone's position from GPS and its heading and pitch from orientation sensors, and
 * pushes both to registered listeners. Location fixes arrive in onLocationChanged, which stores
 * them, forwards them to PositionTracker.updatePhone and then notifies position listeners.
 * Satellite counts come from GPS status events and from NMEA sentences, and together with fix age
 * and accuracy they decide whether GPS is usable. Heading comes from the rotation-vector sensor
 * when one reports, otherwise from accelerometer plus magnetometer, and each path smooths its own
 * azimuth after adding the magnetic declination computed from the first usable fix. start and stop
 * switch GPS on and off, while sensors are registered when the first orientation listener is added
 * and released when the last is removed or stop is called.
 */
package com.aldero.tellofpv.phone;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.aldero.tellofpv.R;
import com.aldero.tellofpv.control.PositionTracker;
import com.aldero.tellofpv.util.ErrorLogger;
import com.aldero.tellofpv.util.Util;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Uses compass, gps, and motion sensors to determine the phone position
 */
public class PhonePosTracker implements SensorEventListener, GpsStatus.Listener, GpsStatus.NmeaListener, LocationListener {

    /**
     * Most recent fix from onLocationChanged; null until the first one, and getAccuracy reports 0
     * in that case.
     */
    private Location location;
    /**
     * Kept as the raw text of GGA field 8, never parsed to a number here.
     */
    protected String hdop;  //horizontal dilution of precision
    /**
     * Set by every magnetic-field event: true only when that event's accuracy is
     * SENSOR_STATUS_ACCURACY_HIGH.
     */
    protected boolean accurate = false;
    /**
     * Read and written only inside the synchronized startGps and stopGps, so updates are requested
     * at most once while active.
     */
    private boolean gpsActive;
    /**
     * Wall-clock millis of the last location callback, or of a satellite status with at least six
     * satellites used; isGpsUsable treats it as stale after 5000 ms.
     */
    private long lastFixTime = 0;
    private LocationManager locationManager;
    private SensorManager sensorManager;

    /**
     * Azimuths in degrees after declination is added; each sensor path keeps its own raw and
     * smoothed pair, so the two averages stay separate.
     */
    private float rawRotAzimuth;
    private float smoothedRotAzimuth;
    private float rawMagAzimuth;
    private float smoothedMagAzimuth;

    /**
     * 4x4 matrices for the rotation-vector path; the accelerometer and magnetometer path uses the
     * 3x3 arrays below.
     */
    private float[] rotationMatrix = new float[16];
    private float[] remappedRotationMatrix = new float[16];
    /**
     * Becomes true on the first rotation-vector event and is never reset; after that,
     * accelerometer events return early and magnetic readings are no longer copied.
     */
    private boolean hasRotationVector;

    /**
     * Copy-on-write sets let a listener add or remove itself while a notify loop is iterating, and
     * being sets they hold each listener once.
     */
    private Set<PositionListener> locationListeners = new CopyOnWriteArraySet<>();
    private Set<OrientationListener> orientationListeners = new CopyOnWriteArraySet<>();
    /**
     * Last smoothed azimuth from whichever sensor path ran most recently.
     */
    private float heading;
    private float pitch = 0f;
    /**
     * Satellites seen and satellites used in the fix; written by onGpsStatusChanged and also by
     * GSV and GNS sentences.
     */
    private int satelliteCount = 0;
    private int usedSatelliteCount = 0;
    /**
     * 0 means not computed yet; onLocationChanged fills it once, and from then on it is added to
     * every azimuth.
     */
    private double declination = 0d;
    /**
     * Latest magnetometer reading, copied so the accelerometer path can pair it with the next
     * accelerometer sample.
     */
    private float[] magneticValues = new float[3];
    private float[] rotationMatrixMag = new float[9];
    private float[] remappedMatrix = new float[9];
    /**
     * Azimuth, pitch and roll in radians from getOrientation, shared by both sensor paths; index 1
     * is what listeners receive as roll.
     */
    private float[] orientationAngles = new float[3];
    private boolean hasMagValues;
    /**
     * calibrationCount stays 0 until 300 ms after the first accelerometer sample. It then freezes
     * at the number of samples counted so far and becomes the weight of the old azimuth in
     * smoothing.
     */
    private int calibrationCount = 0;
    private long calibrationStart;
    private int sampleCount;

    /**
     * The location service is taken from the application context, and the sensor service from the
     * context passed in.
     */
    public PhonePosTracker(Context context) {
        Context appContext = context.getApplicationContext();
        this.locationManager = (LocationManager)appContext.getSystemService(Context.LOCATION_SERVICE);
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * Asks for GPS fixes with a 10 ms minimum interval and no minimum distance. gpsActive is set
     * only after both registrations succeed, so a missing location permission leaves it false and
     * a later start tries again.
     */
    private synchronized void startGps() {
        if (!gpsActive) {
            try {
                this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10, 0, this);
                this.locationManager.addGpsStatusListener(this);
                gpsActive = true;
            } catch (SecurityException e) {
                //permission denied
            } catch (Exception ex) {
                ErrorLogger.reportError(ex);
            }
        }
    }

    /**
     * Only unregisters when active, so a second stop does nothing.
     */
    private synchronized void stopGps() {
        if (gpsActive) {
            this.locationManager.removeUpdates(this);
            this.locationManager.removeGpsStatusListener(this);
        }
        gpsActive = false;
    }

    /**
     * Prefers the rotation-vector sensor and falls back to the geomagnetic one. Accelerometer and
     * magnetometer are registered whenever present, even alongside a rotation sensor, but
     * onSensorChanged ignores them once rotation-vector data arrives.
     */
    private void registerSensors() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor == null)
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        Sensor aSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (aSensor != null) {
            sensorManager.registerListener(this, aSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        Sensor mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (mSensor != null) {
            sensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // Warns only when there is no rotation sensor and the accelerometer-magnetometer pair is
        // incomplete, which is the one case with no heading source at all.
        if (sensor == null && (mSensor == null || aSensor == null)) {
            Util.toastResource(R.string.compass_not_found);
        }

    }

    private void unregisterSensors() {
        this.sensorManager.unregisterListener(this);
    }

    /**
     * Heading and pitch are in degrees; roll is orientationAngles[1], passed through unchanged in
     * radians.
     */
    private void notifyOrientation() {
        for (OrientationListener listener : this.orientationListeners) {
            listener.onOrientation(this, this.heading, this.pitch, orientationAngles[1]);
        }
    }

    private void notifyLocation() {
        for (PositionListener listener : this.locationListeners) {
            listener.onPosition(this, this.location);
        }
    }

    public boolean isAccurate() {
        return accurate;
    }

    /**
     * Sensors are registered when the set is empty before adding, and this happens even before
     * start is called. Returns false for a listener that is already present.
     */
    public boolean addOrientationListener(OrientationListener listener) {
        if (this.orientationListeners.isEmpty()) {
            registerSensors();
        }
        return !this.orientationListeners.contains(listener) && this.orientationListeners.add(listener);
    }

    public boolean addLocationListener(PositionListener listener) {
        return !this.locationListeners.contains(listener) && this.locationListeners.add(listener);
    }

    public int getUsedSatelliteCount() {
        return usedSatelliteCount;
    }

    /**
     * Unregisters sensors once no orientation listener remains; the return value says whether the
     * listener was present.
     */
    public boolean removeOrientationListener(OrientationListener listener) {
        boolean removed = this.orientationListeners.remove(listener);
        if (this.orientationListeners.isEmpty())
            unregisterSensors();
        return removed;
    }

    public boolean removeLocationListener(PositionListener listener) {
        return this.locationListeners.remove(listener);
    }

    /**
     * Releases sensors even if orientation listeners remain; start registers them again in that
     * case.
     */
    public void stop() {
        unregisterSensors();
        stopGps();
    }

    /**
     * Sensors are registered again only if orientation listeners are waiting, the same rule
     * addOrientationListener follows.
     */
    public void start() {
        startGps();
        if (!this.orientationListeners.isEmpty()) {
            registerSensors();
        }
    }

    public Location getLocation() {
        return this.location;
    }

    public boolean hasEnoughSatellites() {
        return this.usedSatelliteCount >= 6;
    }

    /**
     * Location.getAccuracy is in meters. With no fix yet, getAccuracy returns 0, so this is true.
     */
    public boolean hasGoodAccuracy() {
        return getAccuracy() <= 8.0f;
    }

    /**
     * All three must hold: accuracy of 8 m or better, six or more used satellites, and a fix or
     * good satellite status within the last 5 s. For a fix at time t, the check passes at t+4999
     * ms and fails at t+5001 ms.
     */
    public boolean isGpsUsable() {
        return hasGoodAccuracy() && hasEnoughSatellites() && lastFixTime > (System.currentTimeMillis() - 5000);
    }

    /**
     * Also needs PositionTracker.phone to report a max spread below 1.
     */
    public boolean isReliable() {
        return isGpsUsable() && PositionTracker.phone.getMaxSpread() < 1 && PositionTracker.phone.getMaxSpread() < 1;
    }

    public float getAccuracy() {
        return (location == null) ? 0f : location.getAccuracy();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Only satellite-status events are handled. Both counts are zeroed and then recounted from the
     * current GpsStatus, and six or more used satellites also refresh lastFixTime. If permission
     * is refused, the stack trace is printed and the counts stay 0.
     */
    @Override
    public void onGpsStatusChanged(int event) {
        if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
            satelliteCount = 0;
            usedSatelliteCount = 0;
            try {
                GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                for (GpsSatellite satellite: gpsStatus.getSatellites()) {
                    if (satellite.usedInFix()) {
                        this.usedSatelliteCount++;
                    }
                    this.satelliteCount++;
                }
                if (hasEnoughSatellites()) {
                    lastFixTime = System.currentTimeMillis();
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        // Declination is computed once, from the first fix that arrives while GPS is usable. The
        // check runs before this fix is stored, so its accuracy test reads the previous fix.
        // GeomagneticField gives declination in degrees, east positive, and the sensor paths add
        // it to their azimuths.
        if (this.declination == 0d && isGpsUsable()) {
            GeomagneticField geomagneticField = new GeomagneticField(
                    (float) location.getLatitude(), (float) location.getLongitude(),
                    (float) location.getAltitude(), System.currentTimeMillis()
            );
            this.declination = geomagneticField.getDeclination();
        }

        this.location = location;

        // PositionTracker gets the fix before listeners are notified, and lastFixTime then counts
        // it as fresh for the next 5 s.
        PositionTracker.updatePhone(location);
        lastFixTime = System.currentTimeMillis();
        notifyLocation();
    }

    /**
     * Parses NMEA sentences for coordinates and satellite counts. The sentence type is matched on
     * the suffix of the first field, so any talker prefix such as GP or GN is accepted. Each
     * branch checks the field count before indexing.
     */
    @Override
    public void onNmeaReceived(long timestamp, String nmea) {
        if (isBlank(nmea))
            return;

        Log.d("PhonePosHandler", "onNmeaReceived: " + nmea);

        String[] parts = nmea.toUpperCase().split(",");
        String latStr = null;
        String latRef = null;
        String lonStr = null;
        String lonRef = null;
        // GGA carries latitude and longitude in fields 2 to 5 and HDOP in field 8.
        if (parts[0].endsWith("GGA") && parts.length > 8) {
          latStr = parts[2];
          latRef = parts[3];
          lonStr = parts[4];
          lonRef = parts[5];
          this.hdop = parts[8];
        } else if (parts[0].endsWith("GNS") && parts.length > 10) {
          // GNS uses the same coordinate fields as GGA. Field 7 is the number of satellites used
          // and replaces usedSatelliteCount; a non-numeric value there throws
          // NumberFormatException from Integer.valueOf.
          latStr = parts[2];
          latRef = parts[3];
          lonStr = parts[4];
          lonRef = parts[5];
          if (!isBlank(parts[7]))
            this.usedSatelliteCount = Integer.valueOf(parts[7]);
          String posMode = parts[9];
          String navStat = parts[10];
        } else if (parts[0].endsWith("VTG") && parts.length > 5) {
          String courseRef = parts[1];
          String speedRef = parts[5];
        } else if (parts[0].endsWith("RMC") && parts.length > 6) {
          // RMC has a status in field 2, so its coordinates start one field later than in GGA.
          latStr = parts[3];
          latRef = parts[4];
          lonStr = parts[5];
          lonRef = parts[6];
        } else if (parts[0].endsWith("GSA")) {
        } else if (parts[0].endsWith("GSV") && parts.length > 3) {
            // GSV field 3 is the total number of satellites in view, written to satelliteCount.
            if (!isBlank(parts[3]))
                this.satelliteCount = Integer.valueOf(parts[3]);
        }

        if (!isBlank(latStr) && !isBlank(lonStr)) {
            // NMEA gives degrees and minutes, ddmm.mmmm (dddmm.mmmm for longitude).
            double latDm = Double.valueOf(latStr), lonDm = Double.valueOf(lonStr);
            // Degrees are the integer part of ddmm.mmmm / 100, and minutes are the remainder. For
            // 4807.038 N: 48 + 7.038 / 60 = 48.1173. Any reference other than N or E gives a
            // negative value.
            double lat = ("N".equals(latRef) ? 1d : -1d) * ((int) (latDm / 100) + latDm % 100 / 60);
            double lon = ("E".equals(lonRef) ? 1d : -1d) * ((int) (lonDm / 100) + lonDm % 100 / 60);
            Location loc = new Location(LocationManager.GPS_PROVIDER);
            loc.setLatitude(lat);
            loc.setLongitude(lon);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    /**
     * Any exception from the sensor math is reported to ErrorLogger instead of leaving this
     * callback.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ROTATION_VECTOR:
                case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
                    // The rotation vector becomes a 4x4 matrix, is remapped with AXIS_X and AXIS_Z
                    // for a phone held upright, and is then turned into angles in radians.
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedRotationMatrix);
                    SensorManager.getOrientation(remappedRotationMatrix, orientationAngles);
                    // Declination turns a magnetic heading into a true heading. Only negative
                    // results are lifted into range here: an azimuth of -170 with declination 3
                    // gives -167, then 193. Values above 360 are wrapped by the modulo in the
                    // smoothing step.
                    rawRotAzimuth = (float) (Math.toDegrees(orientationAngles[0]) + declination);
                    if (rawRotAzimuth < 0)
                        rawRotAzimuth += 360;
                    // orientationAngles[2] is stored as pitch.
                    pitch = (float) Math.toDegrees(orientationAngles[2]);
                    // Exponential smoothing with weight 2:1. For example, old 90 and raw 120 give
                    // (180+120)/3 = 100. The raw value is taken to the turn nearest the smoothed
                    // one first, so 350 and 10 average near 0, not near 180.
                    rawRotAzimuth += 360 * Math.round((smoothedRotAzimuth - rawRotAzimuth) / 360);
                    // Adding 360 before % keeps the result non-negative, since Java's % takes the
                    // sign of the dividend. With smoothed 5 and raw 350, raw first becomes -10,
                    // then (10 - 10) / 3 = 0.
                    smoothedRotAzimuth = ((2 * smoothedRotAzimuth + rawRotAzimuth) / (2 + 1) + 360) % 360;
                    heading = this.smoothedRotAzimuth;
                    // Marks the rotation-vector path as active for good, which shuts out the
                    // accelerometer path.
                    hasRotationVector = true;
                    notifyOrientation();
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    // Recorded on every magnetic event, even while the rotation-vector path
                    // supplies the heading.
                    this.accurate = event.accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
                    if (!hasRotationVector) {
                        System.arraycopy(event.values, 0, magneticValues, 0, event.values.length);
                        hasMagValues = true;
                    }
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    // This path runs only when there is no rotation-vector data and at least one
                    // magnetic reading has arrived.
                    if (hasRotationVector || !hasMagValues)
                        return;
                    // The first sample stores the start time. Each later sample is counted until
                    // one arrives more than 300 ms after the start, and the count including that
                    // sample becomes the fixed weight. Samples at 0, 100, 200, 300 and 400 ms give
                    // a weight of 5.
                    if (calibrationCount == 0) {
                        sampleCount++;
                        if (calibrationStart == 0) {
                            calibrationStart = System.currentTimeMillis();
                        } else if (System.currentTimeMillis() - calibrationStart > 300) {
                            this.calibrationCount = this.sampleCount;
                        }
                    }
                    // No inclination matrix is requested; the 3x3 result goes through the same
                    // remap and angle steps as the rotation-vector path.
                    SensorManager.getRotationMatrix(rotationMatrixMag, null, event.values, magneticValues);
                    SensorManager.remapCoordinateSystem(rotationMatrixMag, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix);
                    SensorManager.getOrientation(remappedMatrix, orientationAngles);
                    this.rawMagAzimuth = (float) (Math.toDegrees(orientationAngles[0]) + declination);
                    if (rawMagAzimuth < 0)
                        rawMagAzimuth += 360;
                    pitch = (float) Math.toDegrees(orientationAngles[2]);
                    // A running average weighted by the calibration sample count. Before
                    // calibration finishes, the weight is 0, so the raw value is used directly.
                    // With a count of 9, old 90 and raw 100 give 91. As above, the raw value is
                    // taken to the turn nearest the smoothed one first.
                    rawMagAzimuth += 360 * Math.round((smoothedMagAzimuth - rawMagAzimuth) / 360);
                    this.smoothedMagAzimuth = ((calibrationCount * this.smoothedMagAzimuth + rawMagAzimuth) / (calibrationCount + 1) + 360) % 360;
                    heading = this.smoothedMagAzimuth;
                    notifyOrientation();
                    break;
            }

        } catch (Exception e) {
            ErrorLogger.reportError(e);
        }

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public interface PositionListener
    {
        /**
         * Called for every fix, after PositionTracker has been updated.
         */
        void onPosition(PhonePosTracker source, Location location);
    }
    public interface OrientationListener
    {
        /**
         * Heading is in degrees from 0 up to but not including 360, pitch is in degrees, and roll
         * is in radians.
         */
        void onOrientation(PhonePosTracker source, float heading, float pitch, float roll);
    }
}
