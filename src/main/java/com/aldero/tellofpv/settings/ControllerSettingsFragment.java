/*
 * A settings page for choosing which controller acts as master and which as student, for finding
 * more controllers, and for setting joystick size and auto-hide. Controllers found by a Bluetooth
 * LE scan or among attached gamepads go through addController into one list that backs both
 * spinners, and picking an entry passes it to ControllerManager as master or student. onCreateView
 * must run first, because it builds the adapters and the scan button that the other methods use.
 * While the page is shown, the input handler is in settings mode; onHidden stops scanning and
 * hands input back.
 */
package com.aldero.tellofpv.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.input.InputManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.MainActivity;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.controller.Controller;
import com.aldero.tellofpv.controller.ControllerManager;
import com.aldero.tellofpv.controller.UsbController;
import com.aldero.tellofpv.util.Countable;
import com.aldero.tellofpv.util.Util;
import com.aldero.tellofpv.views.ValueSliderView;

import java.util.ArrayList;
import java.util.List;

public class ControllerSettingsFragment extends Fragment implements PageLifecycle, Countable {
    /**
     * Low-latency mode, built once and reused for every scan.
     */
    private static final ScanSettings SCAN_SETTINGS = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
    /**
     * Fetched lazily by startScan; it stays null on a device without Bluetooth.
     */
    private BluetoothAdapter bluetoothAdapter;
    private ArrayAdapter<Controller> masterAdapter;
    /**
     * The last master and student passed to ControllerManager, compared by identity so that
     * repeated selections of the same item are not resent.
     */
    private Controller masterController;
    private Spinner masterSpinner;
    private ArrayAdapter<Controller> studentAdapter;
    private Controller studentController;
    private Spinner studentSpinner;
    private InputManager inputManager;
    private Button scanButton;
    /**
     * The single list behind both adapters, so an addition shows in both spinners.
     */
    private List<Controller> controllers = new ArrayList<>();
    private List<Object> foundControllers = new ArrayList<>();
    /**
     * Posts button and adapter updates to the main thread and schedules the scan timeout.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Looks the device up by address through the adapter and skips it when no name is available.
     * ControllerManager.createDevice decides from the name and address whether it becomes a
     * controller, and a null result is dropped.
     */
    private void handleScanResult(BluetoothDevice device) {
        BluetoothDevice btDevice = bluetoothAdapter.getRemoteDevice(device.getAddress());
        String name = btDevice.getName();
        if (name == null)
            return;
        Controller dev = ControllerManager.createDevice(btDevice.getName(), btDevice.getAddress());
        if (dev != null)
            addController(dev);
    }

    /**
     * null is passed through when the spinner reports that nothing is selected.
     */
    private void selectMaster(Controller controller) {
        if (controller != this.masterController) {
            this.masterController = controller;
            ControllerManager.setMaster(controller);
        }
    }

    /**
     * Releases the student and master before removing devices, so nothing keeps driving a
     * removed controller. The list is then rebuilt from what remains (the on-screen controls).
     */
    private void clearControllers() {
        TelloApp.getInstance().getInputHandler().setStudent(null);
        TelloApp.getInstance().getInputHandler().setMaster(null);
        ControllerManager.removeNonOnscreen();
        this.controllers.clear();
        for (Controller controller : ControllerManager.getDevices()) {
            this.controllers.add(controller);
        }
        // Both adapters wrap this list, so each one is notified to redraw.
        this.studentAdapter.notifyDataSetChanged();
        this.masterAdapter.notifyDataSetChanged();
    }

    /**
     * Batched and single results both go through handleScanResult. A failure is only logged, and
     * the button is re-enabled by the timed stopScan.
     */
    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                handleScanResult(result.getDevice());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e("ControllerFragment", " Scan failed, Error Code: " + errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handleScanResult(result.getDevice());
        }
    };
    /**
     * Starts a 10-second BLE scan with no filters, so every advertising device is reported. A
     * disabled network location provider only shows a hint, and any error from that check is
     * ignored. With Bluetooth off or missing, only a toast is shown. Attached gamepads are checked
     * at the end in every case.
     */
    private void startScan() {
        if (this.bluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            this.bluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (this.bluetoothAdapter != null && this.bluetoothAdapter.isEnabled()) {
            try {
                LocationManager locationManager = (LocationManager) getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    Util.toastResource(R.string.controller_loc_enable);
                }
            } catch (Exception ex) {}
            this.bluetoothAdapter.getBluetoothLeScanner().startScan(new ArrayList<ScanFilter>(), SCAN_SETTINGS, this.scanCallback);
            // The scan button stays disabled until stopScan runs 10 s later.
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    scanButton.setEnabled(false);
                }
            });
            this.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopScan();
                }
            }, 10 * 1000);

        } else {
            Util.toastResource(R.string.controller_bt_enable);
        }
        scanGamepads();
    }
    /**
     * Flushing first delivers batched results still held by the scanner to scanCallback before the
     * scan stops. The button is re-enabled even when Bluetooth is off, and any exception is
     * swallowed.
     */
    private void stopScan() {
        try {
            if (this.bluetoothAdapter != null && this.bluetoothAdapter.isEnabled()) {
                this.bluetoothAdapter.getBluetoothLeScanner().flushPendingScanResults(this.scanCallback);
                this.bluetoothAdapter.getBluetoothLeScanner().stopScan(this.scanCallback);
            }
            this.scanButton.setEnabled(true);
        } catch (Exception ex) {
            //Ignoring.
        }
    }

    /**
     * Same identity check as selectMaster, for the student slot.
     */
    private void selectStudent(Controller controller) {
        if (this.studentController != controller) {
            this.studentController = controller;
            ControllerManager.setStudent(controller);
        }
    }

    /**
     * Ignores null and devices already in the list, using equals. Adapter refreshes are posted to
     * the main thread, and a found-controller message is shown once per new device.
     */
    private void addController(Controller device) {
        if (device != null && !this.controllers.contains(device)) {
            this.controllers.add(device);
            this.foundControllers.add(device);
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        masterAdapter.notifyDataSetChanged();
                        studentAdapter.notifyDataSetChanged();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            Util.showMessage(Util.formatResource(R.string.controller_found, device.getName()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_controller, container, false);

        // The clear button asks for confirmation first; clearControllers runs only when the user
        // confirms.
        view.findViewById(R.id.btnClearController).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.showConfirmRes(R.string.controller, R.string.controller_clear, new Runnable() {
                    @Override
                    public void run() {
                        clearControllers();
                    }
                }, null);
            }
        });

        ValueSliderView sliderView = view.findViewById(R.id.sliderJoystickSize);
        // Joystick size is limited to the range 20 to 75. A change is saved, applied to the
        // controller source and, when the current activity is MainActivity, used to update the
        // headless layout.
        sliderView.setRange(20, 75);
        sliderView.setSelectedValue(AppPrefs.getJoystickSize());
        sliderView.setListener(new ValueSliderView.ValueChangeListener() {
            @Override
            public void onValueChanged(ValueSliderView source, int newValue) {
                int val = (Integer) source.getSelectedValue();
                AppPrefs.setJoystickSize(val);
                TelloApp.getInstance().getControllerSource().setJoystickSize(val);
                Activity act = TelloApp.getInstance().getCurrentActivity();
                if (act instanceof MainActivity) {
                    ((MainActivity) act).updateHeadlessPosition();
                }
            }
        });

        // With a null handler, device callbacks arrive on the calling thread's looper. The
        // listener is removed in onHidden.
        this.inputManager = (InputManager)this.getActivity().getSystemService(Context.INPUT_SERVICE);
        if (this.inputManager != null)
            this.inputManager.registerInputDeviceListener(this.inputDeviceListener, null);

        this.scanButton = view.findViewById(R.id.btnScan);
        this.masterSpinner = view.findViewById(R.id.spinMaster);
        this.studentSpinner = view.findViewById(R.id.spinStudent);

        this.scanGamepads();

        // The list is rebuilt from ControllerManager's devices, replacing whatever it held before.
        this.controllers.clear();
        for (Controller controller : ControllerManager.getDevices()) {
            this.controllers.add(controller);
        }

        // Both adapters share this.controllers, so any change to the list must be followed by
        // notifying both.
        this.masterAdapter = new ArrayAdapter<>(this.getActivity(), android.R.layout.simple_spinner_dropdown_item, this.controllers);
        this.masterSpinner.setAdapter(this.masterAdapter);
        this.studentAdapter = new ArrayAdapter<>(this.getActivity(), android.R.layout.simple_spinner_dropdown_item, this.controllers);
        this.studentSpinner.setAdapter(this.studentAdapter);
        // A spinner selection becomes the master; when nothing is selected, the master is cleared.
        this.masterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectMaster(masterAdapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectMaster(null);
            }
        });
        this.studentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectStudent(studentAdapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectStudent(null);
            }
        });

        // The stored controllers are written to the fields before setSelection, so a selection
        // callback for the same controller is a no-op in selectMaster and selectStudent.
        this.masterController = ControllerManager.getMaster();
        if (this.masterController != null) {
            this.masterSpinner.setSelection(this.controllers.indexOf(this.masterController));
        }

        this.studentController = ControllerManager.getStudent();
        if (this.studentController != null) {
            this.studentSpinner.setSelection(this.controllers.indexOf(this.studentController));
        }

        // Each toggle saves the auto-hide setting and passes it to the controller source.
        Switch autohideSwitch = view.findViewById(R.id.switchAutohideUiController);
        autohideSwitch.setChecked(AppPrefs.getHideJoysticks());
        autohideSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.setHideJoysticks(isChecked);
                TelloApp.getInstance().getControllerSource().setAutohideUi(isChecked);
            }
        });

        this.scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // BLE scanning needs location permission. Without it, a dialog explains why and
                // its OK button requests ACCESS_FINE_LOCATION; no scan is started on that path.
                if (TelloApp.getInstance().isLocationGranted()) {
                    startScan();
                } else {
                    Util.showAlert(
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.permission)
                                .setMessage(R.string.controller_loc_permission)
                                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        String[] perms = new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
                                        requestPermissions(perms, 23);
                                    }
                                }).create());
                }
            }
        });
        return view;
    }

    /**
     * Walks every input device id. Devices that UsbController.isGamepad accepts are converted by
     * ControllerManager and added, and addController drops any already listed. Also runs at the
     * end of startScan and whenever an input device is added.
     */
    public void scanGamepads() {
        for (int deviceId : InputDevice.getDeviceIds()) {
            InputDevice dev = InputDevice.getDevice(deviceId);
            if (dev != null && UsbController.isGamepad(dev)) {
                addController(ControllerManager.fromInputDevice(dev));
            }
        }
    }

    /**
     * Only additions trigger a rescan; a removed gamepad stays in the list.
     */
    private InputManager.InputDeviceListener inputDeviceListener = new InputManager.InputDeviceListener() {
        @Override
        public void onInputDeviceAdded(int deviceId) {
            scanGamepads();
        }

        @Override
        public void onInputDeviceChanged(int deviceId) {

        }

        @Override
        public void onInputDeviceRemoved(int deviceId) {

        }
    };

    @Override
    public int getLabelRes() {
        return R.string.tabController;
    }

    /**
     * Stops any running scan, lets the controllers fly again and resets their input when the page
     * is hidden. onShown holds them back while the page is shown.
     */
    @Override
    public void onHidden() {
        this.stopScan();
        TelloApp.getInstance().getInputHandler().setSettingsInput(false);
        TelloApp.getInstance().getInputHandler().resetInput();
        // The listener is registered again only in onCreateView.
        if (this.inputManager != null)
            this.inputManager.unregisterInputDeviceListener(this.inputDeviceListener);
    }

    @Override
    public void onShown() {
        TelloApp.getInstance().getInputHandler().setSettingsInput(true);
    }
}
