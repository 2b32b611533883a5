// Stand-in for the support library's ExifInterface: hands on to android.media.ExifInterface, and writes
// setGpsInfo(Location) and setAltitude(double) as the GPS attributes they stand for.
package android.support.media;

import android.location.Location;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ExifInterface {
    private final android.media.ExifInterface exif;

    public ExifInterface(String filename) throws IOException {
        exif = new android.media.ExifInterface(filename);
    }

    public ExifInterface(InputStream inputStream) throws IOException {
        exif = new android.media.ExifInterface(inputStream);
    }

    public String getAttribute(String tag) {
        return exif.getAttribute(tag);
    }

    public void setAttribute(String tag, String value) {
        exif.setAttribute(tag, value);
    }

    public void saveAttributes() throws IOException {
        exif.saveAttributes();
    }

    /** Latitude, longitude and the fix's UTC date and time. */
    public void setGpsInfo(Location location) {
        // Unlike the library's setGpsInfo, this one writes no processing method, altitude or speed
        // from the Location; callers that want altitude call setAltitude themselves.
        if (location == null)
            return;
        setAttribute(android.media.ExifInterface.TAG_GPS_LATITUDE, toDms(location.getLatitude()));
        setAttribute(android.media.ExifInterface.TAG_GPS_LATITUDE_REF, location.getLatitude() >= 0 ? "N" : "S");
        setAttribute(android.media.ExifInterface.TAG_GPS_LONGITUDE, toDms(location.getLongitude()));
        setAttribute(android.media.ExifInterface.TAG_GPS_LONGITUDE_REF, location.getLongitude() >= 0 ? "E" : "W");
        SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String[] dateTime = format.format(new Date(location.getTime())).split(" ");
        setAttribute(android.media.ExifInterface.TAG_GPS_DATESTAMP, dateTime[0]);
        setAttribute(android.media.ExifInterface.TAG_GPS_TIMESTAMP, dateTime[1]);
    }

    /** Metres above (ref 0) or below (ref 1) sea level. */
    public void setAltitude(double altitude) {
        setAttribute(android.media.ExifInterface.TAG_GPS_ALTITUDE, Math.round(Math.abs(altitude) * 1000) + "/1000");
        setAttribute(android.media.ExifInterface.TAG_GPS_ALTITUDE_REF, altitude >= 0 ? "0" : "1");
    }

    private static String toDms(double degrees) {
        double value = Math.abs(degrees);
        int d = (int) value;
        value = (value - d) * 60;
        int m = (int) value;
        long s = Math.round((value - m) * 60 * 10000);
        return d + "/1," + m + "/1," + s + "/10000";
    }
}
