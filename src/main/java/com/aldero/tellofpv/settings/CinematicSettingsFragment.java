/*
 * A settings page with three sliders that shift the cinematic yaw rotation, maximum speed and
 * acceleration filter by one of five preset steps from -2 to 2. Each slider starts at the value
 * stored in AppPrefs, and each change saves the new step and has StickAxis reload its settings.
 */
package com.aldero.tellofpv.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.controller.StickAxis;
import com.aldero.tellofpv.util.Countable;
import com.aldero.tellofpv.util.LabeledValue;
import com.aldero.tellofpv.views.ValueSliderView;

public class CinematicSettingsFragment extends Fragment implements Countable {
    /**
     * Shared by all three sliders: the labels run from -- to ++ and map to offsets -2 to 2, with
     * an empty label for 0. The array uses the raw type, so the selected value comes back as
     * Object and is cast to Integer.
     */
    private static final LabeledValue[] PRESETS = {
            new LabeledValue<>("--", -2), new LabeledValue<>("-", -1), new LabeledValue<>("", 0),
            new LabeledValue<>("+", 1), new LabeledValue<>("++", 2)};
    private ValueSliderView sliderView;

    /**
     * This returns the tab-title string resource.
     */
    @Override
    public int getLabelRes() {
        return R.string.tabTuneCine;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.settings_cinematic, container, false);

        // The one field is reused for each slider and ends up holding the acceleration slider, so
        // each listener reads its own source argument rather than the field.
        sliderView = view.findViewById(R.id.sliderMaxRotation);
        sliderView.setValues(PRESETS);
        sliderView.setOutputLabelFormat(view.findViewById(R.id.txtMaxRotation), getString(R.string.cine_rotation));
        sliderView.setSelectedValue(AppPrefs.getCineAdjustYaw());
        sliderView.setListener(new ValueSliderView.ValueChangeListener() {
            @Override
            public void onValueChanged(ValueSliderView source, int newValue) {
                // Saves the preset's Integer value taken from the slider, not newValue.
                AppPrefs.setCineAdjustYaw((Integer) source.getSelectedValue());
                StickAxis.loadSettings();
            }
        });

        sliderView = view.findViewById(R.id.sliderMaxSpeed);
        sliderView.setValues(PRESETS);
        sliderView.setOutputLabelFormat(view.findViewById(R.id.txtMaxSpeed), getString(R.string.cine_speed));
        sliderView.setSelectedValue(AppPrefs.getCineAdjustSpeed());
        sliderView.setListener(new ValueSliderView.ValueChangeListener() {
            @Override
            public void onValueChanged(ValueSliderView source, int newValue) {
                AppPrefs.setCineAdjustSpeed((Integer) source.getSelectedValue());
                StickAxis.loadSettings();
            }
        });

        sliderView = view.findViewById(R.id.sliderAcceleration);
        sliderView.setValues(PRESETS);
        sliderView.setOutputLabelFormat(view.findViewById(R.id.txtAcceleration), getString(R.string.cine_acceleration));
        sliderView.setSelectedValue(AppPrefs.getCineAdjustFilter());
        sliderView.setListener(new ValueSliderView.ValueChangeListener() {
            @Override
            public void onValueChanged(ValueSliderView source, int newValue) {
                AppPrefs.setCineAdjustFilter((Integer) source.getSelectedValue());
                StickAxis.loadSettings();
            }
        });

        return view;
    }
}
