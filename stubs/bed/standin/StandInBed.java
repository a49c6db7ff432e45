// A stand-in for the bed's control box, played through Robolectric's Bluetooth shadows. It is not the bed and it does not speak DFU.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One bed in range. advertise() makes running scans hear it (name, address, first service
 * 0000180a). answer() makes it accept the app's GATT connections: it offers the vendor service
 * with the command characteristic and Device Information with the model number and firmware
 * revision it was given. commands() lists every value written to the command characteristic, in
 * the order the bed received them.
 */
public class StandInBed {

    private static final UUID COMMAND = UUID.fromString("62741525-52f9-8864-b1ab-3b3a8d65950b");
    private static final UUID VENDOR_SERVICE = UUID.fromString("62741523-52f9-8864-b1ab-3b3a8d65950b");
    private static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID MODEL_NUMBER = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    private static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final long ADVERTISING_INTERVAL = 100;

    private final String name, address, model, firmware;
    private final List<byte[]> commands = new ArrayList<>();
    private final Handler air = new Handler(Looper.getMainLooper());
    private boolean linked;

    public StandInBed(String name, String address, String model, String firmware) {
        this.name = name;
        this.address = address;
        this.model = model;
        this.firmware = firmware;
    }

    private BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /**
     * Advertises every ADVERTISING_INTERVAL until the app connects. Robolectric's scanner hands a
     * scan with an empty filter list nothing (the app scans with one), so the bed reaches the
     * scan callbacks itself, after startScan has returned, as over the air.
     */
    public void advertise() {
        BluetoothDevice device = device();
        shadowOf(device).setName(name);
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.writeBytes(new byte[] {2, 0x01, 0x06});
        ad.writeBytes(new byte[] {3, 0x03, 0x0a, 0x18});
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        ad.write(n.length + 1);
        ad.write(0x09);
        ad.writeBytes(n);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(ad.toByteArray()), -50,
                SystemClock.elapsedRealtimeNanos());
        air.removeCallbacksAndMessages(null);
        air.post(new Runnable() {
            @Override
            public void run() {
                if (linked) return;
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter.isEnabled()) {
                    ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
                    for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
                        if (scan.scanCallback() != null && (scan.scanFilters() == null || scan.scanFilters().isEmpty()
                                || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result)))) {
                            scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                        }
                    }
                }
                air.postDelayed(this, ADVERTISING_INTERVAL);
            }
        });
    }

    public void answer() {
        shadowOf(device()).setGattConnectionInterceptor(gatt -> {
            linked = true;
            ShadowBluetoothGatt link = shadowOf(gatt);
            BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(COMMAND,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            command.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            BluetoothGattService vendor = new BluetoothGattService(VENDOR_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            vendor.addCharacteristic(command);
            BluetoothGattService information = new BluetoothGattService(DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            information.addCharacteristic(readable(MODEL_NUMBER, model));
            information.addCharacteristic(readable(FIRMWARE_REVISION, firmware));
            link.addDiscoverableService(vendor);
            link.addDiscoverableService(information);
            link.allowCharacteristicNotification(command);
            link.setGattCallback(new Receiver(link.getGattCallback()));
            // The connection completes after connectGatt has returned, as over the air.
            new Handler(Looper.getMainLooper()).post(() -> link.notifyConnection(address));
        });
    }

    public List<byte[]> commands() {
        return commands;
    }

    private static BluetoothGattCharacteristic readable(UUID uuid, String value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value);
        return characteristic;
    }

    /**
     * Sits between the link and the app's callback: it records each command and passes every
     * event on.
     */
    private class Receiver extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Receiver(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (COMMAND.equals(characteristic.getUuid())) {
                commands.add(characteristic.getValue().clone());
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            app.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            app.onCharacteristicChanged(gatt, characteristic, value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }
    }
}
