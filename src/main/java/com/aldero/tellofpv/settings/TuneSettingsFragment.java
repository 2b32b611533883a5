/*
 * newInstance sets the profile flag. onCreateView keeps the row holder and the inflater and calls
 * addAxes, which rebuilds one row per axis of the master controller, or of the app's controller
 * source when there is no master. Each row has a curve plot and three sliders that share one
 * listener. That listener tells the sliders apart by view id, writes the matching axis setting for
 * this fragment's profile and redraws the plot. onShown rebuilds the rows whenever the page is
 * shown again.
 */
package com.aldero.tellofpv.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldero.tellofpv.R;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.controller.Controller;
import com.aldero.tellofpv.controller.ControllerManager;
import com.aldero.tellofpv.controller.StickAxis;
import com.aldero.tellofpv.util.Countable;
import com.aldero.tellofpv.views.PlotAxisConfigView;
import com.aldero.tellofpv.views.ValueSliderView;

/**
 * Stick tuning of the master controller (the on-screen sticks when none is chosen): scale, expo
 * and deadzone of each axis, for the video profile or, with the flag, the speed profile. The axes
 * are changed in place, so they act at once; ControllerManager.saveAll stores them.
 */
public class TuneSettingsFragment extends Fragment implements Countable, PageLifecycle {

    /**
     * Chooses which of each axis's two setting sets, speed or video, the plot and sliders read and
     * write.
     */
    private boolean speedProfile;
    private LinearLayout holder;
    /**
     * Kept from onCreateView so that addAxes can build rows again later, when called from onShown.
     */
    private LayoutInflater inflater;

    public static Fragment newInstance(boolean speedProfile) {
        TuneSettingsFragment fragment = new TuneSettingsFragment();
        fragment.speedProfile = speedProfile;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState) {
        View inflaterView = li.inflate(R.layout.settings_tune, container, false);
        holder = inflaterView.findViewById(R.id.viewHolder);
        inflater = li;
        addAxes();
        return inflaterView;
    }

    private void addAxes() {
        // Clears the old rows first, so repeated calls replace them rather than stacking more.
        holder.removeAllViews();
        Controller master = ControllerManager.getMaster();
        // No master chosen: the app's controller source is tuned instead.
        if (master == null)
            master = TelloApp.getInstance().getControllerSource();
        // Each axis is final so that its row's listener changes that same StickAxis object.
        for (final StickAxis axis : ControllerManager.getAxes(master)) {
            View item = inflater.inflate(R.layout.settings_tune_axis, holder, false);
            ((TextView)item.findViewById(R.id.txtAxis)).setText(axis.getAxis().getLabelRes());
            final PlotAxisConfigView plot = item.findViewById(R.id.plotAxis);
            plot.setSportMode(speedProfile);
            plot.setCustomCurve(axis);
            // Shared by the row's three sliders. Any slider that is neither scale nor expo is
            // treated as the deadzone.
            ValueSliderView.ValueChangeListener listener = new ValueSliderView.ValueChangeListener() {
                @Override
                public void onValueChanged(ValueSliderView slider, int value) {
                    int v = (Integer)slider.getSelectedValue();
                    if (slider.getId() == R.id.sliderScale)
                        axis.setScale(speedProfile, v);
                    else if (slider.getId() == R.id.sliderExpo)
                        axis.setExpo(speedProfile, v);
                    else
                        axis.setDeadzone(speedProfile, v);
                    // The axis has already been changed in place, so the plot redraws from its new
                    // values.
                    plot.updateCurve();
                }
            };
            // Scale runs from 10 to 150, expo from 0 to 100.
            bind(item, R.id.sliderScale, R.id.txtScale, R.string.set_tune_scale, 10, 150, axis.getScale(speedProfile), listener);
            bind(item, R.id.sliderExpo, R.id.txtExpo, R.string.set_tune_expo, 0, 100, axis.getExpo(speedProfile), listener);
            // A deadzone of 100 would divide by zero in StickAxis.applyExpo.
            bind(item, R.id.sliderDeadzone, R.id.txtDeadzone, R.string.set_tune_deadzone, 0, 50, axis.getDeadzone(speedProfile), listener);
            holder.addView(item);
        }
    }

    /**
     * The range is set before the value and the listener is added last, so presetting the slider
     * cannot reach the axis through this listener.
     */
    private void bind(View item, int sliderId, int labelId, int format, int min, int max, int value,
                      ValueSliderView.ValueChangeListener listener) {
        ValueSliderView slider = item.findViewById(sliderId);
        slider.setRange(min, max);
        slider.setOutputLabelFormat(item.findViewById(labelId), getString(format));
        slider.setSelectedValue(value);
        slider.setListener(listener);
    }

    /**
     * The master may have changed on the controller page since the rows were made.
     */
    @Override
    public void onShown() {
        // Null before onCreateView; the first rows are built there instead.
        if (holder != null)
            addAxes();
    }

    @Override
    public void onHidden() {
    }

    @Override
    public int getLabelRes() {
        // The flag also picks the tab title, so the two instances appear as separate speed and
        // video tabs.
        return speedProfile ? R.string.tabTuneSpeed : R.string.tabTuneVideo;
    }
}
