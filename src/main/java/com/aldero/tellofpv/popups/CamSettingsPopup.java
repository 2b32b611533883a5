/*
 * Inflates popup_cam_settings and sets up two sliders the same way: fill the value list, attach
 * the label, preset the position, then add the listener. Exposure is preset from the drone's
 * current level and only sent to the drone. Bitrate is preset from the stored preference and both
 * stored and sent. The preset runs before any listener exists, so it cannot reach the drone
 * through one.
 */
package com.aldero.tellofpv.popups;

import android.view.LayoutInflater;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.MainActivity;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.control.ActionController;
import com.aldero.tellofpv.util.LabeledValue;
import com.aldero.tellofpv.views.PopupOverlayView;
import com.aldero.tellofpv.views.ValueSliderView;

/**
 * The camera's exposure and the video bitrate, each sent to the drone as it changes; the bitrate
 * is also saved.
 */
public class CamSettingsPopup extends PopupOverlayView {

    public CamSettingsPopup(MainActivity activity) {
        super(activity);
        LayoutInflater.from(activity).inflate(R.layout.popup_cam_settings, this, true);
        // Fetched once and captured by both listeners, so changes go to the drone object that was
        // current when the popup was built.
        final ActionController drone = TelloApp.getInstance().getDrone();

        ValueSliderView exposure = findViewById(R.id.sliderExposure);
        // The cast passes the array itself as the varargs list rather than as a single element.
        exposure.setValues(LabeledValue.wrapAll(false, (Object[]) ActionController.exposureValues));
        exposure.setOutputLabelRes(findViewById(R.id.txtExposure), R.string.controller_exposure);
        exposure.setSelectedValue(drone.getExposureLevel());
        exposure.setListener(new ValueSliderView.ValueChangeListener() {
            @Override
            public void onValueChanged(ValueSliderView slider, int position) {
                // The selected value is cast to Integer, so the exposure list must hold Integers
                // or this throws ClassCastException.
                drone.setExposure((Integer)slider.getSelectedValue());
            }
        });

        ValueSliderView bitrate = findViewById(R.id.sliderBitrate);
        bitrate.setValues(LabeledValue.wrapAll(false, (Object[]) ActionController.bitrateLabels));
        bitrate.setOutputLabelRes(findViewById(R.id.txtBitrateLevel), R.string.controller_bitrate);
        bitrate.setSelectedValue(AppPrefs.getBitrate());
        bitrate.setListener(new ValueSliderView.ValueChangeListener() {
            @Override
            public void onValueChanged(ValueSliderView slider, int position) {
                int level = (Integer)slider.getSelectedValue();
                // Stored first, then sent, so the next popup presets to this level.
                AppPrefs.setBitrate(level);
                drone.setBitrateLevel(level);
            }
        });
    }
}
