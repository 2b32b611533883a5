package com.aldero.tellofpv.controller;

import android.view.MotionEvent;
import android.view.View;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.control.TelloAction;
import com.aldero.tellofpv.views.JoystickView;

/**
 * The on-screen controls: two joysticks, reported as the axes a gamepad's sticks have, and the
 * buttons MainActivity binds under the ids 2100 to 2127.
 */
public class OnscreenController extends Controller implements JoystickView.JoystickListener {

    private final JoystickView left;
    private final JoystickView right;
    // whether setAxes shows the flown command as a dot on each joystick
    private final boolean showCommand;
    private boolean autohideUi;

    public OnscreenController(JoystickView left, JoystickView right, boolean showCommand, boolean autohideUi) {
        super("onscreen");
        this.left = left;
        this.right = right;
        this.showCommand = showCommand;
        this.autohideUi = autohideUi;
        left.addListener(this);
        right.addListener(this);
        setJoystickSize(AppPrefs.getJoystickSize());
        setState(ConnectionState.CONNECTED);
    }

    @Override
    public void onMove(JoystickView which, float x, float y) {
        if (autohideUi) {
            which.setDraw(true);
        }
        // Left pad reports AXIS_X and AXIS_Y, right pad AXIS_Z and AXIS_RZ, the axes a gamepad's
        // two sticks use.
        onAxisChanged(which == left ? MotionEvent.AXIS_X : MotionEvent.AXIS_Z, x);
        onAxisChanged(which == left ? MotionEvent.AXIS_Y : MotionEvent.AXIS_RZ, y);
    }

    @Override
    public void onReset(JoystickView which) {
        onAxisChanged(which == left ? MotionEvent.AXIS_X : MotionEvent.AXIS_Z, 0f);
        onAxisChanged(which == left ? MotionEvent.AXIS_Y : MotionEvent.AXIS_RZ, 0f);
        // On release, hidden joysticks vanish again and visible ones stay.
        which.setDraw(!autohideUi);
    }

    // A touch on the view presses the button until the finger lifts.
    public void bindButton(View view, final int id) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                // A cancelled touch releases the button as well. Moves inside the touch are
                // ignored.
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    v.setPressed(action == MotionEvent.ACTION_DOWN);
                    setButtonPressed(id, action == MotionEvent.ACTION_DOWN);
                }
                // Consuming every event keeps the rest of the touch going to this view.
                return true;
            }
        });
    }

    @Override
    public void setButtonPressed(int buttonCode, boolean pressed) {
        super.setButtonPressed(buttonCode, pressed);
    }

    // Shows the flown command: yaw and throttle on the left pad, roll and pitch on the right.
    public void setAxes(float yaw, float throttle, float roll, float pitch) {
        if (showCommand) {
            // The dot's y counts downwards, so throttle and pitch are turned over.
            left.setDotPosition(yaw, -throttle);
            right.setDotPosition(roll, -pitch);
        }
    }

    public void setJoystickSize(int size) {
        left.setSizeFactor(size);
        right.setSizeFactor(size);
        // Applied again so the resized joysticks keep the current draw state.
        setAutohideUi(autohideUi);
    }

    // Hidden joysticks show only while touched.
    public void setAutohideUi(boolean autohideUi) {
        this.autohideUi = autohideUi;
        left.setDraw(!autohideUi);
        right.setDraw(!autohideUi);
    }

    /**
     * The on-screen buttons keep their own actions: those bindings are disabled so the mapping
     * page cannot move them. Long presses carry the paired action.
     */
    @Override
    public ButtonBinding createBinding(TelloAction command) {
        // Actions without an on-screen button keep -1.
        int code = -1;
        boolean secondary = false;
        switch (command) {
            case RTH: code = 2100; break;
            // Button 2100 carries both: RTH on a short press, SET_NEW_HOME as the long-press
            // action.
            case SET_NEW_HOME: code = 2100; secondary = true; break;
            case PANIC: code = 2102; break;
            case SHUTTER: code = 2103; break;
            case SELF_TIMER: code = 2103; secondary = true; break;
            case TOGGLE_CAM_MODE: code = 2104; break;
            case TAKEOFF_LAND: code = 2105; break;
            case THROW_TAKEOFF_HAND_LAND: code = 2105; secondary = true; break;
            case TOGGLE_SPEEDMODE: code = 2106; break;
            case TOGGLE_CINE: code = 2106; secondary = true; break;
            case FLIP_FWD: code = 2110; break;
            case FLIP_BACK: code = 2111; break;
            case FLIP_L: code = 2113; break;
            case FLIP_R: code = 2114; break;
            case AP_PANO_360: code = 2115; break;
            case AP_SET_POI_DIALOG: code = 2116; break;
            case FLIP_FL: code = 2120; break;
            case FLIP_BL: code = 2121; break;
            case FLIP_FR: code = 2123; break;
            case FLIP_BR: code = 2124; break;
            case TOGGLE_FOLLOW_TERRAIN: code = 2125; break;
        }
        ButtonBinding binding = new ButtonBinding(code, command, secondary);
        // Only actions without an on-screen button stay mappable.
        binding.setEnabled(code == -1);
        return binding;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void connect() {
        // Always connected. Connect just states that again.
        setState(ConnectionState.CONNECTED);
    }

    // The on-screen controls are always there.
    @Override
    public void disconnect() {
    }

    @Override
    public ControllerType getType() {
        return ControllerType.ONSCREEN;
    }
}
