/*
 * Wraps BluetoothLeService for the UI: it binds the service, opens and closes GATT connections,
 * handles bonding, and writes byte commands to a single write characteristic. A broadcast receiver
 * registered on the application context drives the flow. Once services are discovered, it picks
 * out the write, model-number and firmware-version characteristics, reads device information, and
 * then tells the pairing screen to save the device and navigate. Connection changes go to
 * whichever view listeners have been set, each checked for null, and disconnect errors appear only
 * if the link is still down after a short delay. The target address and the found characteristics
 * are static, so every instance shares them.
 */
package com.drarorex.comfortplus.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.homemenu.bedsmanagement.BedViewListener;
import com.drarorex.comfortplus.gui.homemenu.bedsmanagement.BedsManagementFragment;
import com.drarorex.comfortplus.gui.homemenu.extras.ExtrasListener;
import com.drarorex.comfortplus.gui.homemenu.extras.timers.setup_timer.SetupTimerViewListener;
import com.drarorex.comfortplus.gui.homemenu.extras.timers.timers_overview.TimerListener;
import com.drarorex.comfortplus.gui.homemenu.favorites.FavoriteViewListener;
import com.drarorex.comfortplus.gui.homemenu.firmwareupdate.FirmwareUpdateFragment;
import com.drarorex.comfortplus.gui.homemenu.firmwareupdate.FirmwareUpdateViewListener;
import com.drarorex.comfortplus.gui.homemenu.remote.RemoteViewListener;
import com.drarorex.comfortplus.gui.pairing.selectdevices.SelectDevicesViewListener;

import no.nordicsemi.android.dfu.DfuBaseService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BluetoothConnector implements BluetoothConnectorListener {

    private final static String TAG = "Bluetooth Connector";
    /**
     * Gets one list per discovered service, holding that service's characteristics in order; each
     * discovery appends to it, and nothing in this class clears it.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<>();

    private BluetoothLeService mBluetoothLeService;
    /**
     * Static and public, so it is shared across instances and reused by onServiceConnected and
     * displayData. It should be set before the service binds, because binding immediately connects
     * to this address.
     */
    public static String mDeviceAddress;
    /**
     * Found during service discovery by its UUID and then used for every command write; while it
     * is null, both send methods do nothing.
     */
    private static BluetoothGattCharacteristic mWriteCharacteristic;
    /**
     * The standard Device Information characteristics, kept so that readFirmwareVersion and
     * readModelNumber can issue reads after discovery.
     */
    static BluetoothGattCharacteristic mFirmwareVersionCharacteristic, mModelNumberCharacteristic;
    private RemoteViewListener connectionListener;
    private BedViewListener bedViewListener;
    private TimerListener timerListener;
    private SetupTimerViewListener setupTimerViewListener;
    private FavoriteViewListener favoriteListener;
    private FirmwareUpdateViewListener firmwareUpdateViewListener;
    private ExtrasListener extrasListener;
    private SelectDevicesViewListener listener;
    /**
     * A no-argument Handler binds to the looper of the thread that builds this object, so
     * construction must happen on a thread with a looper, normally the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * The list that writeNextValue walks through with index; setKeyCodeQueue stores the caller's
     * list itself, not a copy.
     */
    private ArrayList<byte[]> keyCodeQueue = new ArrayList<>();
    private BluetoothDevice bluetoothDevice;
    /**
     * Position of the next entry in keyCodeQueue that writeNextValue will send; it goes back to 0
     * once the queue has been fully walked.
     */
    private int index = 0;

    /**
     * Makes bindService bind only once per connector, however many screens call it.
     */
    private boolean isBinded = false;
    private int delayTime = 0;

    /**
     * A locally created service instance lets calls work before binding completes;
     * onServiceConnected later replaces it with the bound instance.
     */
    public BluetoothConnector() {
        mBluetoothLeService = new BluetoothLeService();
    }

    public void setExtrasListener(ExtrasListener extrasListener) {
        this.extrasListener = extrasListener;
    }

    public void setListener(SelectDevicesViewListener listener) {
        this.listener = listener;
    }

    public void setConnectionListener(RemoteViewListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public void setBedManagementListener(BedViewListener bedViewListener) {
        this.bedViewListener = bedViewListener;
    }

    public void setFavoriteViewListener(FavoriteViewListener favoriteListener) {
        this.favoriteListener = favoriteListener;
    }

    public void setTimerViewListener(TimerListener timerListener) {
        this.timerListener = timerListener;
    }

    public void setFirmwareUpdateViewListener(FirmwareUpdateViewListener firmwareUpdateViewListener) {
        this.firmwareUpdateViewListener = firmwareUpdateViewListener;
    }

    public void setSetupTimerViewListener(SetupTimerViewListener setupTimerViewListener) {
        this.setupTimerViewListener = setupTimerViewListener;
    }


    /**
     * Binding is asynchronous, so the bound service instance only arrives here. It is initialized
     * and then connected to whatever mDeviceAddress holds at that moment; if initialization fails,
     * no connection is attempted.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            if (!mBluetoothLeService.initialize(((BluetoothLeService.LocalBinder) service).getService())) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                return;
            }
            // Automatically connects to the device upon successful start-up initialization.
            mBluetoothLeService.connect(mDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared when the service process goes away, which is why disconnect checks for null.
            mBluetoothLeService = null;
        }
    };

    /*
    * Registers the GATT and DFU update receiver on the application context
    * */

    public void registerReceiver(Context context) {
        // Filters the GATT state and data actions together with the DFU progress, error and log
        // broadcasts that onReceive handles.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.EXTRA_DATA);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(DfuBaseService.BROADCAST_PROGRESS);
        intentFilter.addAction(DfuBaseService.BROADCAST_ERROR);
        intentFilter.addAction(DfuBaseService.BROADCAST_LOG);
        // From API 33, registerReceiver accepts an export flag; RECEIVER_NOT_EXPORTED delivers
        // only broadcasts sent from within this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getApplicationContext().registerReceiver(mGattUpdateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(mGattUpdateReceiver, intentFilter);
        }
    }

    /**
     * Must get the same application context that registerReceiver used. Calling it when the
     * receiver is not registered throws IllegalArgumentException.
     */
    public void unregisterReceiver(Context context) {
        context.getApplicationContext().unregisterReceiver(mGattUpdateReceiver);
    }


    public void bindService(Context context) {
       if (!isBinded) {
           Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
           context.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
           // Initializes the local service instance right away, because the bound one only arrives
           // later in onServiceConnected.
           if (!mBluetoothLeService.initialize(context)) {
               Log.e(TAG, "Unable to initialize Bluetooth");
           }
           isBinded = true;
       }
    }

    /**
     * Method wraps an implicit bluetooth connection
     */

    public void connectToDevice(Context context, ArrayList<BluetoothDevice> devices, final int position) {
        // Throws if position is outside the list. The address is stored statically so that
        // reconnects elsewhere target this device.
        bluetoothDevice = devices.get(position);
        mDeviceAddress = bluetoothDevice.getAddress();
        if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            pairWithDevice(bluetoothDevice);
        }
        // The link to a bed tried or connected before is closed, so only this one stays open.
        // autoConnect is true, so the connection completes whenever the device comes into range.
        mBluetoothLeService.close();
        mBluetoothLeService.mBluetoothGatt = bluetoothDevice.connectGatt(context, true, mBluetoothLeService.mGattCallback);
    }

    /**
     * Starts bonding if needed and then reuses the service's connect for the address. Unlike
     * connectToDevice, it does not close the existing GATT link first.
     */
    public void connectToBed(BluetoothDevice bluetoothDevice) {
        mDeviceAddress = bluetoothDevice.getAddress();
        if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            pairWithDevice(bluetoothDevice);
        }
        mBluetoothLeService.connect(mDeviceAddress);
    }

    @Override
    public void connectToBedViaMacAddress(String mDeviceAddress) {
        // Looks the device up on the default adapter from a MAC string; getRemoteDevice throws
        // IllegalArgumentException for a malformed address.
        BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mDeviceAddress);
        if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            pairWithDevice(bluetoothDevice);
        }
        mBluetoothLeService.connect(mDeviceAddress);
    }

    public void newConnection(Context context, BluetoothDevice bluetoothDevice) {
        // autoConnect is false here, so this is a direct attempt that times out instead of waiting
        // for the device to come into range. The previous GATT object is not closed first.
        mBluetoothLeService.mBluetoothGatt = bluetoothDevice.connectGatt(context, false, mBluetoothLeService.mGattCallback);
    }

    public boolean isDeviceConnected(Context context) {
        // Initializes the service as a side effect, then reads the static connection state kept by
        // BluetoothLeService.
        if (!mBluetoothLeService.initialize(context)) {
            Log.e(TAG, "Unable to initialize Bluetooth");
        }

        // Net effect: true only when the state is exactly STATE_CONNECTED, so CONNECTING and
        // DISCONNECTING both count as not connected.
        return BluetoothLeService.mConnectionState != BluetoothProfile.STATE_DISCONNECTED
                && BluetoothLeService.mConnectionState != BluetoothProfile.STATE_CONNECTING
                && BluetoothLeService.mConnectionState == BluetoothProfile.STATE_CONNECTED;

    }

    public void disconnect() {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
        }
    }

    /**
     * createBond only starts pairing and returns at once; the outcome arrives later through system
     * bond broadcasts, which this class does not wait for.
     */
    public void pairWithDevice(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED || bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDING) {
            bluetoothDevice.createBond();
        }
    }

    public void unPairWithDevice(BluetoothDevice bluetoothDevice) {
        //removeBond is not public API, so it is called via reflection
        if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED || bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDING) {
            try {
                // Any reflection failure, including a missing method on this platform version, is
                // logged and swallowed, so callers never see an exception.
                Method m = bluetoothDevice.getClass()
                        .getMethod("removeBond", (Class[]) null);
                m.invoke(bluetoothDevice, (Object[]) null);
            } catch (Exception e) {
                Log.e(TAG, "removeBond failed", e);
            }
        }
    }

    /**
     * The device last chosen through connectToDevice; it stays null until that method has run.
     */
    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    // Iterates through the supported GATT Services/Characteristics and keeps
    // the write, model number and firmware version characteristics.
    private void getGattServices(List<BluetoothGattService> gattServices) {

        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
                = new ArrayList<>();
        // A null list, as when no GATT link exists, ends the method before any characteristic is
        // chosen.
        if (gattServices == null) {
            Log.i(TAG, "gattServices = null");
            return;
        } else

            Log.i(TAG, "gattServices " + gattServices);

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<>();
            // UUID.toString yields lowercase hex, which the exact string comparisons below rely
            // on.
            String uuid = gattService.getUuid().toString();
            Log.i(TAG, "uuid " + uuid);
            currentServiceData.put(
                    "NAME", SampleGattAttributes.lookup(uuid, "unknown_device"));
            currentServiceData.put("UUID", uuid);
            gattServiceData.add(currentServiceData);


            ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
                    new ArrayList<>();
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas =
                    new ArrayList<>();

            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<>();
                uuid = gattCharacteristic.getUuid().toString();
                Log.i(TAG, " Characteristic uuid " + uuid);
                // The command characteristic: later writes go here, and notifications are enabled
                // on it.
                if (uuid.equals("62741525-52f9-8864-b1ab-3b3a8d65950b")) {
                    Log.i(TAG, "mWriteCharacteristic uuid " + uuid);

                    mWriteCharacteristic = gattCharacteristic;

                    mBluetoothLeService.setCharacteristicNotification(mWriteCharacteristic, true);
                } else if (uuid.equals("00002a24-0000-1000-8000-00805f9b34fb")) {
                    Log.i(TAG, "mModelNumberCharacteristic uuid " + uuid);

                    mModelNumberCharacteristic = gattCharacteristic;

                    mBluetoothLeService.setCharacteristicNotification(mModelNumberCharacteristic, true);
                } else if (uuid.equals("00002a26-0000-1000-8000-00805f9b34fb")) {
                    Log.i(TAG, "mFirmwareVersionCharacteristic uuid " + uuid);

                    mFirmwareVersionCharacteristic = gattCharacteristic;

                    mBluetoothLeService.setCharacteristicNotification(mFirmwareVersionCharacteristic, true);
                }

                currentCharaData.put(
                        "NAME", SampleGattAttributes.lookup(uuid, "unknown_characteristic"));
                currentCharaData.put("UUID", uuid);
                gattCharacteristicGroupData.add(currentCharaData);
            }
            mGattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    private void displayData(String data) {
        Log.i(TAG, "DATA: " + data);
        // A null payload is treated as a broken link: the connector drops the connection and
        // reconnects to the stored address.
        if (data == null) {
            mBluetoothLeService.disconnect();
            mBluetoothLeService.connect(mDeviceAddress);
        }
    }


    /*
       Receives GATT and DFU broadcasts and forwards them to the registered listeners
        */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Each listener is set only while its screen uses it, so every call is guarded against
            // null.
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                Log.i(TAG, "Device Connected");
                if (connectionListener != null) {
                    connectionListener.showConnectedIcon();
                    connectionListener.showRemoteUI(true);
                    connectionListener.setEnabledRemoteUI();
                }

                if (bedViewListener != null) {
                    Log.i(TAG, "BedsManagementFragment.isPressed" + BedsManagementFragment.isPressed);
                    // The navigation to the remote screen happens only if the beds screen flagged
                    // a user press, so background reconnects do not navigate.
                    if (BedsManagementFragment.isPressed) {
                        bedViewListener.navigateToRemoteScreen();
                    }
                }

                if (favoriteListener != null) {
                    favoriteListener.hideErrorMessage();
                }

                if (firmwareUpdateViewListener != null) {
                    // Resets the stopped flag so that a later disconnect can show the error again.
                    FirmwareUpdateFragment.isStopped = false;
                    firmwareUpdateViewListener.hideErrorMessage();
                }

                if (timerListener != null) {
                    timerListener.hideErrorMessage();
                }

                if (setupTimerViewListener != null) {
                    setupTimerViewListener.hideErrorMessage();
                }

                if (extrasListener != null) {
                    extrasListener.updateDeviceInformation();
                }

            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                Log.i(TAG, "Device Disconnected");

                if (connectionListener != null) {
                    // The state is checked again after 1500 ms, so a link that reconnects within
                    // that time never greys out the remote. The other screens use a 200 ms delay.
                    handler.postDelayed(() -> {
                        if (BluetoothLeService.mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                            connectionListener.grayOutRemoteUI();
                            connectionListener.showFailIcon();
                        }
                    }, 1500);
                }

                if (favoriteListener != null) {
                    handler.postDelayed(() -> {
                        if (BluetoothLeService.mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                            favoriteListener.showErrorMessage(R.string.no_connection);
                        }
                    }, 200);
                }

                if (firmwareUpdateViewListener != null) {
                    handler.postDelayed(() -> {
                        // Errors are suppressed during an update or after the user has stopped it,
                        // because the device drops the link as part of the update.
                        if (BluetoothLeService.mConnectionState == BluetoothProfile.STATE_DISCONNECTED && !FirmwareUpdateFragment.isUpdating && !FirmwareUpdateFragment.isStopped) {
                            firmwareUpdateViewListener.showErrorMessage(R.string.no_connection);
                        }
                    }, 200);
                }

                if (timerListener != null) {
                    handler.postDelayed(() -> {
                        if (BluetoothLeService.mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                            timerListener.showErrorMessage(R.string.no_connection);
                        }
                    }, 200);
                }

                if (setupTimerViewListener != null) {
                    handler.postDelayed(() -> {
                        if (BluetoothLeService.mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                            setupTimerViewListener.showErrorMessage(R.string.no_connection);
                        }
                    }, 200);
                }


            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // This step must run before any write, because it is what sets
                // mWriteCharacteristic.
                Log.i(TAG, "GATT_SERVICES_DISCOVERED");

                //Read Available GATT Services on exposure after Discovery
                getGattServices(mBluetoothLeService.getSupportedGattServices());
                readFirmwareVersion();
                // The model-number read is delayed by 500 ms so that it is not issued while the
                // firmware read is still pending; Android GATT runs one request at a time.
                handler.postDelayed(() -> readModelNumber(), 500);

                if(listener != null){
                    // After one second, the pairing screen saves the device and moves on, which
                    // leaves time for the characteristics above to be found.
                    handler.postDelayed(() -> {
                        listener.saveBluetoothDevice();
                        listener.navigateToFragment();
                    },1000);
                }

            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                Log.i(TAG, "DATA_AVAILABLE");
                // A missing extra yields null, which displayData treats as a cue to reconnect.
                displayData(intent.getStringExtra(BluetoothLeService.EXTRA_DATA));

            }

            // The DFU checks are separate ifs, not part of the else-if chain, because their
            // actions never match a GATT action.
            if (DfuBaseService.BROADCAST_PROGRESS.equals(action)) {
                // 1000 is the value logged when the progress extra is absent.
                Log.i(TAG, "DFU progress: " + intent.getIntExtra(DfuBaseService.EXTRA_DATA, 1000));
            }

            if (DfuBaseService.BROADCAST_LOG.equals(action)) {
                int logLevel = intent.getIntExtra(DfuBaseService.EXTRA_LOG_LEVEL, DfuBaseService.LOG_LEVEL_ERROR);
                String logMsg = intent.getStringExtra(DfuBaseService.EXTRA_LOG_MESSAGE);
                // Maps the DFU log level to an android.util.Log priority
                switch (logLevel) {
                    case DfuBaseService.LOG_LEVEL_DEBUG:
                        logLevel = Log.DEBUG;
                        break;
                    case DfuBaseService.LOG_LEVEL_VERBOSE:
                        logLevel = Log.VERBOSE;
                        break;
                    case DfuBaseService.LOG_LEVEL_INFO:
                        logLevel = Log.INFO;
                        break;
                    case DfuBaseService.LOG_LEVEL_APPLICATION:
                        logLevel = Log.VERBOSE;
                        break;
                    case DfuBaseService.LOG_LEVEL_WARNING:
                        logLevel = Log.WARN;
                        break;
                    case DfuBaseService.LOG_LEVEL_ERROR:
                        logLevel = Log.ERROR;
                        break;
                    default:
                        logLevel = Log.ASSERT;
                        break;
                }

                // The mapped level is only printed into the text. For example, a warning gives
                // Log.WARN, so the line logged at info level starts "DFU logMsg: 5".
                Log.i(TAG, "DFU logMsg: " + logLevel + logMsg);
            }

            if (DfuBaseService.BROADCAST_ERROR.equals(action)) {
                String devMac = intent.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS);
                // When the extra is missing, the error code falls back to 0.
                int errorCode = intent.getIntExtra(DfuBaseService.EXTRA_DATA, 0);

                Log.i(TAG, "DFU - MAC: " + devMac + " - Error: " + errorCode);
            }

        }
    };

    /*
    * Method to send data to the device which the connector is bind too
    * */

    public void sendDataToDevice(Context context, byte[] value) {
        // Before service discovery this is null, and the command is silently skipped.
        if (mWriteCharacteristic != null) {
            Log.i(TAG, "mWriteCharacteristic UUID: " + mWriteCharacteristic.getUuid().toString());

            // Passes false here, whereas the massage path passes true, which lets the service tell
            // the two kinds of writes apart.
            mBluetoothLeService.massageMode(false);

            mWriteCharacteristic.setValue(value);

            // When no GATT object exists, the service is initialized again instead, and this value
            // is not written.
            if (mBluetoothLeService.mBluetoothGatt != null) {
                mBluetoothLeService.mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
            } else {
                mBluetoothLeService.initialize(context);
            }
        }
    }

    public void stopDataTransfer() {
        // Sets the same massage flag that sendMassageDataToDevice uses, without writing anything.
        mBluetoothLeService.massageMode(true);
    }

    public void sendMassageDataToDevice(byte[] value) {
        if (mWriteCharacteristic != null) {
            Log.i(TAG, "mWriteCharacteristic UUID: " + mWriteCharacteristic.getUuid().toString());

            mBluetoothLeService.massageMode(true);

            mWriteCharacteristic.setValue(value);

            if (mBluetoothLeService.mBluetoothGatt != null) {
                mBluetoothLeService.mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
            }
        }

    }

    public void close() {
        mBluetoothLeService.close();
    }

    public void setKeyCodeQueue(ArrayList<byte[]> queue) {
        // Registers this connector with the service through the listener interface so that the
        // service can call writeNextValue and the other callbacks.
        mBluetoothLeService.setConnectorListener(this);
        this.keyCodeQueue = queue;
        Log.i("Keycode", String.valueOf(queue));
        Handler handler = new Handler();
        if (!queue.isEmpty()) {
            for (int i = 0; i < queue.size(); i++) {
                final int j = i;
                // Entries are spaced 250 ms apart: with three entries, they are sent at 0, 250 and
                // 500 ms. Each send reads the shared list when its delay expires.
                handler.postDelayed(() -> sendMassageDataToDevice(queue.get(j)), i * 250);
            }
        } else {
            return;
        }

    }

    @Override
    public void writeNextValue() {
        // Each call sends one entry and advances index. The call after the last entry resets index
        // to 0 and clears the list, so a 2-entry queue takes three calls to empty.
        if (index < keyCodeQueue.size()) {
            sendMassageDataToDevice(keyCodeQueue.get(index));
            index++;
        }else {
            index = 0;
            keyCodeQueue.clear();
        }
    }

    @Override
    public void readFirmwareVersion() {
        // Both the characteristic and a live GATT object are needed; otherwise the call does
        // nothing.
        if (mFirmwareVersionCharacteristic != null && mBluetoothLeService.mBluetoothGatt != null) {
            mBluetoothLeService.mBluetoothGatt.readCharacteristic(mFirmwareVersionCharacteristic);

            Log.i(TAG, "mFirmwareVersionCharacteristic UUID: " + mFirmwareVersionCharacteristic.getUuid().toString());
            // The listener is notified as soon as the read is issued, not when its result arrives.
            if (extrasListener != null) {
                extrasListener.updateDeviceInformation();
            }
        }
    }

    private void readModelNumber() {
        // Same rules as readFirmwareVersion, for the model-number characteristic; it is private,
        // so only the delayed post after discovery calls it.
        if (mModelNumberCharacteristic != null && mBluetoothLeService.mBluetoothGatt != null) {
            mBluetoothLeService.mBluetoothGatt.readCharacteristic(mModelNumberCharacteristic);

            Log.i(TAG, "mModelNumberCharacteristic UUID: " + mModelNumberCharacteristic.getUuid().toString());
            if (extrasListener != null) {
                extrasListener.updateDeviceInformation();
            }
        }
    }

}
