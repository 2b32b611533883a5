/*
 * Builds the second photo settings page from two switches and three sliders, each loaded from
 * AppPrefs and saving its new value on change. The timer and panorama sliders use integer ranges
 * with defaults. The continuous slider instead chooses from a fixed list of labeled periods in
 * seconds. Each slider's label view is handed a format string so it can show the chosen value.
 */
package com.aldero.tellofpv.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.util.Countable;
import com.aldero.tellofpv.util.LabeledValue;
import com.aldero.tellofpv.views.ValueSliderView;

public class PhotoSettingsAdvancedFragment extends Fragment implements Countable {

    /**
     * Periods run from longest to shortest; the number is what setCamCont stores, so choosing
     * "30s" saves 30 and "Quickest" saves 1.
     */
    private static final LabeledValue[] continuousPeriods= {
            new LabeledValue<>("60s", 60),
            new LabeledValue<>("45s", 45),
            new LabeledValue<>("30s", 30),
            new LabeledValue<>("15s", 15),
            new LabeledValue<>("10s", 10),
            new LabeledValue<>("5s", 5),
            new LabeledValue<>("Quickest",1)
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_photo2, container, false);

        // The switch is set from AppPrefs before its listener is attached, so loading the saved
        // state does not write it back.
        Switch continuousSoundSwitch = view.findViewById(R.id.switchContinuousSound);
        continuousSoundSwitch.setChecked(AppPrefs.getContinuousSound());
        continuousSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.setContinuousSound(isChecked);
            }
        });

        Switch continuousAutostartSwitch = view.findViewById(R.id.switchContinuousAutostart);
        continuousAutostartSwitch.setChecked(AppPrefs.getContinuousAutostart());
        continuousAutostartSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.setContinuousAutostart(isChecked);
            }
        });

        ValueSliderView sliderTimer = view.findViewById(R.id.sliderTimer);
        // The self-timer delay spans 1 to 10 with default 5, and is set before the saved value is
        // applied.
        sliderTimer.setRange(1, 10);
        sliderTimer.setDefaultValue(5);
        sliderTimer.setOutputLabelFormat(view.findViewById(R.id.txtTimer), getString(R.string.set_photo_timer));
        sliderTimer.setSelectedValue(AppPrefs.getSelfTimerDelay());
        sliderTimer.setListener(new ValueSliderView.ValueChangeListener() {
            @Override
            public void onValueChanged(ValueSliderView slider, int newValue) {
                // The saved delay is read back from the slider and cast to int, not taken from the
                // callback argument.
                newValue = (int)slider.getSelectedValue();
                AppPrefs.setSelfTimerDelay(newValue);
            }
        });

        ValueSliderView sliderContinuous = view.findViewById(R.id.sliderContinuous);
        // This slider uses the continuousPeriods entries instead of a numeric range, and is given
        // the saved period to select.
        sliderContinuous.setValues(continuousPeriods);
        sliderContinuous.setOutputLabelFormat(view.findViewById(R.id.lblContinuous),getString(R.string.set_photo_min_period));
        sliderContinuous.setSelectedValue(AppPrefs.getCamCont());
        sliderContinuous.setListener(new ValueSliderView.ValueChangeListener() {
            @Override
            public void onValueChanged(ValueSliderView slider, int newValue) {
                newValue = (int)slider.getSelectedValue();
                AppPrefs.setCamCont(newValue);
            }
        });

        ValueSliderView sliderPhotos360 = view.findViewById(R.id.sliderPhotosPano360);
        // Photos per 360 panorama range from 7 to 16, with default 8.
        sliderPhotos360.setRange(7, 16);
        sliderPhotos360.setOutputLabelFormat(view.findViewById(R.id.txtPhotosPano360), getString(R.string.set_photo_pano));
        sliderPhotos360.setDefaultValue(8);
        sliderPhotos360.setSelectedValue(AppPrefs.getPhotosPano360());
        sliderPhotos360.setListener(new ValueSliderView.ValueChangeListener() {
            @Override
            public void onValueChanged(ValueSliderView slider, int newValue) {
                // The slider's selected value is cast to int before it is stored.
                AppPrefs.setPhotosPano360((int)slider.getSelectedValue());
            }
        });

        return view;
    }

    @Override
    public int getLabelRes() {
        return R.string.tabPhoto2;
    }
}
