/*
 * Builds a settings tab with one labelled slider per key from AppPrefs.getExpertTKeys. Each slider
 * is limited to values 1 to 10 and starts at the stored int, or at the key's own default when
 * nothing is stored. Moving a slider stores and commits the new value immediately, and the label
 * is kept in the form "label number". Reset removes those keys and rebuilds the rows; restart
 * passes the context to Util.restartApp.
 */
package com.aldero.tellofpv.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.util.Countable;
import com.aldero.tellofpv.util.Util;
import com.aldero.tellofpv.views.ValueSliderView;

public class ExpertTab2Fragment extends Fragment implements Countable {

    private String toLabel(AppPrefs.PrefKey key) {
        return Util.toTitleCase(key.toString().substring(4));
    }

    private void addItems(LinearLayout holder, LayoutInflater li) {
        for (final AppPrefs.PrefKey key : AppPrefs.getExpertTKeys()) {
            View item = li.inflate(R.layout.view_expert_item_int, holder, false);
            TextView txt = item.findViewById(R.id.txtItemExpert);
            // The key's own default is the fallback, so a key with no stored value, as right after
            // reset removes it, starts at that default.
            int initValue = AppPrefs.getIntPref(key, (int)key.getDefaultValue());
            // The initial text is written by hand in the same "label number" shape as the format
            // string passed to the slider below.
            txt.setText(toLabel(key) + " " + initValue);
            ValueSliderView slider = item.findViewById(R.id.sliderItemExpert);
            slider.setRange(1, 10);
            slider.setSelectedValue(initValue);
            slider.setOutputLabel(txt);
            slider.setOutputLabelFormat(txt, toLabel(key) + " %d");
            slider.setListener(new ValueSliderView.ValueChangeListener() {
                @Override
                public void onValueChanged(ValueSliderView slider, int value) {
                    // The stored value is read back from the slider and cast to Integer, rather
                    // than taken from the value argument.
                    AppPrefs.setInt(key, (Integer)slider.getSelectedValue());
                    AppPrefs.commitPrefs();
                }
            });
            holder.addView(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState) {
        View inflaterView = li.inflate(R.layout.settings_exp2, container, false);
        final LinearLayout holder = inflaterView.findViewById(R.id.viewHolder);
        addItems(holder, li);
        Button btnReset = inflaterView.findViewById(R.id.btnReset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (AppPrefs.PrefKey key : AppPrefs.getExpertTKeys())
                    AppPrefs.removePref(key);
                // Clearing first keeps the rebuilt list from duplicating rows.
                holder.removeAllViews();
                addItems(holder, li);
            }
        });
        Button btnReboot = inflaterView.findViewById(R.id.btnRestart);
        btnReboot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.restartApp(getContext());
            }
        });
        return inflaterView;
    }

    @Override
    public int getLabelRes() {
        return R.string.tabExpert2;
    }
}
