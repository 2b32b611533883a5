/*
 * Builds one eye of the VR display as layers: a decoding video view, a HUD container that tracks
 * the video bounds, and overlays such as the horizon bird, a home-direction arrow, text readouts,
 * a toast and an autopilot panel. Frames from the FrameListener callback go straight to the
 * decoder. A decoder resolution change or a view size change runs updateLayout, which recentres
 * the video and the HUD using the VR offset preferences, mirrored by eye index. Most text setters
 * skip setText when the shown text is already an equal String.
 */
package com.aldero.tellofpv.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.autopilot.BaseAutopilot;
import com.aldero.tellofpv.control.FrameListener;
import com.aldero.tellofpv.util.ErrorLogger;
import com.aldero.tellofpv.video.CodecHolder;
import com.aldero.tellofpv.video.VideoDecoderView;

import java.nio.ByteBuffer;

// one eye of the VR view, displays video and HUD indicators
public class EyeView extends RelativeLayout implements FrameListener {
    private Context context;
    VideoDecoderView videoView;
    BirdyView birdyView;
    RelativeLayout hudLayout;

    TextView flightTimeText;

    private TextView speedText;
    private TextView altitudeText;
    private TextView distanceText;
    private TextView batteryText;
    private TextView wifiText;
    private TextView speedModeText;
    private TextView camText;
    private TextView timerText;
    private TextView notifyText;
    private TextView toastText;

    private Animation blinkAnimation;
    private ImageView terrainImage;
    /**
     * Eye index, 0 until setEye is called; eye 0 gets the negated horizontal offset, the opposite
     * HUD depth shift and the autopilot panel flag.
     */
    private int eye;
    float centerY;
    float centerX;
    /**
     * Video width the home-indicator limits were last computed for; the starting 0 forces a
     * computation on the first heading update.
     */
    int lastWidth = 0;
    private int offsetX;
    private int offsetY;
    AutopilotConfigView autopilotView = null;

    public EyeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    // switch to autopilot config overlay
    private void showAutopilot(BaseAutopilot autopilot) {
        // Any existing panel is removed first so only one is ever attached, and the red border is
        // cleared with it.
        removeAutopilot();
        autopilotView = new AutopilotConfigView(getContext(), true, eye==0);
        autopilotView.setAutopilot(autopilot);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Elevation 20 draws the panel above its HUD siblings.
        autopilotView.setElevation(20);
        hudLayout.addView(autopilotView, params);
        hudLayout.requestLayout();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_eye, this, true);
        videoView = findViewById(R.id.vdEye);
        videoView.setAllowStretch(false);
        videoView.setListener(new CodecHolder.OutputSizeListener() {
            @Override
            public void onResolutionChanged(int newWidth, int newHeight) {
                // A new decoded resolution changes the used video area, so the video and HUD are
                // positioned again.
                updateLayout();
            }
        });
        birdyView = findViewById(R.id.view_birdy);
        birdyView.setVrMode(true);
        hudLayout = findViewById(R.id.hud);
        terrainImage = findViewById(R.id.imgTerrain);
        toastText = findViewById(R.id.txtToast);
        toastText.setVisibility(GONE);
        videoView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Each time the video view lays out, the HUD is tied to its four edges so the HUD
                // covers the same rectangle.
                LayoutParams layoutParams = (LayoutParams) hudLayout.getLayoutParams();
                layoutParams.addRule(ALIGN_LEFT, v.getId());
                layoutParams.addRule(ALIGN_RIGHT, v.getId());
                layoutParams.addRule(ALIGN_TOP, v.getId());
                layoutParams.addRule(ALIGN_BOTTOM, v.getId());
                hudLayout.setLayoutParams(layoutParams);
            }
        });
        hudLayout.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            }
        });
        homeIndicator = findViewById(R.id.imgHomeIndicator);
        speedText = findViewById(R.id.txtSpeed);
        altitudeText = findViewById(R.id.txtAltitude);
        distanceText = findViewById(R.id.txtDistance);
        batteryText = findViewById(R.id.txtBattery);
        wifiText = findViewById(R.id.txtWifi);
        speedModeText = findViewById(R.id.txtSpeedMode);
        flightTimeText = findViewById(R.id.txtFlightTime);
        camText = findViewById(R.id.txtCam);
        timerText = findViewById(R.id.txtTimer);
        notifyText = findViewById(R.id.txtNotify);
        // Loaded once and reused by setNotification for every new message.
        blinkAnimation = AnimationUtils.loadAnimation(context, R.anim.blink);
    }

    @Override
    public void onEnd() {

    }

    // update artificial horizon
    public void setAttitude(double fuselageRoll, double noseAngle) {
        birdyView.setAttitude(fuselageRoll, noseAngle);
    }

    @Override
    public void onFrame(int size, ByteBuffer data) {
        // Each frame goes to the decoder on the caller's thread, with no buffering here.
        videoView.decode(size, data);
    }

    public void setToast(String text) {
        if (text == null){
            toastText.setVisibility(GONE);
        } else {
            toastText.setVisibility(VISIBLE);
            toastText.setText(text);
        }
    }

    public void setCameraMode(boolean video, boolean recording, String badge) {
        // Label is the mode word followed by the badge, e.g. "Video " plus the badge text.
        camText.setText((video ? "Video " : "Photo ") + badge);
    }

    public void setSpeedMode(boolean sport, boolean cine, boolean lowLight, boolean braking) {
        String modeText;
        // First letter is S for sport, C for cine, V for normal; second letter L (low light) wins
        // over B (braking), so sport with both set shows "SL".
        if(sport){
            modeText = (lowLight ? "SL" : (braking ? "SB" : "S"));
        } else if(cine){
            modeText = (lowLight ? "CL" : (braking ? "CB" : "C"));
        } else { //  normal
            modeText = (lowLight ? "VL" : (braking ? "VB" : "V"));
        }
        speedModeText.setText(modeText);
    }

    private ImageView homeIndicator;
    int indicatorRotation = 0;
    private int headingScale = 25;
    private int leftLimit;
    private int rightLimit;
    private int halfWidth;

    public void updateLayout() {
        // Eye 0 negates the horizontal preference so the two eyes move in mirror. Each offset unit
        // shifts the centre by 2% of the half size: with width 1000, centerX 500 and offsetX 10
        // give 500 + 10*500/50 = 600.
        offsetX = eye == 0?-AppPrefs.getVrCenterX():AppPrefs.getVrCenterX();
        offsetY = AppPrefs.getVrCenterY();
        centerX = getWidth() / 2f;
        centerX += offsetX * centerX / 50f;
        centerY = getHeight() / 2f;
        centerY += offsetY * centerY / 50f;

        videoView.setContainerSize(getWidth(), getHeight(), AppPrefs.getVrWidthVideo(), AppPrefs.getVrWidthPhoto());
        // The video is centred on the shifted point using its current width and height.
        videoView.setX(centerX - videoView.getWidth() / 2);
        videoView.setY(centerY - videoView.getHeight() / 2);

        int vrHud3d = AppPrefs.getVrHud3d();

        // The HUD is aligned to the displayed video area and then pushed vrHud3d*3 px in opposite
        // directions per eye for a depth effect; vrHud3d 2 gives +6 px for eye 0 and -6 px for the
        // other.
        hudLayout.setX(centerX - videoView.getUsedWidth() / 2 + (eye == 0?vrHud3d:-vrHud3d)*3);
        hudLayout.setY(centerY - videoView.getUsedHeight() / 2);
    }

    // hide autopilot overlay
    public void removeAutopilot() {
        if (autopilotView != null) {
            ((ViewGroup) autopilotView.getParent()).removeView(autopilotView);
            autopilotView = null;
            setShowRedBorder(false);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d("EyeView", "onSizeChanged: "+w+" "+h);
        updateLayout();
    }

    public void setAltitude(String text){
        // A null text would throw here; equal String content skips the redraw.
        if(!text.equals(altitudeText.getText())) {
            altitudeText.setText(text);
        }
    }

    public void setAutopilot(BaseAutopilot autopilot) {
        try {
            // The panel is shown only while the autopilot reports it is ready. A different
            // autopilot instance replaces the panel, and the same instance is only polled for
            // fresh state.
            if(autopilot!=null && autopilot.isReadyToRun()){
                if (autopilotView == null || autopilotView.getAutopilot() != autopilot){
                    showAutopilot(autopilot);
                }
                if(autopilotView!=null){
                    autopilotView.pollState();
                }
            } else {
                // Once the autopilot is gone or not ready, any panel still shown is taken down.
                if(autopilotView != null) { // we were showing an autopilot so we should stop
                    removeAutopilot();
                }
            }
        } catch (Exception e) {
            // Errors are reported and swallowed so a panel fault does not reach the caller.
            ErrorLogger.reportError(e);
        }
    }

    public void setBattery(String text){
        if(!text.equals(batteryText.getText())) {
            batteryText.setText(text);
        }
    }

    public void setDistance(String text){
        if(!text.equals(distanceText.getText())) {
            distanceText.setText(text);
        }
    }

    public void setEye(int eye) {
        this.eye = eye;
    }

    public void setFlightTime(String text){
        if(!text.equals(flightTimeText.getText())) {
            flightTimeText.setText(text);
        }
    }

    public void setHeadingToHome(double heading) {
        // Limits are recomputed only when the video width changes; the half-size uses the
        // indicator's larger side so the arrow fits when rotated.
        if(lastWidth != videoView.getWidth()) {
            indicatorHalfSize = Math.max(homeIndicator.getHeight(), homeIndicator.getWidth()) / 2;
            lastWidth = videoView.getWidth();
            halfWidth = lastWidth / 2;
            leftLimit = 10;
            rightLimit = lastWidth - indicatorHalfSize * 2 - 10;
        }
        // A heading of ±25 reaches the edge of the video. With width 800 (halfWidth 400),
        // indicatorHalfSize 20 and heading 12.5, f is 0.5 and the arrow's left edge goes to 400 +
        // 200 - 20 = 580.
        float f = (float) heading/headingScale;
        float desiredCenter = halfWidth + halfWidth * f - indicatorHalfSize;
        if(desiredCenter < leftLimit){
            homeIndicator.setX(leftLimit);
            // Past the left limit the arrow is pinned and turned -90; the early return avoids
            // restarting the animation when it is already turned.
            if(indicatorRotation == -90 ) return; else indicatorRotation = -90;
            homeIndicator.animate().rotation(indicatorRotation).setDuration(200).start();
        } else if(desiredCenter > rightLimit) {
            homeIndicator.setX(rightLimit);
            if(indicatorRotation == 90 ) return; else indicatorRotation = 90;
            homeIndicator.animate().rotation(indicatorRotation).setDuration(200).start();
        } else {
            // Back inside the range, the arrow rotates back to 0 only if it was turned.
            if(indicatorRotation != 0) {
                homeIndicator.animate().rotation(0).setDuration(200).start();
                indicatorRotation = 0;
            }
            homeIndicator.setX(desiredCenter);
        }

    }
    int indicatorHalfSize = 0;

    public void setNotification(String text) {
        // Empty text clears the label and stops blinking. New non-empty text restarts the blink,
        // and the same text leaves the running animation alone. A null text throws.
        if(!"".equals(text)) {
            if(text.equals(notifyText.getText())) return;
            notifyText.setText(text);
            blinkAnimation.reset();
            notifyText.setAnimation(blinkAnimation);
        } else {
            notifyText.setText("");
            notifyText.setAnimation(null);
        }
    }

    public void setShowRedBorder(boolean show) {
        // Resource id 0 removes the background.
        videoView.setBackgroundResource(show ? R.drawable.border_eye_red : 0);
    }

    public void setSpeed(String text){
        if(!text.equals(speedText.getText())) {
            speedText.setText(text);
        }
    }

    public void setTerrain(boolean visible) {
        // INVISIBLE keeps the image's layout space, unlike GONE.
        terrainImage.setVisibility(visible?VISIBLE:INVISIBLE);
    }

    public void setTimer(int seconds) {
        // Zero or negative seconds clear the timer text.
        timerText.setText(seconds>0 ? String.valueOf(seconds):"");
    }

    public void setWifi(String text) {
        if(!text.equals(wifiText.getText())) {
            wifiText.setText(text);
        }
    }
}
