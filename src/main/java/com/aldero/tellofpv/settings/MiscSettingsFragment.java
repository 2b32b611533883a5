/*
 * Builds the miscellaneous settings page: each switch, the inset slider and the locale spinner
 * start from the value in AppPrefs and write changes straight back. Display changes also call
 * MainActivity through TelloApp's current activity, so the video layout, notch, spacers or
 * gridlines update at once. The units switch also updates Util. A new locale is saved first, and
 * then a confirm dialog offers an app restart.
 */
package com.aldero.tellofpv.settings;

import static com.aldero.tellofpv.AppPrefs.PrefKey.SCREEN_ROUNDED_INSET;
import static com.aldero.tellofpv.AppPrefs.PrefKey.SCREEN_USE_NOTCH;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.MainActivity;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.util.Countable;
import com.aldero.tellofpv.util.LabeledValue;
import com.aldero.tellofpv.util.Util;
import com.aldero.tellofpv.views.ValueSliderView;

import java.util.ArrayList;
import java.util.List;

public class MiscSettingsFragment extends Fragment implements Countable {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_misc, container, false);

        // Each switch is set from AppPrefs before its listener is attached, so loading the saved
        // state does not write it back or trigger a layout update.
        Switch switchStretchVideo = view.findViewById(R.id.switchStretchVideo);
        switchStretchVideo.setChecked(AppPrefs.getStretchVideo());
        switchStretchVideo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The current activity is cast to MainActivity, so this page must be shown from
                // that activity.
                AppPrefs.setStretchVideo(isChecked);
                ((MainActivity) TelloApp.getInstance().getCurrentActivity()).updateVideoLayout();
            }
        });
        Switch switchUseNotch = view.findViewById(R.id.switchUseNotch);
        switchUseNotch.setChecked(AppPrefs.getBooleanPref(SCREEN_USE_NOTCH));
        switchUseNotch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.setBoolean(SCREEN_USE_NOTCH, isChecked);
                ((MainActivity) TelloApp.getInstance().getCurrentActivity()).updateNotch();
            }
        });

        ValueSliderView sliderSVI = view.findViewById(R.id.sliderScreenInsets);
        // Insets range from 0 to 35, and the saved value falls back to 0 when none is stored.
        sliderSVI.setRange(0,35);
        sliderSVI.setSelectedValue(AppPrefs.getIntPref(SCREEN_ROUNDED_INSET,0));

        sliderSVI.setListener(new ValueSliderView.ValueChangeListener() {
            @Override
            public void onValueChanged(ValueSliderView slider, int newValue) {
                // The value saved is read back from the slider rather than taken from the callback
                // argument.
                newValue = (int)slider.getSelectedValue();
                AppPrefs.setInt(SCREEN_ROUNDED_INSET, newValue);
                ((MainActivity) TelloApp.getInstance().getCurrentActivity()).updateSpacers();
            }
        });

        Switch switchNewColorscheme = view.findViewById(R.id.switchColorScheme);
        switchNewColorscheme.setChecked(AppPrefs.getNewColorscheme());
        switchNewColorscheme.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The color scheme is only stored here; nothing on screen is refreshed.
                AppPrefs.setNewColorscheme(isChecked);
            }
        });

        Switch switchImperialUnits = view.findViewById(R.id.switchImperial);
        switchImperialUnits.setChecked(AppPrefs.getImperialUnits());
        switchImperialUnits.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.setImperialUnits(isChecked);
                // The units are also applied through Util at once, not only saved.
                Util.setUnits(isChecked);
            }
        });

        Switch switchShowGridline = view.findViewById(R.id.switchGridlines);
        switchShowGridline.setChecked(AppPrefs.getShowGridline());
        switchShowGridline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.setShowGridline(isChecked);
                ((MainActivity) TelloApp.getInstance().getCurrentActivity()).updateGridlines();
            }
        });


        Spinner spinnerLocale = view.findViewById(R.id.spinLocale);
        List<LabeledValue<String>> locales = new ArrayList<>();
        // Each entry pairs a label from string resources with the code saved to AppPrefs and
        // compared on selection.
        locales.add(new LabeledValue<String>(getString(R.string.locale_default), ""));
        locales.add(new LabeledValue<String>(getString(R.string.locale_en), "en"));
        locales.add(new LabeledValue<String>(getString(R.string.locale_de), "de"));
        locales.add(new LabeledValue<String>(getString(R.string.locale_es), "es"));
        locales.add(new LabeledValue<String>(getString(R.string.locale_it), "it"));
        locales.add(new LabeledValue<String>(getString(R.string.locale_fr), "fr"));
        locales.add(new LabeledValue<String>(getString(R.string.locale_pt), "pt"));

        final ArrayAdapter<LabeledValue<String>> localeAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, locales);
        spinnerLocale.setAdapter(localeAdapter);
        // The saved code is wrapped in a probe entry and looked up; if indexOf gives -1, the
        // spinner keeps its default first entry.
        int localeIndex = locales.indexOf(new LabeledValue<String>("", AppPrefs.getLocale()));
        if (localeIndex >= 0) {
            spinnerLocale.setSelection(localeIndex);
        }

        // The spinner calls onItemSelected once on its own for the initial entry; the comparison
        // with the saved locale keeps that call from re-saving or asking for a restart.
        spinnerLocale.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String locale = localeAdapter.getItem(position).getValue();
                if (!locale.equalsIgnoreCase(AppPrefs.getLocale())) {
                    AppPrefs.setLocale(locale);
                    // The locale is already saved before the dialog; the restart runs only on
                    // confirm, and null passes no action for the other choice.
                    Util.showConfirmRes(R.string.restart, R.string.restart_confirm, new Runnable() {
                        @Override
                        public void run() {
                            Util.restartApp(getContext());
                        }
                    }, null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With nothing selected, the stored locale is set to the empty string, the same
                // value as the first entry.
                AppPrefs.setLocale("");
            }
        });

        return view;
    }

    @Override
    public int getLabelRes() {
        return R.string.tabMisc;
    }
}
