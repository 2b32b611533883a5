package com.aldero.tellofpv.views;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.aldero.tellofpv.util.ErrorLogger;

/** A basic Camera preview class */
public class CameraPreviewView extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder holder;
    private Camera camera;
    private int previewRotation = 0;

    public CameraPreviewView(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        this.holder = this.getHolder();
        this.holder.addCallback(this);
        // Required on older Android versions for a camera preview surface; ignored on newer ones.
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceCreated(SurfaceHolder holder) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            camera.stopPreview();
        } catch (Exception e){
            // ignore: tried to stop a non-existent preview
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (this.holder.getSurface() == null){
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            camera.stopPreview();
        } catch (Exception e){
            // ignore: tried to stop a non-existent preview
        }

        // start preview with new settings
        try {
            Camera.Parameters parameters = camera.getParameters();
            // a camera without continuous focus keeps its own mode, which setParameters accepts
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            if( parameters.isZoomSupported()) {
                // Zoom is capped at 16, or lower if the camera's maximum zoom is lower.
                parameters.setZoom( Math.min( 16, parameters.getMaxZoom()));
            }
            camera.setParameters(parameters);

            camera.setPreviewDisplay(holder);

            camera.startPreview();
        } catch (Exception e){
            ErrorLogger.reportError(e);
        }
    }
}
