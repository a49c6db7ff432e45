/*
 * Backs the bed remote screen with flashlight helpers and a Bluetooth link. The flash helpers take
 * camera objects from the caller and only query or switch them. The Bluetooth side keeps a
 * scanner, which turns a bed's MAC address into a BluetoothDevice, and a connector, which connects
 * and sends codes. setListener must come first, because loadUI and connectToDevice call the stored
 * listener directly. A handler carries the connection timeout, and reCalculateRemainedTime
 * shortens a massage countdown by the time passed since the bed's stored status.
 */
package com.drarorex.comfortplus.gui.homemenu.remote;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.bluetooth.BluetoothDevice;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Size;

import com.drarorex.comfortplus.model.Bed;
import com.drarorex.comfortplus.service.BluetoothConnector;
import com.drarorex.comfortplus.service.BluetoothScanner;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RemoteDeviceViewModel extends AndroidViewModel {
    private static final String TAG = "RemoteDeviceViewModel";

    private BluetoothScanner bluetoothScanner;
    private BluetoothConnector bluetoothConnector;
    /**
     * Carries the delayed connection check posted by connectToDevice. removeHandler clears it.
     */
    private Handler mHandler;
    /**
     * The last parsed status time, kept across calls. If parsing fails in reCalculateRemainedTime,
     * the value from an earlier call is used.
     */
    private Date lastTime;

    private RemoteViewListener listener;
    public RemoteDeviceViewModel(@NonNull Application app) {
        super(app);
        bluetoothScanner = new BluetoothScanner();
        bluetoothConnector = new BluetoothConnector();
        mHandler = new Handler();
    }

    boolean isFlashAvailable(CameraManager manager) throws CameraAccessException {
        // Reads the flash flag of the camera with id "0" only.
        CameraCharacteristics camChar = manager.getCameraCharacteristics("0");
        Boolean flashAvailable = camChar
                .get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        Log.d(TAG, "is flash available ? " + flashAvailable.booleanValue());
        return flashAvailable.booleanValue();
    }
    void turnOnOrOffFlashLight(CameraManager manager,
                               CaptureRequest.Builder mCaptureRequestBuilder,
                               String mCameraId,
                               CameraCaptureSession mPreviewSession,
                               boolean isFlashLightOn){
        try {
        // From API 23 the torch is switched through CameraManager without a session. Older
        // versions set FLASH_MODE on the preview request and reissue it as the repeating request,
        // so only that path uses the builder and the session.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            manager.setTorchMode(mCameraId, isFlashLightOn);
        }else {
            if (isFlashLightOn) {
                mCaptureRequestBuilder.set(
                        CaptureRequest.FLASH_MODE,
                        CameraMetadata.FLASH_MODE_TORCH);
                mPreviewSession.setRepeatingRequest(mCaptureRequestBuilder.build(),
                        null, null);
            } else {
                mCaptureRequestBuilder.set(
                        CaptureRequest.FLASH_MODE,
                        CameraMetadata.FLASH_MODE_OFF);
                mPreviewSession.setRepeatingRequest(mCaptureRequestBuilder.build(),
                        null, null);
            }
        }
    } catch (Exception e) {
        // Every failure, including camera access errors, is only printed, so the caller gets no
        // sign that the flash did not change.
        e.printStackTrace();
    }
    }

    Size getSmallestSize(String cameraId, CameraManager manager) throws CameraAccessException {

        Size[] outputSizes = manager.getCameraCharacteristics(cameraId)
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                .getOutputSizes(SurfaceTexture.class);
        if (outputSizes == null || outputSizes.length == 0) {
            throw new IllegalStateException(
                    "Camera " + cameraId +"doesn't support any outputSize.");
        }

        // A size replaces the current pick only if it is no larger in both width and height. For
        // 1920x1080, 640x480 and 800x400, the pick becomes 640x480; 800x400 is passed over because
        // its width exceeds 640.
        Size chosen = outputSizes[0];
        for (Size s : outputSizes) {
            if (chosen.getWidth() >= s.getWidth() && chosen.getHeight() >= s.getHeight()) {
                chosen = s;
            }
        }
        return chosen;
    }
    /**
     * Expects the functions map to hold a value for each key read here, and setListener to have
     * stored a listener. "Bed Movement" controls hideM3, and Lumbar adds a control rather than
     * hiding one.
     */
    void loadUI(Bed bed) {
        Log.i("TEST:", "Remote ID:" + bed.getRemoteControl().getId());
        Log.i("TEST:", "Description" + bed.getRemoteControl().getDescription());
        Log.i("TEST:", "Description" + bed.getRemoteControl().getFunctions().get("Bed Movement"));
        if (!bed.getRemoteControl().getFunctions().get("M1"))
            listener.hideM1();
        if (!bed.getRemoteControl().getFunctions().get("M2"))
            listener.hideM2();
        if (!bed.getRemoteControl().getFunctions().get("Bed Movement"))
            listener.hideM3();
        if (bed.getRemoteControl().getFunctions().get("Lumbar"))
            listener.setLumbar();
        if (!bed.getRemoteControl().getFunctions().get("Flat"))
            listener.hideFlat();
        if (!bed.getRemoteControl().getFunctions().get("UBB"))
            listener.hideUBB();
        if (!bed.getRemoteControl().getFunctions().get("MassageControlMode Available"))
            listener.hideSwitchLayout();
        // Exactly one of the tilt control and the flash button is hidden, so the flash button
        // stays only on remotes without tilt.
        if (!bed.getRemoteControl().getFunctions().get("Tilt"))
            listener.hideTilt();
        else listener.hideFlashButton();
    }
        void registerReceiver(){
            bluetoothScanner.registerReceiver(this.getApplication());

            bluetoothConnector.registerReceiver(this.getApplication());
        }

        void unregisterReceiver(){
            bluetoothScanner.unregisterReceiver(this.getApplication());

            bluetoothConnector.unregisterReceiver(this.getApplication());
        }
        /**
         * The one listener is kept for direct calls. It is also given to the scanner as its
         * Bluetooth listener and to the connector as its connection listener.
         */
        void setListener(RemoteViewListener listener) {
             this.listener = listener;

            this.bluetoothScanner.setBluetoothListener(listener);

            this.bluetoothConnector.setConnectionListener(listener);
        }

        boolean isBluetoothEnabled(){
            return bluetoothScanner.isBluetoothEnabled();
        }

        boolean isDeviceConnected() {
            return bluetoothConnector.isDeviceConnected(getApplication());
        }

        void connectToDevice(Bed bed){
            Log.i(TAG,"Bed Name: " + bed.getName());
            Log.i(TAG,"Remote Control: " + bed.getRemoteControl().getDescription());
            Log.i(TAG,"Bluetooth device Address:" + bed.getBluetoothMacAddress());

            BluetoothDevice bluetoothDevice= bluetoothScanner.getDevice(bed.getBluetoothMacAddress());
            // A null device means the scanner could not find the address. Failure is shown at once
            // and no timeout is scheduled.
            if (bluetoothDevice != null) {
                Log.i(TAG,"Bluetooth Device has been found");
                // The check is posted before connecting. If the connector still reports no
                // connection 5000 ms later, the fragment's static isConnecting flag is reset and
                // the remote is grayed out. A successful connection does not cancel the check; it
                // simply finds the device connected.
                this.mHandler.postDelayed(() -> {
                    if (!isDeviceConnected()) {
                        RemoteDeviceFragment.isConnecting = false;
                        listener.showFailIcon();
                        listener.grayOutRemoteUI();
                    }
                }, 5000);
                bluetoothConnector.connectToBed(bluetoothDevice);
            } else {
                Log.i(TAG,"Bluetooth Device could not find in range");
                listener.showFailIcon();
                listener.grayOutRemoteUI();
            }
        }
        void newConnection (Bed bed) {
            BluetoothDevice connectedBed = bluetoothScanner.getDevice(bed.getBluetoothMacAddress());
            bluetoothConnector.newConnection(this.getApplication(),connectedBed);
        }
        void removeHandler() {
            // A null token removes every pending callback and message, including a connection
            // check that is still waiting.
            this.mHandler.removeCallbacksAndMessages(null);
        }

        void sendDataToDevice (byte[] codes) {
            bluetoothConnector.sendDataToDevice(getApplication(), codes);

        }
        void stopDataTransfer() {
            bluetoothConnector.stopDataTransfer();
        }
        void sendMassageDataToDevice(byte[] codes) {
            bluetoothConnector.sendMassageDataToDevice(codes);
        }
        void disconnect() {
            bluetoothConnector.disconnect();
        }

        void bindService() {
            bluetoothConnector.bindService(getApplication());
        }
        void setKeyCodeQueue(ArrayList<byte[]> keyCodeQueue){
            bluetoothConnector.setKeyCodeQueue(keyCodeQueue);
        }
        /**
         * Subtracts the time since the bed's stored status timestamp from remainedTime, both in
         * milliseconds, and never goes below zero. With 600000 left and a status stored 240000 ms
         * ago, the result is 360000. If 700000 ms have passed, the result is 0.
         */
        long reCalculateRemainedTime(Bed connectedBed, long remainedTime){
            Log.i("remainedTime 1: ", String.valueOf(remainedTime));

            String timeStr = connectedBed.getMassageStatus().getCurrentDateTimeString();
            // The stored string must match this pattern: a two-digit year and a 24-hour clock,
            // read in the device's default time zone.
            DateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.ENGLISH);
            try {
                lastTime = sdf.parse(timeStr);
                Log.i("Time is Loaded: ", timeStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Date now = Calendar.getInstance().getTime();
            Log.i("Current Time: ", new SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.ENGLISH).format(new Date()));

            // The difference is absolute, so a stored time ahead of the device clock also reduces
            // the remaining time.
            long timeDiff = Math.abs(now.getTime() - lastTime.getTime());
            if (timeDiff > remainedTime)
                remainedTime = 0;
            else
                remainedTime = remainedTime - timeDiff;
            Log.i("remainedTime 2: ", String.valueOf(remainedTime));

            return remainedTime;
        }

}
