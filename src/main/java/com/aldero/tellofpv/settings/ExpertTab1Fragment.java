/*
 * Builds a settings tab with one labelled switch per key from AppPrefs.getExpertBKeys; each switch
 * starts at the stored boolean and writes and commits it on every toggle. A reset button removes
 * all of those keys from AppPrefs and then rebuilds the rows, so the switches show whatever
 * AppPrefs returns after removal. A restart button passes the current context to Util.restartApp.
 */
package com.aldero.tellofpv.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.util.Countable;
import com.aldero.tellofpv.util.Util;

public class ExpertTab1Fragment extends Fragment implements Countable {

    /**
     * Drops the first four characters of the key's string form before title-casing it; a key whose
     * string is shorter than four characters makes substring throw
     * StringIndexOutOfBoundsException.
     */
    private String toLabel(AppPrefs.PrefKey key) {
        return Util.toTitleCase(key.toString().substring(4));
    }

    private void addItems(LinearLayout holder, LayoutInflater li) {
        for (AppPrefs.PrefKey key : AppPrefs.getExpertBKeys()) {
            View item = li.inflate(R.layout.view_expert_item_bool, holder, false);
            TextView txt = item.findViewById(R.id.txtItemExpert);
            txt.setText(toLabel(key));
            Switch switchOptBool = item.findViewById(R.id.switchItemExpert);
            switchOptBool.setChecked(AppPrefs.getBooleanPref(key));
            // Each write is committed at once, so this tab needs no separate save step.
            switchOptBool.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    AppPrefs.setBoolean(key, b);
                    AppPrefs.commitPrefs();
                }
            });
            holder.addView(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState) {
        View inflaterView = li.inflate(R.layout.settings_exp1, container, false);
        final LinearLayout holder = inflaterView.findViewById(R.id.viewHolder);
        addItems(holder, li);
        Button btnReset = inflaterView.findViewById(R.id.btnReset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (AppPrefs.PrefKey key : AppPrefs.getExpertBKeys())
                    AppPrefs.removePref(key);
                // Old rows must be removed before addItems runs again, otherwise every reset would
                // append a second full set of switches below the first.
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
        // The tab title is supplied as a string resource id through Countable.getLabelRes.
        return R.string.tabExpert1;
    }
}
