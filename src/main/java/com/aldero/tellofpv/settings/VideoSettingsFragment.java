/*
 * Inflates settings_video with three switches and two sliders, each preset from AppPrefs before
 * its listener is attached. Most controls only store their value. The corruption switch also tells
 * MainActivity to show or hide its indicator, and the key-frame slider also sends the new period
 * to the drone at once.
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
import com.aldero.tellofpv.MainActivity;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.util.Countable;
import com.aldero.tellofpv.views.ValueSliderView;

/**
 * Video recording and live-video settings.
 */
public class VideoSettingsFragment extends Fragment implements Countable {

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState) {
        View inflaterView = li.inflate(R.layout.settings_video, container, false);
        Switch switchAutoRecord = inflaterView.findViewById(R.id.switchAutoRecord);
        switchAutoRecord.setChecked(AppPrefs.getAutoRecord());
        switchAutoRecord.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                AppPrefs.setAutoRecord(b);
            }
        });
        Switch switchAudio = inflaterView.findViewById(R.id.switchRecordAudio);
        switchAudio.setChecked(AppPrefs.getRecordAudio());
        switchAudio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                AppPrefs.setRecordAudio(b);
            }
        });
        Switch switchCorruption = inflaterView.findViewById(R.id.switchCorruption);
        // Preset before the listener is attached, so MainActivity is not called during setup.
        switchCorruption.setChecked(AppPrefs.getShowCorruptionIndic());
        switchCorruption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The cast requires this fragment to be hosted by MainActivity; any other host
                // throws ClassCastException.
                AppPrefs.setShowCorruptionIndic(b);
                ((MainActivity)getActivity()).setShowCorruption(b);
            }
        });
        ValueSliderView screenSlider = inflaterView.findViewById(R.id.sliderRecordScreen);
        // Screen recordings are made at 1 to 10 Mbit/s.
        screenSlider.setRange(1, 10);
        screenSlider.setOutputLabelFormat(inflaterView.findViewById(R.id.txtRecordScreen),
                getString(R.string.set_record_screen));
        // The stored rate is used directly as the slider position, in Mbit/s.
        screenSlider.setSelectedValue(AppPrefs.getRecordScreen());
        screenSlider.setListener(new ValueSliderView.ValueChangeListener() {
            @Override
            public void onValueChanged(ValueSliderView slider, int value) {
                AppPrefs.setRecordScreen((Integer)slider.getSelectedValue());
            }
        });
        ValueSliderView iframeSlider = inflaterView.findViewById(R.id.sliderIframe);
        // The key-frame period is chosen in whole seconds and kept in ms.
        iframeSlider.setRange(1, 10);
        iframeSlider.setOutputLabelFormat(inflaterView.findViewById(R.id.txtIframe),
                getString(R.string.set_iframe_period));
        // Integer division turns the stored milliseconds into seconds; e.g. 3000 gives position 3.
        iframeSlider.setSelectedValue(AppPrefs.getIframePeriod() / 1000);
        iframeSlider.setListener(new ValueSliderView.ValueChangeListener() {
            @Override
            public void onValueChanged(ValueSliderView slider, int value) {
                // Back to milliseconds, e.g. position 4 gives 4000. The value is stored first and
                // then sent to the drone, so the change applies without a restart.
                int ms = (Integer)slider.getSelectedValue() * 1000;
                AppPrefs.setIframePeriod(ms);
                TelloApp.getInstance().getDrone().setIFramePeriod(ms);
            }
        });
        return inflaterView;
    }

    @Override
    public int getLabelRes() {
        // SettingsPagerAdapter uses this string as the tab title.
        return R.string.tabVideo;
    }
}
