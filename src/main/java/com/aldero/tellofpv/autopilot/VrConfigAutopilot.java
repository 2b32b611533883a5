/*
 * Reuses the autopilot status-field mechanism as an editor for VR display settings. The
 * constructor loads five values from AppPrefs. Each increment or decrement clamps the value,
 * writes it back to AppPrefs immediately, then lays out both eye views again. The flight steps do
 * nothing and return true, and stick input is ignored.
 */
package com.aldero.tellofpv.autopilot;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.control.StickControl;
import com.aldero.tellofpv.util.Util;
import com.aldero.tellofpv.views.EyeView;

public class VrConfigAutopilot extends BaseAutopilot {
    private EyeView leftView;
    private EyeView rightView;
    /**
     * Per instance, not static like in the flight autopilots, so every new instance reloads the
     * stored preferences.
     */
    private StatusItem[] options = new StatusItem[5];

    public VrConfigAutopilot() {
        options[0] = new StatusItem(Util.getStringRes(R.string.vr_config_center_x));
        options[0].setPercentage(AppPrefs.getVrCenterX());
        options[1] = new StatusItem(Util.getStringRes(R.string.vr_config_center_y));
        options[1].setPercentage(AppPrefs.getVrCenterY());
        options[2] = new StatusItem(Util.getStringRes(R.string.vr_config_video));
        options[2].setPercentage(AppPrefs.getVrWidthVideo());
        options[3] = new StatusItem(Util.getStringRes(R.string.vr_config_photo));
        options[3].setPercentage(AppPrefs.getVrWidthPhoto());
        options[4] = new StatusItem(Util.getStringRes(R.string.vr_config_hud));
        options[4].setValue(AppPrefs.getVrHud3d());
    }


    /**
     * Both views must be set before any field is changed, because every increment and decrement
     * lays them out.
     */
    public void setEyeViews(EyeView left, EyeView right) {
        this.leftView = left;
        this.rightView = right;
    }

    @Override
    public boolean needsConfiguration() {
        return true;
    }



    @Override
    protected boolean initStep() {
        return true;
    }

    @Override
    protected boolean startStep() {
        return true;
    }

    @Override
    protected boolean runStep() {
        return true;
    }



    @Override
    public String getName() {
        return "VrConfig ";
    }

    @Override
    public int getLabelRes() {
        return R.string.ap_name_config_vr;
    }

    @Override
    protected boolean stopStep() {
        return true;
    }

    @Override
    void onFinished() {
        deactivate(0);
    }

    @Override
    public StatusItem[] getStatusFields() {
        return options;
    }

    @Override
    public void applyStatus(StickControl status) {
    }

    /**
     * Lays out both eyes again; the VR settings popup hands them over through setEyeViews.
     */
    private void updateEyeLayouts() {
        leftView.updateLayout();
        rightView.updateLayout();
    }

    @Override
    public void incrementField(int statusLine) {
        // Ranges: the centre offsets run from -30 to 30, the video and photo widths from 50 to
        // 100, and the 3D HUD from 0 to 4, all in steps of 1. A value already past its top is
        // pulled back to it.
        switch (statusLine) {
            case 0: {
                int oldValue = (Integer)options[statusLine].getValue();
                int newValue= oldValue < 30 ?  oldValue + 1 : 30;
                options[statusLine].setPercentage(newValue);
                AppPrefs.setVrCenterX(newValue);
                break;
            }
            case 1: {
                int oldValue = (Integer)options[statusLine].getValue();
                int newValue= oldValue < 30 ?  oldValue + 1 : 30;
                options[statusLine].setPercentage(newValue);
                AppPrefs.setVrCenterY(newValue);
                break;
            }
            case 2 : {
                int oldValue = (Integer)options[statusLine].getValue();
                int newValue= oldValue < 100 ?  oldValue + 1 : 100;
                options[statusLine].setPercentage(newValue);
                AppPrefs.setVrWidthVideo(newValue);
                break;
            }
            case 3 : {
                int oldValue = (Integer)options[statusLine].getValue();
                int newValue= oldValue < 100 ?  oldValue + 1 : 100;
                options[statusLine].setPercentage(newValue);
                AppPrefs.setVrWidthPhoto(newValue);
                break;
            }
            case 4 : {
                int oldValue = (Integer)options[statusLine].getValue();
                int newValue= oldValue < 4 ?  oldValue + 1 : 4;
                options[statusLine].setValue(newValue);
                AppPrefs.setVrHud3d(newValue);
                break;
            }
        }
        // Runs for every statusLine, including ones outside 0 to 4 that changed nothing.
        updateEyeLayouts();
    }

    @Override
    public void decrementField(int statusLine) {
        switch (statusLine) {
            case 0: {
                int oldValue = (Integer)options[statusLine].getValue();
                // Lower clamps mirror the upper ones: -30 for the centre offsets, 50 for the
                // widths and 0 for the HUD.
                int newValue= oldValue > -30 ?  oldValue - 1 : -30;
                options[statusLine].setPercentage(newValue);
                AppPrefs.setVrCenterX(newValue);
                break;
            }
            case 1: {
                int oldValue = (Integer)options[statusLine].getValue();
                int newValue= oldValue > -30 ?  oldValue - 1 : -30;
                options[statusLine].setPercentage(newValue);
                AppPrefs.setVrCenterY(newValue);
                break;
            }
            case 2 : {
                int oldValue = (Integer)options[statusLine].getValue();
                int newValue= oldValue > 50 ?  oldValue - 1 : 50;
                options[statusLine].setPercentage(newValue);
                AppPrefs.setVrWidthVideo(newValue);
                break;
            }
            case 3 : {
                int oldValue = (Integer)options[statusLine].getValue();
                int newValue= oldValue > 50 ?  oldValue - 1 : 50;
                options[statusLine].setPercentage(newValue);
                AppPrefs.setVrWidthPhoto(newValue);
                break;
            }
            case 4 : {
                int oldValue = (Integer)options[statusLine].getValue();
                int newValue= oldValue > 0 ?  oldValue - 1 : 0;
                options[statusLine].setValue(newValue);
                AppPrefs.setVrHud3d(newValue);
                break;
            }
        }
        // Runs for every statusLine, even when no field matched.
        updateEyeLayouts();
    }

    @Override
    public String getRunningLabel() {
        return "";
    }

    @Override
    public boolean hasTimer() {
        return false;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " " + getName();
    }

}
