package com.drarorex.comfortplus.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * The BLE link to the bed. BluetoothConnector creates instances with new and uses them before or
 * without binding, so everything the link needs is static: the context given to initialize, the
 * GATT handle, the callback and the held-button state. Every instance reaches the same link.
 */
public class BluetoothLeService extends Service {

    private final static String TAG = "BluetoothLeService";

    /**
     * These actions are sent only to this app's package, see broadcastUpdate.
     */
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    /**
     * Compared with UUID.toString, which gives lower case, so these constants must stay lower
     * case.
     */
    private final static String BED_COMMAND = "62741525-52f9-8864-b1ab-3b3a8d65950b";
    private final static String FIRMWARE_REVISION = "00002a26-0000-1000-8000-00805f9b34fb";

    /**
     * The firmware that first supports wake-up timers, and the version of the firmware zip
     * shipped in res/raw.
     */
    public static final int minimumVersionForTimer = 2;

    /**
     * A held motor button re-sends its command at this interval until it is released.
     */
    private final static long REPEAT_INTERVAL = 200;

    /**
     * Public and static so the tests can reset them; they outlive any one service instance.
     */
    public static int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * 0 until the firmware revision is read, and also when it has no digits.
     */
    public static int firmwareVersion = 0;
    public static BluetoothGatt mBluetoothGatt;

    private static Context mContext;
    private static BluetoothAdapter mBluetoothAdapter;
    /**
     * Starts true, so nothing repeats until massageMode(false) is called.
     */
    private static boolean mMassageMode = true;
    private static BluetoothGattCharacteristic mCommandCharacteristic;
    /**
     * Posts to the main looper, so mRepeat always runs on the main thread.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * Unbinding leaves the shared link open for the other connectors.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Static, so connectGatt from any instance reports into the same shared state.
     */
    public static final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                broadcastUpdate(ACTION_GATT_CONNECTED, null);
                // Discovery starts right after connecting; its result comes in
                // onServicesDiscovered.
                Log.i(TAG, "Connected, discovering services: " + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                // A held button stops repeating once the link drops.
                mHandler.removeCallbacks(mRepeat);
                broadcastUpdate(ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, null);
            } else {
                // On failure no discovered action is sent.
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String data = asText(characteristic.getValue());
                if (FIRMWARE_REVISION.equals(characteristic.getUuid().toString())) {
                    // Stored before the broadcast, so receivers of the data already see the new
                    // version.
                    firmwareVersion = parseVersion(data);
                }
                broadcastUpdate(ACTION_DATA_AVAILABLE, data);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications are passed on as text with no status to check.
            broadcastUpdate(ACTION_DATA_AVAILABLE, asText(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && BED_COMMAND.equals(characteristic.getUuid().toString())) {
                // Only a successful write to the bed command is kept, so the repeat re-sends the
                // value last written there.
                mCommandCharacteristic = characteristic;
            }
        }
    };

    /**
     * Re-sends the command last written while a motor button is held (massage mode off).
     */
    private static final Runnable mRepeat = new Runnable() {
        @Override
        public void run() {
            // Stops on its own once massage mode is on again or the link or command is gone;
            // nothing reposts it then.
            if (!mMassageMode && mBluetoothGatt != null && mCommandCharacteristic != null) {
                mBluetoothGatt.writeCharacteristic(mCommandCharacteristic);
                // Reposts itself, so a held button sends once every 200 ms.
                mHandler.postDelayed(this, REPEAT_INTERVAL);
            }
        }
    };

    private static void broadcastUpdate(String action, String data) {
        // Events that arrive before initialize are logged and lost.
        if (mContext == null) {
            Log.e(TAG, "Not initialized, dropping " + action);
            return;
        }
        Intent intent = new Intent(action);
        // The explicit package keeps these broadcasts within this app.
        intent.setPackage(mContext.getPackageName());
        // Connection events carry no extra, so receivers read null for EXTRA_DATA.
        if (data != null) {
            intent.putExtra(EXTRA_DATA, data);
        }
        mContext.sendBroadcast(intent);
    }

    private static String asText(byte[] value) {
        // A null value stays null rather than becoming an empty string.
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    /**
     * Takes the digits of the Firmware Revision String, e.g. "V2" gives 2; 0 when there are none.
     */
    static int parseVersion(String revision) {
        // All non-digits are removed, so "1.2.3" gives 123, not 1.
        String digits = revision == null ? "" : revision.replaceAll("[^0-9]", "");
        try {
            return digits.isEmpty() ? 0 : Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Keeps the application context of the given context for all instances. Cheap, so callers
     * may run it often.
     */
    public boolean initialize(Context context) {
        // Application context, so the static field does not keep a destroyed activity alive.
        mContext = context.getApplicationContext();
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // Without a BluetoothManager the adapter is null, and connect then refuses.
        mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Same device as the open handle: it is reused instead of opening a second one.
        if (mBluetoothGatt != null && address.equals(mBluetoothGatt.getDevice().getAddress())) {
            // Repeated calls while connecting change nothing.
            if (mConnectionState == BluetoothProfile.STATE_CONNECTING) {
                return true;
            }
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (mBluetoothGatt.connect()) {
                // A link that is already connected keeps STATE_CONNECTED.
                if (mConnectionState != BluetoothProfile.STATE_CONNECTED) {
                    mConnectionState = BluetoothProfile.STATE_CONNECTING;
                }
                return true;
            }
            // The handle is kept when the reconnect fails.
            return false;
        }
        BluetoothDevice device;
        try {
            // getRemoteDevice throws IllegalArgumentException for an address that is not a valid
            // MAC.
            device = mBluetoothAdapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Device not found: " + address);
            return false;
        }
        // Another bed's link is closed, so its events cannot change the shared state.
        close();
        // Set before connectGatt, so a quick CONNECTED callback is not overwritten afterwards.
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        // autoConnect false makes one direct attempt instead of waiting for the device to appear.
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        return true;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // The handle is kept, so connect to the same address can reuse it.
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            // Nulled so the next connect opens a new handle.
            mBluetoothGatt = null;
        }
    }

    /**
     * Off before a normal write: the written command then repeats until the button is released
     * (on), so a tap shorter than the interval sends it once. Queued and massage writes turn it
     * on before writing.
     */
    public void massageMode(boolean on) {
        mMassageMode = on;
        // Any pending repeat is dropped first, so at most one is ever queued.
        mHandler.removeCallbacks(mRepeat);
        if (!on) {
            mHandler.postDelayed(mRepeat, REPEAT_INTERVAL);
        }
    }

    /**
     * The connector already sends its queue on its own 250 ms steps and reads the firmware version
     * itself, so the service has nothing to call back and keeps no listener.
     */
    public void setConnectorListener(BluetoothConnectorListener listener) {
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Before connect this only logs.
        if (mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothGatt not initialized");
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null, not an empty list, before connect.
        if (mBluetoothGatt == null) return null;
        return mBluetoothGatt.getServices();
    }
}
