/*
 * Tracks positions for the phone, a fixed home point and the drone in a local planar frame where
 * latitude and longitude act as north and east coordinates, and converts between that frame and
 * GPS fixes. Each tracker keeps a latest sample. With a window set, incoming samples queue up and
 * latest becomes their recent average. Live trackers also derive a per-second velocity from
 * consecutive latest samples and extrapolate from it in getPosition. setReference ties the drone's
 * local position to a GPS fix and heading; after that, updateFromGps maps phone fixes into the
 * frame and projectLocation or toLocation maps frame points back to GPS.
 */
package com.aldero.tellofpv.control;

import android.location.Location;

import com.aldero.tellofpv.util.Util;

import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PositionTracker {
    /**
     * Shared trackers: phone and drone are live and extrapolate, home is fixed, and all three
     * start at ORIGIN.
     */
    public static final PositionTracker phone = new PositionTracker("Phone", true);
    public static final PositionTracker home = new PositionTracker("Home", false);
    public static final PositionTracker drone = new PositionTracker("Drone", true);
    static {
        // The phone alone gets a window here, so its GPS fixes are averaged over the last 2000 ms.
        phone.setWindowMillis(2000);
    }
    /**
     * Reference frame state shared by all trackers: the GPS fix, the local point it matches, and
     * the heading in degrees between the two frames' bearings; hasReference needs the first two
     * set.
     */
    public static Location referenceLocation;
    public static PositionTracker reference;
    public static double referenceHeading = 0;
    /**
     * Per-second rates in frame units, recomputed by addSample for live trackers and read by
     * getPosition to extrapolate.
     */
    private double velocityLat;
    private double velocityLon;
    private double velocityAlt;

    /**
     * Cached extrapolated position of a live tracker, null until the first sample or getPosition
     * call.
     */
    private GeoSample smoothed;

    /**
     * Recent samples in arrival order, used only when windowMillis is positive.
     */
    private Queue<GeoSample> samples = new ConcurrentLinkedQueue<>();
    /**
     * Averaging window in ms; 0 means each sample replaces latest directly.
     */
    private int windowMillis = 0;

    private String name;
    private boolean live;

    @Override
    public String toString() {
        String format = live ? "%S %S %.2fm/s" : "%S %S Fixed";
        return Util.formatString(format, name == null ? "?" : name, getPosition(), getSpeed());
    }

    public PositionTracker(String name, double lat, double lon, double alt, boolean live) {
        this(name, new GeoSample(lat, lon, alt), live);
    }

    public PositionTracker(String name, GeoSample gps, boolean live) {
        this.name = name;
        latest = gps;
        this.live = live;
    }

    public PositionTracker(String name, PositionTracker tracker, boolean live) {
        this(name, tracker.latest, live);
    }

    public PositionTracker(String name, boolean live) {
        this(name, GeoSample.ORIGIN, live);
    }

    /**
     * Maps a frame point to a GPS location: the bearing from the reference point is rotated by
     * referenceHeading, and that bearing and the frame distance (taken as metres against the Earth
     * radius) are applied to curPos with the destination formula. For example, a point due east of
     * the reference (bearing 90) with heading 10 goes out at 100 degrees true. Returns null
     * without a fix or reference.
     */
    public static Location projectLocation(Location curPos, PositionTracker reference, double referenceHeading, GeoSample otherPosition) {
        if (curPos == null) return null;
        if (reference == null) return null;

        double offsetBearing = reference.bearingTo(otherPosition) + referenceHeading;

        double offsetDistance = reference.distanceTo(otherPosition);
        double bearing = Math.toRadians(offsetBearing);

        // lat2 = asin(sin(lat1)*cos(d/R) + cos(lat1)*sin(d/R)*cos(θ))
        // lon2 = lon1 + atan2(sin(θ)*sin(d/R)*cos(lat1), cos(d/R)−sin(lat1)*sin(lat2))
        double radiusEarth = 6371000;
        double lat2 = Math.toRadians(curPos.getLatitude());
        double lon2 = Math.toRadians(curPos.getLongitude());

        double stLatR = Math.asin(Math.sin(lat2) * Math.cos(offsetDistance / radiusEarth) +
                Math.cos(lat2) * Math.sin(offsetDistance / radiusEarth) * Math.cos(bearing));

        double stLngR = lon2 + Math.atan2(Math.sin(bearing) * Math.sin(offsetDistance / radiusEarth) * Math.cos(lat2),
                Math.cos(offsetDistance / radiusEarth) - Math.sin(lat2) * Math.sin(stLatR));

        // Wraps longitude into [-π, π): for 3.2 rad, (3.2 + 3π) mod 2π − π gives −3.083, the same
        // meridian as 3.2 − 2π.
        stLngR = (stLngR + 3 * Math.PI) % (2 * Math.PI) - Math.PI;

        Location dest = new Location("vGPS");
        dest.setLatitude(Math.toDegrees(stLatR));
        dest.setLongitude(Math.toDegrees(stLngR));
        // Altitude comes from the frame point as is, not from curPos.
        dest.setAltitude(otherPosition.altitude);
        return dest;
    }

    public static Location toLocation(GeoSample point) {
        return projectLocation(referenceLocation, reference, referenceHeading, point);
    }

    /**
     * Phone fixes are dropped until a reference exists, since updateFromGps reads the reference
     * fields.
     */
    public static void updatePhone(Location gps) {
        if (phone != null && gps != null) {
            if (reference != null) phone.updateFromGps(gps);
        }
    }

    /**
     * Ties the drone's current local position to a GPS fix and heading; the phone's history and
     * velocity are cleared so old samples don't mix with the new frame.
     */
    public static void setReference(PositionTracker drone, Location gps, double bearing) {
        // Copies the fix, so later changes to the caller's Location object do not move the
        // reference.
        referenceLocation = new Location(gps);
        // The reference point drops the drone's altitude and is fixed, so later drone movement
        // does not shift the frame.
        reference = new PositionTracker("RefPos", new GeoSample(drone.getLatitude(), drone.getLongitude(), 0), false);
        referenceHeading = bearing;
        phone.samples.clear();
        phone.velocityLat = phone.velocityLon = phone.velocityAlt = 0;
        // The phone restarts at the reference point with a fresh timestamp, so the next fix's
        // velocity is measured from here.
        phone.latest = new GeoSample(reference.getPosition());
    }

    public static boolean hasReference() {
        return null != referenceLocation && reference != null;
    }

    /**
     * Mean of the queued samples newer than now minus ms, stamped now; if none qualify, latest is
     * returned unchanged. For example, samples at lat 1, 2 and 3 inside the window give lat 2.
     */
    private GeoSample averageRecent(int ms) {
        int count = 0;
        double latSum = 0;
        double lonSum = 0;
        double altSum = 0;
        long cutoff = System.currentTimeMillis() - ms;
        for (GeoSample sample : samples) {
            if (sample.timestamp > cutoff) {
                count++;
                latSum += sample.latitude;
                lonSum += sample.longitude;
                altSum += sample.altitude;
            }
        }
        if (count == 0) return latest;

        return new GeoSample(latSum / count, lonSum / count, altSum / count);
    }

    public static void clearReference() {
        referenceLocation = null;
        reference = null;
        referenceHeading = 0;
    }

    /**
     * Folds a sample into latest. Live trackers also rebuild smoothed and derive velocity from the
     * change between the previous and the new latest; fixed trackers only update latest.
     */
    private void addSample(GeoSample sample) {
        if (live) {
            GeoSample lastPos = latest;
            if (windowMillis > 0) {
                samples.add(sample);
                pruneSamples();
                // The average carries a fresh timestamp, so deltaTime below is the wall time since
                // the previous update.
                latest = averageRecent(windowMillis);
            } else {
                latest = sample;
            }
            // Resetting smoothed to latest restarts extrapolation from the new sample.
            smoothed = new GeoSample(latest);

            double deltaTime = latest.timestamp - lastPos.timestamp;
            // Updates under 20 ms apart zero the velocity rather than divide by a tiny interval.
            // For example, a 0.5 lat change over 500 ms gives factor 2 and velocityLat 1.0 per
            // second.
            if (deltaTime > 20) {
                final double factor = 1000 / deltaTime;
                velocityLat = (latest.latitude - lastPos.latitude) * factor;
                velocityLon = (latest.longitude - lastPos.longitude) * factor;
                velocityAlt = (latest.altitude - lastPos.altitude) * factor;
            } else {
                velocityLon = velocityLat = velocityAlt = 0;
            }
        } else {
            if (windowMillis > 0) {
                samples.add(sample);
                pruneSamples();
                sample = averageRecent(windowMillis);
            }
            latest = sample;
        }
    }

    /**
     * Removes samples from the head only while they are older than the window, so it relies on the
     * queue being in timestamp order and stops at the first recent sample.
     */
    private void pruneSamples() {
        long cutoff = System.currentTimeMillis() - windowMillis;
        GeoSample head = samples.peek();
        while (head != null && head.timestamp < cutoff) {
            samples.remove();
            head = samples.peek();
        }
    }

    /**
     * Returns a fixed tracker at the current, possibly extrapolated, position, moved by distance
     * along bearingDeg in the frame, with alt added to the altitude.
     */
    public PositionTracker withOffset(String name, double distance, double bearingDeg, double alt) {
        GeoSample pos = getPosition().offsetBy(distance, bearingDeg);
        return new PositionTracker(name, new GeoSample(pos.latitude, pos.longitude, pos.altitude + alt), false);
    }

    public void update(double lat, double lon, double alt) {
        addSample(new GeoSample(lat, lon, alt));
    }

    public void setWindowMillis(int windowMillis) {
        this.windowMillis = windowMillis;
    }

    /**
     * Takes another tracker's current position with a fresh timestamp; null is ignored.
     */
    public void updateFrom(PositionTracker pos) {
        if (pos != null) {
            addSample(new GeoSample(pos.getPosition()));
        }
    }

    public double distanceTo(GeoSample point) {
        if (point == null) return 0;
        return getPosition().distanceTo(point);
    }

    public double distanceTo(PositionTracker point) {
        if (point == null) return 0;
        return getPosition().distanceTo(point.getPosition());
    }

    /**
     * Needs a reference. The fix's distance and true bearing from the reference fix become a frame
     * offset once referenceHeading is subtracted, which is the inverse of projectLocation. For
     * example, a fix 10 m away at bearing 100 with heading 10 lands 10 units from the reference
     * point at frame bearing 90.
     */
    public void updateFromGps(Location gps) {
        double offsetDistance = referenceLocation.distanceTo(gps);
        double offsetBearing = referenceLocation.bearingTo(gps) - referenceHeading;
        addSample(reference.getPosition().offsetBy(offsetDistance, offsetBearing));
    }

    public double bearingTo(GeoSample point) {
        if (point == null) return 0;
        return getPosition().bearingTo(point);
    }

    public double bearingTo(PositionTracker point) {
        if (point == null) return 0;
        return getPosition().bearingTo(point.getPosition());
    }

    /**
     * Fixed snapshot of latest with its timestamp kept, not of the extrapolated position.
     */
    public PositionTracker copy() {
        return new PositionTracker(name, latest, false);
    }

    /**
     * Immutable point in the planar frame with its creation time in ms; equals and hashCode ignore
     * the timestamp.
     */
    public static class GeoSample {
        /**
         * ORIGIN carries timestamp 0.
         */
        public static final GeoSample ORIGIN = new GeoSample(0, 0, 0, 0);
        public final double latitude;
        public final double longitude;
        public final double altitude;

        final long timestamp;

        public GeoSample(double lat, double lon, double alt) {
            this(lat, lon, alt, System.currentTimeMillis());
        }

        public GeoSample(double lat, double lon, double alt, long timestamp) {
            latitude = lat;
            longitude = lon;
            altitude = alt;
            this.timestamp = timestamp;
        }

        /**
         * Copies the coordinates but stamps the current time, which callers use to reset a
         * sample's age.
         */
        public GeoSample(GeoSample pos) {
            this(pos.latitude, pos.longitude, pos.altitude, System.currentTimeMillis());
        }

        /**
         * Planar Euclidean distance over latitude and longitude; altitude is ignored.
         */
        public double distanceTo(GeoSample point) {
            if (point == null || isSamePoint(point)) return 0;
            return Math.hypot(point.latitude - latitude, point.longitude - longitude);
        }

        // First argument is a distance, second a bearing in degrees.
        public GeoSample offsetBy(double distance, double bearingDeg) {

            // Adds cos(bearing)·distance to latitude and sin(bearing)·distance to longitude, so 0
            // degrees moves along latitude and 90 degrees along longitude; the result keeps the
            // altitude and gets a fresh timestamp.
            double bearing = Math.toRadians(bearingDeg);

            double latMeters = Math.cos(bearing) * distance;
            double lonMeters = Math.sin(bearing) * distance;

            return new GeoSample(latitude + latMeters, longitude + lonMeters, altitude);
        }

        /**
         * Exact double comparison on latitude and longitude only.
         */
        public boolean isSamePoint(GeoSample other) {
            return latitude == other.latitude && longitude == other.longitude;
        }

        /**
         * Returns atan2(Δlon, Δlat) in degrees, where 0 points toward increasing latitude and 90
         * toward increasing longitude; a point 1 north and 1 east gives 45. Returns 0 for null or
         * the same point.
         */
        public double bearingTo(GeoSample point) {
            if (point == null || isSamePoint(point)) return 0;
            return Math.toDegrees(Math.atan2((point.longitude - longitude), (point.latitude - latitude)));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            GeoSample geSample = (GeoSample) o;
            return Double.compare(geSample.latitude, latitude) == 0 && Double.compare(geSample.longitude, longitude) == 0 && Double.compare(geSample.altitude, altitude) == 0;
        }

        @Override
        public int hashCode() {
            return Objects.hash(latitude, longitude, altitude);
        }

        @Override
        public String toString() {
            return Util.formatString("N:%.2f E:%.2f A:%.2f", latitude, longitude, altitude);
        }
    }

    /**
     * Equality and hash follow getPosition, so for live trackers they change as extrapolation
     * moves the position.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PositionTracker that = (PositionTracker) o;
        return Objects.equals(getPosition(), that.getPosition());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getPosition());
    }

    public void clearToOrigin() {
        // A windowed tracker drops its fixes and takes a fresh origin sample, at rest, so the
        // average is the origin and nothing is extrapolated from it.
        samples.clear();
        addSample(new GeoSample(GeoSample.ORIGIN));
        // Velocity is cleared after addSample, because for a live tracker addSample derives a
        // velocity from the jump to the origin.
        velocityLat = velocityLon = velocityAlt = 0;
    }

    // Live trackers extrapolate the last sample using the measured velocity.
    public GeoSample getPosition() {
        if (live) {
            // Recomputes at most every 10 ms, and only while latest is under 5 s old; after that
            // the last extrapolated point stays frozen. For example, velocityLat 2 with 250 ms
            // since latest adds 0.5 to latitude.
            if (smoothed == null || (System.currentTimeMillis() - smoothed.timestamp > 10 && System.currentTimeMillis() - latest.timestamp < 5000)) {
                double lat = latest.latitude + velocityLat * (System.currentTimeMillis() - latest.timestamp) / 1000;
                double lon = latest.longitude + velocityLon * (System.currentTimeMillis() - latest.timestamp) / 1000;
                double alt = latest.altitude + velocityAlt * (System.currentTimeMillis() - latest.timestamp) / 1000;

                smoothed = new GeoSample(lat, lon, alt);
            }
            return smoothed;
        } else return latest;

    }

    private GeoSample latest;

    public double getAltitude() {
        return getPosition().altitude;
    }

    public boolean isAt(PositionTracker position) {
        return position != null && getPosition().isSamePoint(position.getPosition());
    }

    public double getLatitude() {
        return getPosition().latitude;
    }

    public double getLongitude() {
        return getPosition().longitude;
    }

    /**
     * Horizontal speed in frame units per second; the altitude rate is left out.
     */
    public double getSpeed() {
        return Math.hypot(velocityLat, velocityLon);
    }

    public boolean isOrigin() {
        // Compares coordinates only, so any sample at 0, 0, 0 counts, whatever its timestamp.
        return GeoSample.ORIGIN.equals(latest);
    }

    public long getTimestamp() {
        return latest.timestamp;
    }

    /**
     * Largest planar distance from any queued sample to the window average; 0 when the queue is
     * empty.
     */
    public double getMaxSpread() {
        double result = 0;
        GeoSample avg = averageRecent(windowMillis);
        for (GeoSample sample : samples) {
            result = Math.max(sample.distanceTo(avg), result);
        }
        return result;
    }
}
