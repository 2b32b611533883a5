/*
 * Connects to a Bluetooth LE input device by address, subscribes to notifications on one
 * characteristic, and hands each changed packet to the subclass through handleValue. connect()
 * moves the state from DISCONNECTED to CONNECTING and opens a GATT client; the callback starts
 * service discovery when the link comes up, looks up the service, characteristic and descriptor by
 * the subclass's UUIDs, enables notifications and sets CONNECTED. Link-up, reads and notifications
 * refresh an activity timestamp that isActive() checks against the subclass timeout. disconnect()
 * undoes the subscription when it can, closes the client and returns to DISCONNECTED; a dropped
 * link or a failed discovery also ends there.
 */
package com.aldero.tellofpv.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.util.Util;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

/**
 * A ble based controller.
 */
abstract public class BleController extends Controller {

    // BT stuff
    private BluetoothAdapter adapter;
    /**
     * Remote device address given to getRemoteDevice on each connect; it is also part of equality
     * and the hash code.
     */
    private String address;
    /**
     * Client handle returned by connectGatt, null before the first connect and after disconnect;
     * the callbacks act on this field rather than on their gatt parameter.
     */
    private BluetoothGatt gatt;
    private final BluetoothManager bluetoothManager;
    /**
     * Filled in during service discovery; disconnect only turns notifications off when both this
     * and the characteristic are set.
     */
    private BluetoothGattDescriptor notifyDescriptor;
    private BluetoothGattCharacteristic characteristic;
    private Context context;
    /**
     * Previous notification payload; a new payload with equal bytes is not passed to handleValue.
     */
    private byte[] lastValue;
    private final String logTag = "BleController " + this.getClass().getSimpleName();
    /**
     * Time of the last link-up, read or notification, in milliseconds; it stays 0 until the first
     * of these.
     */
    private long lastActivityMillis = 0;

    BleController(String name, String address) {
        super(name);
        this.address = address;
        this.context = TelloApp.getInstance().getApplicationContext();
        this.bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    // returns the UUID of the service the controller must expose
    abstract UUID getPrimaryServiceUuid();

    // returns the GATT service UUID of the service
    abstract UUID getServiceUuid();

    // returns the GATT characteristic UUID of the service
    abstract UUID getCharacteristicUuid();

    // returns the GATT descriptor UUID of the characteristic
    abstract UUID getDescriptorUuid();

    // handle a data packet
    abstract void handleValue(byte[] value);

    /**
     * Longest gap in milliseconds since the last activity for which isActive still reports true.
     */
    abstract int getTimeoutMillis();

    // callbacks
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            try {
                lastActivityMillis = System.currentTimeMillis();
            } catch (Exception x){
                x.printStackTrace();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            try {
                // Notifications that arrive after the state went to DISCONNECTED are dropped.
                if (getState() != ConnectionState.DISCONNECTED) {
                    super.onCharacteristicChanged(gatt, characteristic);
                    lastActivityMillis = System.currentTimeMillis();
                    final byte[] value = characteristic.getValue();
                    // Example: payloads [1,2], [1,2], [3] call handleValue twice, for [1,2] and
                    // [3]; the first payload always differs from the initial null.
                    if (!Arrays.equals(value, lastValue)) {
                        Util.postForeground(new Runnable() {
                            @Override
                            public void run() {
                                // The runnable runs later on another thread, so the outer try
                                // cannot catch what handleValue throws; this inner catch does.
                                try {
                                    handleValue(value);
                                } catch (Throwable x) {
                                    x.printStackTrace();
                                }
                            }
                        });
                    }
                    // Updated for every payload, repeated or not.
                    lastValue = value;
                }
            } catch (Exception x){
                x.printStackTrace();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            try {
                // Discovery results that come in after a disconnect are ignored, so a dropped
                // controller is not set back to CONNECTED.
                if (getState() != ConnectionState.DISCONNECTED) {
                    super.onServicesDiscovered(gatt, status);
                    BluetoothGattService primaryService = gatt.getService(getPrimaryServiceUuid());
                    if (primaryService != null) {
                        BluetoothGattService dataService = gatt.getService(getServiceUuid());
                        primaryService.getCharacteristics();
                        characteristic = dataService.getCharacteristic(getCharacteristicUuid());
                        notifyDescriptor = characteristic.getDescriptor(getDescriptorUuid());
                        // Both steps are needed: setCharacteristicNotification enables local
                        // delivery, and writing ENABLE_NOTIFICATION_VALUE to the descriptor asks
                        // the device to start sending.
                        BleController.this.gatt.setCharacteristicNotification(characteristic, true);
                        notifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        BleController.this.gatt.writeDescriptor(notifyDescriptor);

                        // CONNECTED is set as soon as the descriptor write is queued, without
                        // waiting for the write to finish.
                        setState(ConnectionState.CONNECTED);
                    } else {
                        Log.e(logTag,"Controller " + getName() + " does not expose primary service!");
                        // let go of the link, so a later connect can try again
                        BleController.this.disconnect();
                    }
                }
            } catch (Exception x){
                x.printStackTrace();
                // a missing data service or characteristic throws here: the link goes as well
                BleController.this.disconnect();
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            try {
                super.onConnectionStateChange(gatt, status, newState);
                // Discovery only starts while a connect is under way; the timestamp taken here
                // lets the timeout run from link-up, though isActive stays false until discovery
                // sets CONNECTED.
                if (newState == BluetoothGatt.STATE_CONNECTED && getState() != ConnectionState.DISCONNECTED) {
                    BleController.this.gatt.discoverServices();
                    lastActivityMillis = System.currentTimeMillis();
                } else {
                    // A STATE_DISCONNECTED report, whatever its status, runs a full disconnect,
                    // which closes the handle and resets the state so a later connect() can open a
                    // new client.
                    if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                        BleController.this.disconnect();
                    }
                }
            } catch (Exception x){
                x.printStackTrace();
            }
        }
    };

    @Override
    public boolean isActive(){
        // Example: with a 1000 ms timeout and last activity 1500 ms ago this is false even while
        // CONNECTED.
        return(getState() == ConnectionState.CONNECTED &&
                System.currentTimeMillis() - lastActivityMillis <= getTimeoutMillis());
    }

    @Override
    public void connect() {
        // Calls made while CONNECTING or CONNECTED do nothing, so repeated connects do not open a
        // second client.
        if (getState() == ConnectionState.DISCONNECTED) {
            setState(ConnectionState.CONNECTING);
            adapter = bluetoothManager.getAdapter();
            // autoConnect is false, so this is a direct connection attempt rather than a
            // background wait for the device.
            gatt = adapter.getRemoteDevice(address).connectGatt(context, false, gattCallback);
        }
    }

    @Override
    public void disconnect() {
        // Unsubscribing and disconnecting the link need an enabled adapter; each step has its own
        // try so a failure does not skip the close below.
        if (adapter != null && adapter.isEnabled() && gatt != null) {
            if (characteristic != null && notifyDescriptor != null) {
                try {
                    gatt.setCharacteristicNotification(characteristic, false);
                    notifyDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(notifyDescriptor);
                } catch (Exception ignored) {
                }
            }
            try {
                gatt.disconnect();
            } catch (Exception ignored) {
            }
        }
        // With Bluetooth off too, the client handle is let go.
        if (gatt != null) {
            try {
                gatt.close();
            } catch (Exception ignored){
            }
        }
        // Clearing the handle makes a repeated disconnect skip the close; setState only notifies
        // listeners and zeroes axes when the state actually changes.
        gatt = null;
        setState(ConnectionState.DISCONNECTED);
    }

    /**
     * Two controllers are equal only with the same class, the same name (checked by
     * Controller.equals) and the same address.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) {
            return false;
        }
        BleController that = (BleController) o;
        return Objects.equals(this.address, that.address);
    }

    @Override
    public int hashCode() {
        // Combines type, name and address.
        return Objects.hash(getType(), getName(), this.address);
    }

    public String getAddress() {
        return address;
    }

}
