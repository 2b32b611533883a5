/*
 * Builds the main settings tab, with three sliders for altitude limit, low battery threshold and
 * maximum attitude, and four switches. Each slider starts at its stored AppPrefs value and, when
 * moved, stores the new value and sends it straight to the drone obtained from TelloApp. The
 * switches only store their flag, except that headless-relative may also call into the input
 * handler. The altitude slider is kept in a field so its label can be refreshed whenever the tab
 * becomes visible.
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
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.util.Countable;
import com.aldero.tellofpv.views.ValueSliderView;

public class MainSettingsFragment extends Fragment implements Countable {

    /**
     * Assigned in onCreateView so setUserVisibleHint can refresh its label; null until the view is
     * first created.
     */
    private ValueSliderView altitudeSlider;

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState) {
        View inflaterView = li.inflate(R.layout.settings_main, container, false);
        altitudeSlider = inflaterView.findViewById(R.id.sliderMaxAltitude);
        altitudeSlider.setRange(2, 30);
        altitudeSlider.setOutputLabelFormat(inflaterView.findViewById(R.id.txtAltitude),
                getString(R.string.set_main_alt_limit));
        altitudeSlider.setConvert(ValueSliderView.ConvertMode.DISTANCE);
        altitudeSlider.setSelectedValue(AppPrefs.getAltLimit());
        altitudeSlider.setListener(new ValueSliderView.ValueChangeListener() {
            @Override
            public void onValueChanged(ValueSliderView slider, int value) {
                // The slider's selected value, not the callback's value argument, is what gets
                // stored and sent to the drone.
                int currentInt = (Integer)slider.getSelectedValue();
                AppPrefs.setAltLimit(currentInt);
                TelloApp.getInstance().getDrone().setMaxAltitude(currentInt);
                // The RthMinAltitude preference is kept at or below the new limit: with it at 15
                // and the limit moved to 10, it is lowered to 10; raising the limit again leaves
                // it at 10.
                if (AppPrefs.getRthMinAltitude() > currentInt)
                    AppPrefs.setRthMinAltitude(currentInt);
            }
        });
        ValueSliderView batSlider = inflaterView.findViewById(R.id.sliderLowBattery);
        // The threshold can be chosen from 10 to 50 and is both stored and pushed to the drone on
        // each change.
        batSlider.setRange(10, 50);
        batSlider.setOutputLabelFormat(inflaterView.findViewById(R.id.txtLowBattery),
                getString(R.string.set_main_batt_threshold));
        batSlider.setSelectedValue(AppPrefs.getLowBattThresh());
        batSlider.setListener(new ValueSliderView.ValueChangeListener() {
            @Override
            public void onValueChanged(ValueSliderView slider, int value) {
                int currentInt = (Integer)slider.getSelectedValue();
                AppPrefs.setLowBattThresh(currentInt);
                TelloApp.getInstance().getDrone().setLowBatteryThreshold(currentInt);
            }
        });
        ValueSliderView attitudeSlider = inflaterView.findViewById(R.id.sliderMaxAttitude);
        // Maximum attitude can be chosen from 10 to 25.
        attitudeSlider.setRange(10, 25);
        attitudeSlider.setOutputLabelFormat(inflaterView.findViewById(R.id.txtMaxAttitude),
                getString(R.string.set_main_max_attitude));
        attitudeSlider.setSelectedValue(AppPrefs.getMaxAttAngle());
        attitudeSlider.setListener(new ValueSliderView.ValueChangeListener() {
            @Override
            public void onValueChanged(ValueSliderView slider, int value) {
                int currentInt = (Integer)slider.getSelectedValue();
                AppPrefs.setMaxAttAngle(currentInt);
                TelloApp.getInstance().getDrone().setMaxAttitude(currentInt);
            }
        });
        Switch switchAutocancel = inflaterView.findViewById(R.id.switchCancelLand);
        switchAutocancel.setChecked(AppPrefs.getAutocancelLanding());
        // The autocancel, confirm-takeoff and audible-notification switches only store their flag;
        // nothing else is told of the change here.
        switchAutocancel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                AppPrefs.setAutocancelLanding(b);
            }
        });
        Switch switchHeadlessRelative = inflaterView.findViewById(R.id.switchHeadlessRelative);
        switchHeadlessRelative.setChecked(AppPrefs.getHeadlessRelative());
        switchHeadlessRelative.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                AppPrefs.setHeadlessRelative(b);
                // setHeadless(true) is called again only while headless mode is already on, after
                // the new preference has been stored; with headless off, the stored flag is the
                // only change.
                if (TelloApp.getInstance().getInputHandler().isHeadless()) {
                    TelloApp.getInstance().getInputHandler().setHeadless(true);
                }
            }
        });
        Switch switchTakeoffConfirm = inflaterView.findViewById(R.id.switchConfirmTakeoff);
        switchTakeoffConfirm.setChecked(AppPrefs.getConfirmTakeoff());
        switchTakeoffConfirm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                AppPrefs.setConfirmTakeoff(b);
            }
        });
        Switch switchAudibleNot = inflaterView.findViewById(R.id.switchAudibleNotifications);
        switchAudibleNot.setChecked(AppPrefs.getAudibleNotifications());
        switchAudibleNot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                AppPrefs.setAudibleNotifications(b);
            }
        });
        return inflaterView;
    }

    // Refreshes the altitude slider label
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // setUserVisibleHint can be called before onCreateView has assigned the slider, so the
        // null check avoids a NullPointerException on that early call.
        if (altitudeSlider != null)
            altitudeSlider.updateLabel();
    }

    @Override
    public int getLabelRes() {
        return R.string.tabMain;
    }
}
