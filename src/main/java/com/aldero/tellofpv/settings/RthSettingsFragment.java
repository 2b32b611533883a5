/*
 * Inflates settings_rth and sets up two sliders and two switches, each preset from AppPrefs and
 * writing its own preference on change. The altitude slider's upper bound is the altitude limit,
 * so the slider is kept in a field and updateAltitudeRange sets its range and value again each
 * time the pager shows this page. Nothing is sent to the drone from here.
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
import com.aldero.tellofpv.views.ValueSliderView;

/**
 * Return-home settings. The return-home autopilot reads them when it starts, so they are only
 * saved.
 */
public class RthSettingsFragment extends Fragment implements Countable {

    /**
     * Kept so that setUserVisibleHint can re-range it. Null until onCreateView has run.
     */
    private ValueSliderView minAltitudeSlider;

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState) {
        View inflaterView = li.inflate(R.layout.settings_rth, container, false);
        ValueSliderView speedSlider = inflaterView.findViewById(R.id.sliderRthSpeed);
        // Maximum return speed from 1 to 8, in the unit AppPrefs stores.
        speedSlider.setRange(1, 8);
        speedSlider.setOutputLabelFormat(inflaterView.findViewById(R.id.txtRthSpeed),
                getString(R.string.set_rth_speed));
        speedSlider.setConvert(ValueSliderView.ConvertMode.SPEED);
        speedSlider.setSelectedValue(AppPrefs.getRthMaxSpeed());
        speedSlider.setListener(new ValueSliderView.ValueChangeListener() {
            @Override
            public void onValueChanged(ValueSliderView slider, int value) {
                AppPrefs.setRthMaxSpeed((Integer)slider.getSelectedValue());
            }
        });
        minAltitudeSlider = inflaterView.findViewById(R.id.sliderRthAltitude);
        minAltitudeSlider.setOutputLabelFormat(inflaterView.findViewById(R.id.txtRthAltitude),
                getString(R.string.set_rth_altitude));
        minAltitudeSlider.setConvert(ValueSliderView.ConvertMode.DISTANCE);
        // Sets the range before the listener is attached, so the preset value is never written
        // back through it.
        updateAltitudeRange();
        minAltitudeSlider.setListener(new ValueSliderView.ValueChangeListener() {
            @Override
            public void onValueChanged(ValueSliderView slider, int value) {
                AppPrefs.setRthMinAltitude((Integer)slider.getSelectedValue());
            }
        });
        Switch switchSpeedmode = inflaterView.findViewById(R.id.switchRthSpeedmode);
        // The switch is checked before its listener is attached, so presetting it writes nothing.
        switchSpeedmode.setChecked(AppPrefs.getRthSpeedmode());
        switchSpeedmode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                AppPrefs.setRthSpeedmode(b);
            }
        });
        Switch switchLand = inflaterView.findViewById(R.id.switchRthLand);
        // Also preset before its listener is attached, for the same reason.
        switchLand.setChecked(AppPrefs.getRthLand());
        switchLand.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                AppPrefs.setRthLand(b);
            }
        });
        return inflaterView;
    }

    /**
     * The minimum altitude runs from 0 (keep the current height) up to the altitude limit, which
     * the main page may have changed.
     */
    private void updateAltitudeRange() {
        // The range is set before the value, so the stored altitude is placed against the current
        // limit; e.g. with a limit of 30 and a stored 20, the slider shows 20 of 30.
        minAltitudeSlider.setRange(0, AppPrefs.getAltLimit());
        minAltitudeSlider.setSelectedValue(AppPrefs.getRthMinAltitude());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager can send the hint before onCreateView has made the slider; in that case
        // onCreateView sets the range itself.
        if (isVisibleToUser && minAltitudeSlider != null)
            updateAltitudeRange();
    }

    @Override
    public int getLabelRes() {
        // SettingsPagerAdapter uses this string as the tab title.
        return R.string.tabRth;
    }
}
