/*
 * Lets the user rebind a game controller's sticks and buttons by moving or pressing them while a
 * row of the mapping list is waiting for input. A spinner picks the controller. selectController
 * detaches the shared listener from the previous controller, attaches it to the new one, turns on
 * axis-to-button mapping and loads that controller's axis and button rows into the adapter.
 * Listener callbacks ask the adapter which row is waiting, write the new axis index or button code
 * into that row, clear other rows that used the same input, and post a reset and redraw to the
 * main looper. onShown and onHidden add and remove the listener and switch the app's input handler
 * into and out of settings mode.
 */
package com.aldero.tellofpv.settings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.aldero.tellofpv.R;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.controller.ButtonBinding;
import com.aldero.tellofpv.controller.Controller;
import com.aldero.tellofpv.controller.ControllerManager;
import com.aldero.tellofpv.controller.StickAxis;
import com.aldero.tellofpv.util.Countable;
import com.aldero.tellofpv.util.Util;

import java.util.ArrayList;
import java.util.List;

public class MappingFragment extends Fragment implements PageLifecycle, Countable {

    /**
     * Controller whose events feed the listener; null until the spinner picks one, and the one
     * whose listener and axis-to-button mode are undone on the next selection.
     */
    private Controller selectedController;
    private ArrayAdapter<Controller> spinnerAdapter;
    /**
     * Backing list of spinnerAdapter; it is refilled in place so the adapter sees new devices
     * after notifyDataSetChanged.
     */
    private List<Controller> controllers = new ArrayList<>();
    private Spinner controllerSpinner;
    /**
     * Adapter updates from controller callbacks are posted here so the RecyclerView is reset and
     * redrawn on the main looper.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private MappingConfigAdapter mappingAdapter;

    /**
     * A single listener instance is shared by every controller, so selectController and onHidden
     * can remove exactly the object they added.
     */
    private Controller.Listener controllerListener = new Controller.Listener() {

        @Override
        public void onAxisChanged(final Controller controller, int index, float value) {
            // -1 means no stick row is waiting for input, and axis motion is then ignored.
            int stickPos = mappingAdapter.getStickPosition();
            if (stickPos != -1) {
                Util.showMessage(null);
                if (index != -1) {
                    Object stick = mappingAdapter.getItem(stickPos);
                    // Only a deflection past 0.5 in either direction binds, and only if the
                    // waiting row is a StickAxis; for example -0.7 binds the axis while 0.3 is
                    // ignored.
                    if (stick instanceof StickAxis && Math.abs(value) > 0.5f) {
                        // An axis index may belong to one StickAxis row only, so the first row
                        // already holding this index is set to -1; if that row is the waiting row
                        // itself, the next step sets it back.
                        for (int i = 0; i < mappingAdapter.getItemCount(); i++) {
                            Object sb = mappingAdapter.getItem(i);
                            if (sb instanceof StickAxis) {
                                StickAxis axis = (StickAxis) sb;
                                if (index == axis.getIndex()) {
                                    axis.setIndex(-1); // clear mapping
                                    break;
                                }
                            }
                        }
                        ((StickAxis) stick).setIndex(index);
                        // The two button codes for this axis's directions come from Controller;
                        // any ButtonBinding on either code is cleared so the stick does not also
                        // drive a button command.
                        int posCode = Controller.positiveAxisCode(index);
                        int negCode = Controller.negativeAxisCode(index);
                        for (int i = 0; i < mappingAdapter.getItemCount(); i++) {
                            Object sb = mappingAdapter.getItem(i);
                            if (stick != sb && sb instanceof ButtonBinding) {
                                ButtonBinding btnBinding = (ButtonBinding) sb;
                                if (posCode == btnBinding.getCode() || negCode == btnBinding.getCode()) {
                                    btnBinding.setCode(-1); // clear mapping
                                    btnBinding.setSecondary(false);
                                }
                            }
                        }
                        // The list is reset and redrawn only after all rows have been changed.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mappingAdapter.reset();
                                    mappingAdapter.notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onButtonEvent(final Controller controller, final int code, final Controller.ButtonEvent event) {
            // -1 means no button row is waiting, and button events are then ignored.
            int btnPos = mappingAdapter.getButtonPosition();
            if (btnPos != -1) {
                // Only releases bind, because only at release is it known whether the click was
                // short or long; press events are ignored.
                if (event == Controller.ButtonEvent.RELEASE_LONG ||
                        event == Controller.ButtonEvent.RELEASE_SHORT) {
                    Util.showMessage(null);
                    Object binding = mappingAdapter.getItem(btnPos);
                    if (binding instanceof ButtonBinding) {
                        ButtonBinding btnBinding = (ButtonBinding) binding;
                        btnBinding.setCode(code);
                        if (btnBinding.getCommand().isStickControl() || event == Controller.ButtonEvent.RELEASE_SHORT) {
                            // a down-command or short click applies to any button value
                            btnBinding.setSecondary(false);
                        } else {
                            // other commands apply only to release:long-click
                            btnBinding.setSecondary(true);
                        }
                        // Other rows on the same code are cleared when they conflict. A
                        // stick-control command takes the code alone. A new long-release binding
                        // evicts old long-release and stick-control bindings. A new short binding
                        // evicts old non-secondary and stick-control bindings. For example,
                        // binding a short click on code X removes an older short click on X but
                        // keeps a long-click binding on X.
                        for (int i = 0; i < mappingAdapter.getItemCount(); i++) {
                            Object sb = mappingAdapter.getItem(i);
                            if (binding != sb && sb instanceof ButtonBinding) {
                                ButtonBinding existingBinding = (ButtonBinding) sb;
                                boolean clear = false;
                                if (code == existingBinding.getCode()) {
                                    if (btnBinding.getCommand().isStickControl()) {
                                        // new is down-command: remove all old mappings
                                        clear = true;
                                    } else if (btnBinding.isSecondary()) {   // new long click or button release
                                        if (existingBinding.isSecondary() || existingBinding.getCommand().isStickControl()) {
                                            // old was on release or a down-command, remove it
                                            clear = true;
                                        }
                                    } else {
                                        if (!existingBinding.isSecondary() || existingBinding.getCommand().isStickControl()) {
                                            // old was on button press or a down-command, remove it
                                            clear = true;
                                        }
                                    }

                                    if (clear) {
                                        existingBinding.setCode(-1); // clear mapping
                                        existingBinding.setSecondary(false);
                                    }
                                }
                            }
                        }
                        // If the code is a direction of an axis, the StickAxis row holding that
                        // axis is unbound, because the axis now acts as a button; axisOfCode gives
                        // -1 for ordinary buttons.
                        int axisIndex = Controller.axisOfCode(code);
                        if (axisIndex != -1) {
                            for (int i = 0; i < mappingAdapter.getItemCount(); i++) {
                                Object sb = mappingAdapter.getItem(i);
                                if (sb instanceof StickAxis) {
                                    StickAxis axis = (StickAxis) sb;
                                    if (axisIndex == axis.getIndex()) {
                                        axis.setIndex(-1); // clear mapping
                                        break;
                                    }
                                }
                            }
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        mappingAdapter.reset();
                                        mappingAdapter.notifyDataSetChanged();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        // A redraw is posted for every new button binding, so rows cleared
                        // elsewhere in the list are shown cleared too.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mappingAdapter.reset();
                                    mappingAdapter.notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onStateChanged(Controller controller, Controller.ConnectionState oldState, Controller.ConnectionState newState) {
            // Rows are enabled only while the controller reports CONNECTED; any other new state
            // disables them.
            setMappingEnabled(newState == Controller.ConnectionState.CONNECTED);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_mapping, container, false);
        RecyclerView rv = view.findViewById(R.id.viewMapping);
        // Untyped list because rows mix StickAxis and ButtonBinding objects; the callbacks tell
        // them apart with instanceof.
        List items = new ArrayList<>();
        mappingAdapter = new MappingConfigAdapter(items);
        rv.setAdapter(mappingAdapter);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        rv.setLayoutManager(llm);

        controllerSpinner = view.findViewById(R.id.spinController);
        controllers.addAll(ControllerManager.getDevices());
        spinnerAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, controllers);
        controllerSpinner.setAdapter(spinnerAdapter);
        // Picking an entry switches which controller is listened to; onNothingSelected detaches
        // from any controller.
        controllerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectController(spinnerAdapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectController(null);
            }
        });
        return view;
    }

    /**
     * The old controller is undone first, turning off axis-to-button mode and removing the
     * listener, so it stops feeding rows before the adapter is cleared for the new one.
     */
    private void selectController(Controller c) {
        if (selectedController != null) {
            selectedController.setMapAxesToButtons(false);
            selectedController.removeListener(controllerListener);
        }
        selectedController = c;
        mappingAdapter.clear();
        if (c != null) {
            c.addListener(controllerListener);
            c.setMapAxesToButtons(true);

            // Axes are added before buttons, so stick rows come first in the list.
            final List rows = new ArrayList<>();
            rows.addAll(ControllerManager.getAxes(c));
            rows.addAll(ControllerManager.getButtons(c));
            // An inactive controller is told to connect, and its rows stay disabled until
            // onStateChanged reports CONNECTED.
            if (c.isActive() ) {
                mappingAdapter.setConnected(true);
            } else {
                mappingAdapter.setConnected(false);
                c.connect();
            }
            // The rows reach the adapter through the spinner's message queue, so they are applied
            // on the UI thread after the current call returns.
            controllerSpinner.post(new Runnable() {
                public void run() {
                    try {
                        mappingAdapter.setItems(rows);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void setMappingEnabled(boolean enable) {
        mappingAdapter.setConnected(enable);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the page becomes visible, the device list is reloaded and the first device is
        // selected; spinnerAdapter is null until onCreateView has run.
        if (isVisibleToUser) {
            if (spinnerAdapter != null) {
                controllers.clear();
                controllers.addAll(ControllerManager.getDevices());
                spinnerAdapter.notifyDataSetChanged();
                // selectController is called directly because setSelection(0) does not call
                // onItemSelected when entry 0 is already selected.
                selectController(controllers.get(0));
                controllerSpinner.setSelection(0);
            }
        }
    }

    @Override
    public int getLabelRes() {
        // Returns the tab title string resource.
        return R.string.tabMapping;
    }

    @Override
    public void onHidden() {
        // Controllers fly and act again once this page is hidden. onShown holds them back, so a
        // stick moved for mapping does not fly the drone.
        TelloApp.getInstance().getInputHandler().setSettingsInput(false);
        TelloApp.getInstance().getInputHandler().resetInput();
        if (selectedController != null)
            selectedController.removeListener(controllerListener);
    }

    @Override
    public void onShown() {
        // The listener that onHidden removed is re-added, because selectedController stays set
        // while the page is hidden.
        if (selectedController != null)
            selectedController.addListener(controllerListener);
        TelloApp.getInstance().getInputHandler().setSettingsInput(true);
    }
}
