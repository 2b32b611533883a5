/*
 * Inflates popup_vr_settings and wires five sliders through bind, each tied to one int preference
 * key and a range: centre X and Y from -30 to 30, video and photo width from 50 to 100, and HUD
 * depth from 0 to 4. setEyeViews must be called before any slider moves or the sticks button is
 * pressed, because both use the two eye fields. The sticks button closes the popup and makes a new
 * VrConfigAutopilot the input handler's mission.
 */
package com.aldero.tellofpv.popups;

import android.view.View;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.VrActivity;
import com.aldero.tellofpv.autopilot.VrConfigAutopilot;
import com.aldero.tellofpv.views.EyeView;
import com.aldero.tellofpv.views.PopupOverlayView;
import com.aldero.tellofpv.views.ValueSliderView;

/**
 * The VR layout over both eyes: eye centre, video and photo width and HUD depth, in the ranges
 * VrConfigAutopilot keeps. Each change is saved at once and both eyes are laid out again. The
 * sticks button hands the same settings to VrConfigAutopilot, to set them in the headset.
 */
public class VrSettingsPopup extends PopupOverlayView {
    /**
     * Null until setEyeViews runs; a slider change before then throws NullPointerException at
     * updateLayout.
     */
    private EyeView leftEye;
    private EyeView rightEye;

    public VrSettingsPopup(VrActivity activity) {
        super(activity);
        // With this as the root, the layout's views become children of the popup, so findViewById
        // finds them.
        inflate(activity, R.layout.popup_vr_settings, this);
        bind(R.id.sliderVrCenterX, R.id.txtVrCenterX, R.string.vr_config_center_x, -30, 30, AppPrefs.getVrCenterX(), AppPrefs.PrefKey.VR_CENTER_X);
        bind(R.id.sliderVrCenterY, R.id.txtVrCenterY, R.string.vr_config_center_y, -30, 30, AppPrefs.getVrCenterY(), AppPrefs.PrefKey.VR_CENTER_Y);
        bind(R.id.sliderVrWidthVideo, R.id.txtVrWidthVideo, R.string.vr_config_video, 50, 100, AppPrefs.getVrWidthVideo(), AppPrefs.PrefKey.VR_WIDTH_VIDEO);
        bind(R.id.sliderVrWidthPhoto, R.id.txtVrWidthPhoto, R.string.vr_config_photo, 50, 100, AppPrefs.getVrWidthPhoto(), AppPrefs.PrefKey.VR_WIDTH_PHOTO);
        bind(R.id.sliderVrHud3d, R.id.txtVrHud3d, R.string.vr_config_hud, 0, 4, AppPrefs.getVrHud3d(), AppPrefs.PrefKey.VR_HUD_3D);
        findViewById(R.id.btnVrSticks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new autopilot is built on each press and given the eye views as they are at
                // that moment.
                VrConfigAutopilot config = new VrConfigAutopilot();
                config.setEyeViews(leftEye, rightEye);
                // The popup is dismissed before the autopilot is handed to the input handler.
                popupWindow.dismiss();
                TelloApp.getInstance().getInputHandler().setMission(config);
            }
        });
    }

    public void setEyeViews(EyeView left, EyeView right) {
        this.leftEye = left;
        this.rightEye = right;
    }

    private void bind(int sliderId, int labelId, int title, int min, int max, int value, final AppPrefs.PrefKey key) {
        ValueSliderView slider = findViewById(sliderId);
        slider.setRange(min, max);
        // The label shows the title text, then ": ", then the value in place of %s.
        slider.setOutputLabelFormat(findViewById(labelId), getContext().getString(title) + ": %s");
        slider.setSelectedValue(value);
        slider.setListener(new ValueSliderView.ValueChangeListener() {
            @Override
            public void onValueChanged(ValueSliderView view, int position) {
                // The key captured by bind decides which preference is written, so one listener
                // body serves all five sliders. The value is stored before both eyes are laid out
                // again.
                AppPrefs.setInt(key, (Integer) view.getSelectedValue());
                leftEye.updateLayout();
                rightEye.updateLayout();
            }
        });
    }
}
