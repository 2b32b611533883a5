/*
 * Builds the first photo settings page from six switches. Each switch is loaded from AppPrefs
 * before its listener is attached and saves its new state when toggled. Only the JPEG quality
 * switch also acts at once, passing the new state to the drone through TelloApp; the other
 * switches only change the stored preference.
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

public class PhotoSettingsFragment extends Fragment implements Countable {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_photo, container, false);

        // setChecked runs before the listener is set, so showing the saved state does not write it
        // back.
        Switch reencodeSwitch = view.findViewById(R.id.switchReEncodePhoto);
        reencodeSwitch.setChecked(AppPrefs.getPhotoReencode());
        reencodeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.setPhotoReencode(isChecked);
            }
        });

        Switch convertSwitch = view.findViewById(R.id.switchConvertPhoto);
        convertSwitch.setChecked(AppPrefs.getPhotoConvert());
        convertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.setPhotoConvert(isChecked);
            }
        });

        Switch levelSwitch = view.findViewById(R.id.switchLevel);
        levelSwitch.setChecked(AppPrefs.getPhotoLevel());
        levelSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.setPhotoLevel(isChecked);
            }
        });

        Switch addAltSwitch = view.findViewById(R.id.switchAddAlt);
        addAltSwitch.setChecked(AppPrefs.getPhotoAddalt());
        addAltSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.setPhotoAddalt(isChecked);
            }
        });

        Switch qualitySwitch = view.findViewById(R.id.switchQuality);
        // JPEG quality is a boolean preference, so this switch only toggles between two settings.
        qualitySwitch.setChecked(AppPrefs.getJpgQuality());
        qualitySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.setJpgQuality(isChecked);
                // The preference is saved first and then sent to the connected drone, so the new
                // state takes effect without waiting for the next connection.
                TelloApp.getInstance().getDrone().setJpgQuality(isChecked);
            }
        });

        Switch addGpsSwitch = view.findViewById(R.id.switchAddGps);
        addGpsSwitch.setChecked(AppPrefs.getPhotoAddGps());
        addGpsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.setPhotoAddGps(isChecked);
            }
        });

        return view;
    }

    @Override
    public int getLabelRes() {
        // Returns the tab title string resource.
        return R.string.tabPhoto;
    }
}
