/*
 * Base for input controllers: it holds the name, connection state, priority and battery level, and
 * turns raw axis and button input from subclasses into listener callbacks. Subclasses feed
 * onAxisChanged and setButtonPressed; a press starts a 600 ms timer that reports PRESS_LONG if the
 * button is still held, and the release is then reported as long or short. With axis mapping on,
 * an axis past ±0.4 also acts as two virtual buttons whose codes are the axis code plus 4100 for
 * the positive side or plus 3100 for the negative side. Button events are posted through
 * Util.postForeground, while axis and state callbacks run on the calling thread.
 */
package com.aldero.tellofpv.controller;

import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.aldero.tellofpv.R;
import com.aldero.tellofpv.control.TelloAction;
import com.aldero.tellofpv.util.Countable;
import com.aldero.tellofpv.util.ErrorLogger;
import com.aldero.tellofpv.util.Util;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * An abstraction of an input controller.
 */
abstract public class Controller {

    // the name of the controller
    private String name;

    // transient properties
    private Set<Listener> listeners = new CopyOnWriteArraySet<>();
    private short batteryLevel = 101;
    private ConnectionState state = ConnectionState.DISCONNECTED;
    private Priority priority = Priority.ONSCREEN;
    /**
     * One entry per button currently held, keyed by button code; having an entry is what counts as
     * pressed.
     */
    private SparseArray<PressTimer> pressTimers = new SparseArray<>();
    /**
     * Last value seen per axis code, used to drop repeated values and to know which axes to zero
     * on disconnect.
     */
    private SparseArray<Float> axisValues = new SparseArray<>();
    private boolean mapAxesToButtons = false;

    Controller(String name){
        this.name = name;
    }

    // create a default button binding for the given command
    public ButtonBinding createBinding(TelloAction command) {
        // Commands with no case of their own, such as TOGGLE_FOLLOW_TERRAIN and TOGGLE_HEADLESS,
        // keep this code; a secondary binding shares its code with a primary one, as MENU does for
        // TAKEOFF_LAND and THROW_TAKEOFF_HAND_LAND.
        int code = KeyEvent.KEYCODE_BUTTON_Y;
        boolean secondary = false;
        switch (command){
            case FLIP_FWD: code = KeyEvent.KEYCODE_DPAD_UP; break;
            case FLIP_BACK: code = KeyEvent.KEYCODE_DPAD_DOWN; break;
            case FLIP_L: code = KeyEvent.KEYCODE_DPAD_LEFT; break;
            case FLIP_R: code = KeyEvent.KEYCODE_DPAD_RIGHT; break;

            case RATE_BOOST: code = KeyEvent.KEYCODE_BUTTON_R1; break;
            case RATE_LIMIT: code = KeyEvent.KEYCODE_BUTTON_L1; break;

            case PANIC: code = KeyEvent.KEYCODE_BUTTON_L2; break;

            case TAKEOFF_LAND: code = KeyEvent.KEYCODE_MENU; break;
            case THROW_TAKEOFF_HAND_LAND: code = KeyEvent.KEYCODE_MENU; secondary = true; break;

            case SHUTTER: code = KeyEvent.KEYCODE_BUTTON_A; break;
            case SELF_TIMER: code = KeyEvent.KEYCODE_BUTTON_A; secondary = true; break;
            case TOGGLE_CAM_MODE: code = KeyEvent.KEYCODE_BUTTON_B; break;

            case RTH: code = KeyEvent.KEYCODE_BUTTON_X; break;
            case SET_NEW_HOME: code = KeyEvent.KEYCODE_BUTTON_X; secondary=true; break;

            case TOGGLE_CINE: code = KeyEvent.KEYCODE_BUTTON_R2; secondary = true; break;
            case TOGGLE_SPEEDMODE: code = KeyEvent.KEYCODE_BUTTON_R2; break;
            case TOGGLE_FOLLOW_TERRAIN: break;
            case TOGGLE_HEADLESS: secondary = true; break;
            // Any command not listed gets -1, which buttonName shows as "-".
            default: code = -1; break;
        }
        return new ButtonBinding(code, command, secondary);
    }

    // create a default for the given axis
    public StickAxis createAxis(StickAxis.Axis axis){
        int index;
        switch (axis) {
            case YAW:
                index = MotionEvent.AXIS_X;
                break;
            case THROTTLE:
                index = MotionEvent.AXIS_Y;
                break;
            case ROLL:
                index = MotionEvent.AXIS_Z;
                break;
            case PITCH:
                index = MotionEvent.AXIS_RZ;
                break;
            default:
                return null;
        }
        StickAxis stick = new StickAxis(axis, index);
        // The new axis is marked dirty so it counts as changed settings.
        stick.markDirty();
        return stick;
    }

    // returns a friendly name for an axis code
    public static String axisName(int code){
        // A code of -1 stands for no axis.
        return code == -1 ? "-" : MotionEvent.axisToString(code);
    }

    // returns a friendly name for a button code
    public static String buttonName(int code){
        if (code == -1){
            return "-";
        }
        // encoded axes are named after the axis and its direction
        String name;
        // Codes of 4100 and up are positive axis directions, 3100 to 4099 negative ones, and lower
        // codes plain key codes named through the string resource "controller_button_<code>".
        // Example: AXIS_Z is 11, so 4111 gives "AXIS_Z+" and 3111 gives "AXIS_Z-".
        if (code >= 4100){
            name = axisName(code - 4100) + "+";
        } else if (code < 3100) {
            name = Util.getStringByName("controller_button_" + code);
        } else {
            name = axisName(code - 3100) + "-";
        }

        // When the lookup yields null, the raw code is shown, e.g. "ID 96".
        if (name == null){
            name = "ID " + code;
        }
        return name;
    }

    // returns a controller code for the positive direction of a controller axis
    public static int positiveAxisCode(int axisCode){
        // Example: axis 11 gives 4111; the ranges stay apart only for axis codes below 1000.
        axisCode += 4100;
        return axisCode;
    }

    // returns a controller code for the negative direction of a controller axis
    public static int negativeAxisCode(int axisCode){
        axisCode += 3100;
        return axisCode;
    }

    // returns the axis code for a controller code
    public static int axisOfCode(int code) {
        if (code >= 4100){
            return(code - 4100);
        } else if (code >= 3100){
            return(code - 3100);
        }
        // Plain key codes below 3100 have no axis and give -1.
        return(-1);
    }

    // handle axis value changes and update button equivalents if mapped
    void onAxisChanged(int axisCode, float value){
        // The first value for an axis always passes; a repeat of the stored value sends nothing.
        if (axisValues.get(axisCode) == null || axisValues.get(axisCode) != value) {
            axisValues.put(axisCode, value);
            if (mapAxesToButtons){
                // Example: 0.5 presses the positive button and releases the negative one, and 0.2
                // releases both; setButtonPressed reports only real changes, so values within one
                // band send nothing new.
                if (value >= 0.4f){
                    setButtonPressed(positiveAxisCode(axisCode), true);
                    setButtonPressed(negativeAxisCode(axisCode), false);
                } else if (value <= -0.4f){
                    setButtonPressed(positiveAxisCode(axisCode), false);
                    setButtonPressed(negativeAxisCode(axisCode), true);
                } else {
                    setButtonPressed(positiveAxisCode(axisCode), false);
                    setButtonPressed(negativeAxisCode(axisCode), false);
                }
            }
            // Listeners are called on this thread; one that throws is reported and the rest still
            // run.
            notifyAxis(axisCode, value);
        }
    }

    void setButtonPressed(int buttonCode, boolean pressed){
        boolean changed = false;
        ButtonEvent event = null;
        // A second press while held and a release without a press both change nothing and send no
        // event.
        if (pressed && pressTimers.get(buttonCode) == null){
            changed = true;
            PressTimer timer = new PressTimer(buttonCode);
            // The timer is stored so the matching release can cancel it; its PRESS_LONG comes 600
            // ms after the press if not cancelled first.
            Util.postBackgroundDelayed(timer, 600L);
            pressTimers.put(buttonCode, timer);
            event = ButtonEvent.PRESS;
        } else if (!pressed && pressTimers.get(buttonCode) != null){
            changed = true;
            PressTimer timer = pressTimers.get(buttonCode);
            // The timer may already be queued; the flag stops it from sending a late long press.
            // Both sides hold the timer's lock, so a long press is either sent before this
            // release, which then is long, or not at all.
            synchronized (timer) {
                timer.cancelled = true;
                event = timer.longPressed ? ButtonEvent.RELEASE_LONG : ButtonEvent.RELEASE_SHORT;
            }
            // The timer's buttonId equals buttonCode, so this drops the entry and marks the button
            // released.
            pressTimers.remove(timer.buttonId);
        }

        if (changed) {
            notifyButton(buttonCode, event);
        }
    }

    /**
     * A listener already in the set is not added twice, and false is returned.
     */
    public final synchronized boolean addListener(Listener listener){
        return listeners.add(listener);
    }

    abstract public boolean isActive();

    // connects to the controller
    abstract public void connect();

    // disconnect from the controller
    abstract public void disconnect();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Controller that = (Controller) o;

        // Equality goes by class and name only.
        return Objects.equals(this.name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }

    public ConnectionState getState() {
        return state;
    }

    void resetAxes(){
        // Putting a value for an existing key keeps the size, so the loop covers each known axis;
        // only axes not already at 0 notify, and held virtual buttons are released.
        for (int i = 0; i < axisValues.size(); i++){
            onAxisChanged(axisValues.keyAt(i), 0f);
        }
    }

    void setState(ConnectionState state){
        if (state != this.state) {
            if (state == ConnectionState.DISCONNECTED){
                // Axes are zeroed before the state changes, so listeners get the zero values while
                // the old state still holds.
                resetAxes();
            }
            ConnectionState prevState = this.state;
            this.state = state;
            // The listener set is copied on each change, so a listener added or removed on
            // another thread meanwhile leaves this loop whole.
            for (Listener listener : listeners){
                listener.onStateChanged(this, prevState, state);
            }
        }
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(short batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    abstract public ControllerType getType();

    public String getName() {
        return name;
    }

    public void setMapAxesToButtons(boolean mapAxesToButtons){
        this.mapAxesToButtons = mapAxesToButtons;
    }

    public Priority getPriority() {
        return priority;
    }

    public final synchronized boolean removeListener(Listener listener) {
        return listeners.remove(listener);
    }

    void notifyAxis(int axisCode, float value){
        for (Listener listener : listeners){
            try {
                listener.onAxisChanged(this, axisCode, value);
            } catch (Exception x){
                ErrorLogger.reportError(x);
            }
        }
    }

    private void notifyButton(final int buttonCode, final ButtonEvent eventType){
        Util.postForeground(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners){
                    try {
                        listener.onButtonEvent(Controller.this, buttonCode, eventType);
                    } catch (Exception x){
                        ErrorLogger.reportError(x);
                    }
                }
            }
        });
    }

    @Override
    public String toString() {
        String displayName = Util.displayName(getName());
        // Display names longer than 20 characters are cut to their first 20.
        return displayName.substring(0, Math.min(20, displayName.length()));
    }

    public enum ButtonEvent {
        PRESS,
        PRESS_LONG,
        RELEASE_SHORT,
        RELEASE_LONG;

        public boolean isDown(){
            return(this == PRESS || this == PRESS_LONG);
        }
    }

    public interface Listener {
        void onAxisChanged(Controller controller, int axisCode, float value);
        void onButtonEvent(Controller controller, int buttonCode, ButtonEvent eventType);
        void onStateChanged(Controller controller, ConnectionState previousState, ConnectionState newState);
    }

    private class PressTimer implements Runnable {
        /**
         * Set under this object's lock by the release in setButtonPressed.
         */
        public boolean cancelled;
        public boolean longPressed = false;
        private int buttonId;

        PressTimer(int buttonId){
            this.buttonId = buttonId;
        }

        @Override
        public void run() {
            try {
                // still held after the delay: report a long press
                synchronized (this) {
                    // The check and the long-press flag are under the lock shared with the
                    // release, so a cancelled timer sends nothing.
                    if (!cancelled){
                        longPressed = true;
                        notifyButton(buttonId, ButtonEvent.PRESS_LONG);
                    }
                }
            } catch (Exception x){
            }
        }
    }

    public enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    public enum ControllerType {
        UNKNOWN,
        FLYPAD,
        GAMESIR,
        ONSCREEN,
        USB
    }

    /**
     * getLabelRes returns the label resource id.
     */
    public enum Priority implements Countable {
        STUDENT(R.string.controller_priority_student),
        MASTER(R.string.controller_priority_master),
        ONSCREEN(R.string.controller_priority_onscreen);

        int labelRes;

        Priority(int labelRes) {
            this.labelRes = labelRes;
        }

        @Override
        public int getLabelRes() {
            return(labelRes);
        }
    }

}
