/*
 * Turns one downloaded photo into JPEG files in the photos folder, running on a background thread.
 * run writes the main file in one of two ways: it copies the raw downloaded bytes, or it decodes
 * and re-compresses them, optionally adding an altitude caption from drawAltitude. It may then
 * write a second copy that rotateAndCrop rotates by the tilt and crops. EXIF tags are read from
 * the downloaded bytes before any file is written. copyExif adds them to each output only after
 * that file is flushed and closed, and then the media scanner is told about the file. Errors are
 * reported, not thrown.
 */
package com.aldero.tellofpv.connection;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.support.media.ExifInterface;
import android.util.Log;

import com.aldero.tellofpv.AppInfo;
import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.util.ErrorLogger;
import com.aldero.tellofpv.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

class PhotoConverter implements Runnable {

    private PhotoDownloader.PhotoData photo;
    /**
     * When true, run writes the rotated and cropped level copy even when the tilt check would not
     * ask for it.
     */
    private boolean levelCopy;
    private File outputDir;
    /**
     * Tags copied from the downloaded photo into every output file; any tag missing from the
     * source is logged and skipped.
     */
    private static String[] exifTags = { "Software", "FNumber", "ExposureTime",
            "ExposureProgram", "ExposureBiasValue",
            "ExposureMode", "MaxApertureValue", "MeteringMode",
            "FocalLength", "FocalLengthIn35mmFilm",
            "PhotographicSensitivity", "WhiteBalance", "DateTime", "DateTimeOriginal"
    };

    /**
     * The output folder is fixed when the converter is created, not when run executes.
     */
    public PhotoConverter(PhotoDownloader.PhotoData photo, boolean levelCopy) {
        this.photo = photo;
        this.outputDir = Util.getPhotosDir();
        this.levelCopy = levelCopy;
    }

    /**
     * Rotates the bitmap and cuts out the largest centered rectangle with the original aspect
     * ratio that has no empty corners. For a 1280x720 image tilted 10 degrees, the rotated
     * bounding box is about 1385x931. The crop height is 720 / (1.778 * 0.174 + 0.985), about 557,
     * and the width about 990, taken from about (198, 187).
     */
    private Bitmap rotateAndCrop(Bitmap image, double angleDeg) {
        int width = image.getWidth();
        int height = image.getHeight();

        Matrix matrix = new Matrix();
        matrix.postRotate((float) angleDeg);

        // Create a rotated version of the image
        Bitmap rotatedImage = Bitmap.createBitmap(image, 0, 0, width, height, matrix, true);

        float originalAspect = (float) width / (float) height;
        float rotatedAspect = (float)rotatedImage.getWidth() / (float)rotatedImage.getHeight();
        // The crop size uses the absolute tilt stored on the photo, so tilts of +10 and -10
        // degrees give the same crop.
        double angleRad = Math.abs(photo.getTilt()) * Math.PI / 180.0;

        // Size of the centered crop that keeps the original aspect ratio
        double innerWidth = originalAspect < 1 ? width / rotatedAspect : height;
        // The denominator grows with the angle, so the crop shrinks as the tilt increases. At zero
        // tilt it equals 1 and the crop is the full original size.
        double cropHeight = innerWidth / (originalAspect * Math.sin(angleRad) + Math.cos(angleRad));
        double cropWidth = cropHeight * originalAspect;

        // Crop the rotated image
        return Bitmap.createBitmap(rotatedImage,
                (int) ((rotatedImage.getWidth() - cropWidth) / 2.0),
                (int) ((rotatedImage.getHeight() - cropHeight) / 2.0),
                (int) cropWidth,
                (int) cropHeight);
    }

    /**
     * Draws the altitude caption in the bottom-left corner and returns the bitmap drawn on. A
     * mutable bitmap is drawn on in place; an immutable one is first copied into a new bitmap of
     * the same size and config.
     */
    private Bitmap drawAltitude(Bitmap image, float altitude) {
        Bitmap targetImage;
        Canvas canvas;
        if (image.isMutable()) {
            targetImage = image;
            canvas = new Canvas(image);
        } else {
            targetImage = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());
            canvas = new Canvas(targetImage);
            canvas.drawBitmap(image, 0, 0, null);
        }

        // Text height scales with the image, e.g. 720 / 25 = 28 pixels, and the margin is a fifth
        // of that (5.6 pixels) from the left and bottom edges.
        int textSize = image.getHeight() / 25;
        Paint paint = new Paint();
        paint.setColor(0xf9a602);
        // The color value has no alpha bits, so without this the text would be fully transparent.
        paint.setAlpha(255);
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        String caption;
        // The caption shows feet or meters, following the units preference.
        if(AppPrefs.getImperialUnits()){
            caption = Util.formatResource(R.string.photo_altitude_format_imperial,Util.metersToFeet(altitude));
        } else {
            caption = Util.formatResource(R.string.photo_altitude_format_metric,altitude);
        }
        float bottomMargin = textSize * 0.2f;
        canvas.drawText(caption, bottomMargin, image.getHeight() - bottomMargin, paint);

        return targetImage;
    }

    /**
     * Writes EXIF data into a JPEG that already exists on disk, so the output file must be closed
     * before this is called. On any failure the error is reported and the image keeps no added
     * tags.
     */
    private void copyExif(ExifInterface exif, File outputFile) {
        try {
            ExifInterface outputExif = new ExifInterface(outputFile.getAbsolutePath());

            for (String tag : exifTags) {
                String value = exif.getAttribute(tag);
                if (value != null) {
                    outputExif.setAttribute(tag, value);
                } else {
                    Log.d("PhotoConverter", "addExif: missing attribute " + tag);
                }
            }
            // Model is set to the app name, version and mode code instead of being copied from the
            // source.
            outputExif.setAttribute("Model", "TelloFPV " + AppInfo.appVersion + " " + Util.getModeCode());

            // GPS data is written only when both the preference and the location grant are on.
            if (AppPrefs.getPhotoAddGps() && TelloApp.getInstance().isLocationGranted()) {
                outputExif.setGpsInfo(photo.getLocation());
                outputExif.setAttribute("GPSDestBearing",String.valueOf(photo.getBearing()));
                outputExif.setAltitude(photo.getAltitude());
            }

            // Nothing is written to the file until this call.
            outputExif.saveAttributes();
        } catch (Exception e){
            ErrorLogger.reportError(e);
        }
    }

    @Override
    public void run() {
        // Declared outside the try so the catch block can close whichever output was open when the
        // error happened.
        FileOutputStream out = null;
        try {
            if (outputDir.canWrite()) {
                ByteBuffer photoBuf;
                Bitmap sourceImage;

                InputStream jpgPhoto = photo.openStream();
                // EXIF is parsed once from the downloaded bytes and reused for both outputs.
                ExifInterface exif = new ExifInterface(jpgPhoto);
                // A level copy is wanted when the level preference is on and the tilt exceeds 3
                // degrees either way: -4 qualifies, 2.5 does not.
                boolean squarePhoto = AppPrefs.getPhotoLevel() && Math.abs(photo.getTilt()) > 3;

                File outputFile = photo.buildFile(outputDir, false, false);
                // Any earlier file with the same name is removed, so the new photo replaces it.
                outputFile.delete();
                out = new FileOutputStream(outputFile);

                // Decoding is needed to re-encode or to draw the altitude, and the caption is
                // drawn only for photos without a series name. Otherwise the downloaded bytes are
                // copied unchanged.
                if (AppPrefs.getPhotoReencode() || (AppPrefs.getPhotoAddalt() && photo.getFileName() == null)) {
                    photoBuf = photo.toBuffer();
                    sourceImage = BitmapFactory.decodeByteArray(photoBuf.array(), 0, photoBuf.capacity());
                    if (AppPrefs.getPhotoAddalt() && photo.getFileName() == null) {
                        drawAltitude(sourceImage, photo.getAltitude()).
                                compress(Bitmap.CompressFormat.JPEG, 100, out);
                    } else {
                        sourceImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    }
                } else {
                    photo.writeTo(out);
                }
                out.flush();
                out.close();

                // EXIF goes in after close because copyExif rewrites the finished file.
                copyExif(exif, outputFile);
                MediaScannerConnection.scanFile(TelloApp.getInstance().getCurrentActivity(),
                        new String[]{outputFile.getAbsolutePath()}, null, null);
                // This check runs after the scan request, so the user still sees a message when
                // the file is missing.
                if (!outputFile.exists()) {
                    Util.showMessage("Failed to write photo file " + outputFile.getAbsolutePath());
                }
                // A requested level copy forces the second output even when the tilt is small.
                squarePhoto |= levelCopy;
                if (squarePhoto) {
                    outputFile = photo.buildFile(outputDir, true, false);
                    outputFile.delete();
                    out = new FileOutputStream(outputFile);
                    // The photo is decoded again, so a caption drawn in place on the first bitmap
                    // does not carry over into this one.
                    photoBuf = photo.toBuffer();
                    sourceImage = BitmapFactory.decodeByteArray(photoBuf.array(), 0, photoBuf.capacity());

                    // The bitmap is rotated by the signed tilt, e.g. a tilt of -5 rotates it by -5
                    // degrees.
                    Bitmap squareImage = rotateAndCrop(sourceImage, photo.getTilt());
                    if (AppPrefs.getPhotoAddalt() && photo.getFileName() == null) {
                        drawAltitude(squareImage, photo.getAltitude()).
                                compress(Bitmap.CompressFormat.JPEG, 100, out);
                    } else {
                        squareImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    }
                    out.flush();
                    out.close();

                    copyExif(exif, outputFile);
                    MediaScannerConnection.scanFile(TelloApp.getInstance().getCurrentActivity(),
                            new String[]{outputFile.getAbsolutePath()}, null, null);
                }
            } else {
                Util.showMessage("No write access to " + outputDir.getAbsolutePath());
            }
        } catch (Throwable e) {
            // Throwable also catches errors such as running out of memory while decoding a large
            // bitmap.
            ErrorLogger.reportError(e);
            // the file being written when it failed is closed too
            if (out != null) try { out.close(); } catch (IOException ignored) { }
        }
    }
}
