/*
 * Builds the ordered list of byte packets that describe one timer's actions, hands it to the
 * Bluetooth connector, and schedules an alarm for the timer's time of day. A scanner and a
 * connector are created together; their receivers are registered and unregistered as a pair, and
 * both get the same view listener. sendNewKeycodeQueueToDevice puts a delete packet for the
 * timer's id at the head of the queue and turns on edit mode, so the sendKeycodeQueueToDevice call
 * that follows appends to that packet instead of clearing it. Packets after the massage steps
 * carry a step counter that rises by one per packet.
 */
package com.drarorex.comfortplus.gui.homemenu.extras.timers.setup_timer;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.support.annotation.NonNull;

import com.drarorex.comfortplus.gui.homemenu.extras.timers.TimerAlarmScheduler;
import com.drarorex.comfortplus.model.Bed;
import com.drarorex.comfortplus.model.KeyCodes;
import com.drarorex.comfortplus.model.SharedPreference;
import com.drarorex.comfortplus.model.Timer;
import com.drarorex.comfortplus.service.BluetoothConnector;
import com.drarorex.comfortplus.service.BluetoothScanner;
import com.drarorex.comfortplus.service.BluetoothWakeUpTimer;
import com.drarorex.comfortplus.utilities.CustomTimeClass;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Wraps a scanner and a connector; everything sent to the bed goes through the connector's
 * key-code queue.
 */
public class SetupTimerViewModel extends AndroidViewModel {
    private BluetoothScanner bluetoothScanner;
    private BluetoothConnector bluetoothConnector;
    /**
     * Set only by sendNewKeycodeQueueToDevice; while true, sendKeycodeQueueToDevice keeps what is
     * already in the queue rather than clearing it.
     */
    private boolean isEditMode = false;
    /**
     * Packets in send order; the whole list is passed to the connector by setKeyCodeQueue, and may
     * be replaced by the list that buildMassageKeycodeQueue returns.
     */
    private ArrayList<byte[]> keyCodeQueue = new ArrayList<>();
    /**
     * Field initializers run after super(application), so getApplication() already works here; the
     * bed is read once, when the view model is created.
     */
    private Bed currentBed = SharedPreference.getInstance().getCurrentBed(getApplication());

    public SetupTimerViewModel(@NonNull Application application) {
        super(application);
        bluetoothConnector = new BluetoothConnector();
        bluetoothScanner = new BluetoothScanner();
    }

        /*
    this is used to register the receiver.
     */
    void registerReceiver() {
        bluetoothScanner.registerReceiver(getApplication());
        bluetoothConnector.registerReceiver(getApplication());
    }

        /*
    this is used to unregister the receiver.
     */
    void unregisterReceiver() {
        bluetoothScanner.unregisterReceiver(getApplication());
        bluetoothConnector.unregisterReceiver(getApplication());

    }

        /*
    this method checks the bluetooth is enabled or not.
     */
     boolean isBluetoothEnabled() {
        return bluetoothScanner.isBluetoothEnabled();
    }

        /*
    this is used to know the device is connected or not
     */
     boolean isDeviceConnected() {
        return bluetoothConnector.isDeviceConnected(getApplication());
    }

    /*
       here we are setting the listener for this view model
    */
    public void setListener(SetupTimerViewListener listener) {
        bluetoothScanner.setSetupTimerViewListener(listener);
        bluetoothConnector.setSetupTimerViewListener(listener);

    }

    /*
    this is for send all required data to bluetooth service
    in order to set up a timer.
     */
    void sendKeycodeQueueToDevice(Timer timer, byte[] durationInBytes) {
        // A fresh timer starts from an empty queue; in edit mode the delete packet placed first by
        // sendNewKeycodeQueueToDevice must survive.
        if (!isEditMode) {
            keyCodeQueue.clear();
        }
        boolean isMassage = false;
        byte[] massageDuration;
        // Fixed four-byte value given to every light or position packet when the timer also runs a
        // massage; without a massage, those packets carry the caller's duration instead.
        byte[] durationTemp = new byte[]{0x00, 0x00, 0x00, 0x03};
        massageDuration = durationInBytes;
        BluetoothWakeUpTimer bluetoothWakeUpTimer = new BluetoothWakeUpTimer();
        // The packets are tagged with the timer's id, and the step counter starts at 0 for each
        // build.
        bluetoothWakeUpTimer.queueIndex = timer.getId();
        bluetoothWakeUpTimer.stepCounter = 0;

        if (timer.isMassage()) {
            // Massage steps are built first, and the returned list is assigned back, so later
            // packets go after them.
            keyCodeQueue = bluetoothWakeUpTimer.buildMassageKeycodeQueue(keyCodeQueue, timer.getMassageStatus(), massageDuration);
            isMassage = true;
        }

        if (timer.isUnderBedLight()) {
            if (isMassage) {
                // Post-increment gives this packet the current step, then advances the counter;
                // with no massage, the light packet gets step 0 and a position packet gets step 1.
                keyCodeQueue.add(bluetoothWakeUpTimer.buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.UBL), bluetoothWakeUpTimer.stepCounter++, durationTemp));
            } else {
                keyCodeQueue.add(bluetoothWakeUpTimer.buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.UBL), bluetoothWakeUpTimer.stepCounter++, massageDuration));
            }

        }

        if (timer.getMemoryPosition() != null) {

            // Only these three names add a preset packet; any other name falls through and is only
            // checked against the favorites below.
            switch (timer.getMemoryPosition()) {

                case "Zero Gravity":
                    if (isMassage) {
                        keyCodeQueue.add(bluetoothWakeUpTimer.buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.zeroGravity), bluetoothWakeUpTimer.stepCounter++, durationTemp));
                    } else {
                        keyCodeQueue.add(bluetoothWakeUpTimer.buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.zeroGravity), bluetoothWakeUpTimer.stepCounter++, massageDuration));
                    }
                    break;

                case "TV Position":
                    if (isMassage) {
                        keyCodeQueue.add(bluetoothWakeUpTimer.buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.tv), bluetoothWakeUpTimer.stepCounter++, durationTemp));
                    } else {
                        keyCodeQueue.add(bluetoothWakeUpTimer.buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.tv), bluetoothWakeUpTimer.stepCounter++, massageDuration));
                    }
                    break;
                case "Quite Sleep":
                    if (isMassage) {
                        keyCodeQueue.add(bluetoothWakeUpTimer.buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.quiteSleep), bluetoothWakeUpTimer.stepCounter++, durationTemp));
                    } else {
                        keyCodeQueue.add(bluetoothWakeUpTimer.buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.quiteSleep), bluetoothWakeUpTimer.stepCounter++, massageDuration));
                    }
                    break;

            }

            // The position is also compared with the bed's first and second favorites, adding a
            // memory1 or memory2 packet; a name equal to both adds both, in that order.
            if (timer.getMemoryPosition().equals(currentBed.getFavoritePositions().get(0))) {
                if (isMassage) {
                    keyCodeQueue.add(bluetoothWakeUpTimer.buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.memory1), bluetoothWakeUpTimer.stepCounter++, durationTemp));
                } else {
                    keyCodeQueue.add(bluetoothWakeUpTimer.buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.memory1), bluetoothWakeUpTimer.stepCounter++, massageDuration));
                }

            }

            if (timer.getMemoryPosition().equals(currentBed.getFavoritePositions().get(1))) {
                if (isMassage) {
                    keyCodeQueue.add(bluetoothWakeUpTimer.buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.memory2), bluetoothWakeUpTimer.stepCounter++, durationTemp));
                } else {
                    keyCodeQueue.add(bluetoothWakeUpTimer.buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.memory2), bluetoothWakeUpTimer.stepCounter++, massageDuration));
                }

            }

        }
        // The finished queue goes to the connector before the alarm is scheduled.
        setKeyCodeQueue(keyCodeQueue);
        Date currentTime = new Date();

        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yy", Locale.ENGLISH);

        // Today's date as dd/MM/yy plus the timer's HH:mm and ":00" seconds, the string form
        // CustomTimeClass turns into a delay.
        String date = dateFormat.format(currentTime) + " " + timer.getTime() + ":00";
        CustomTimeClass customTimeClass = new CustomTimeClass();

        long durationInMilli = customTimeClass.getDelayTimeInMs(date);
        // The same scheduler call is used for both kinds of timer; only massage timers pass their
        // massage status, the others pass null.
        if (timer.isMassage()) {
            TimerAlarmScheduler.getInstance().scheduleAlarmForMassage(getApplication(),
                    durationInMilli, timer.getMassageStatus(), timer.getId());
        } else {
            TimerAlarmScheduler.getInstance().scheduleAlarmForMassage(getApplication(),
                    durationInMilli, null, timer.getId());
        }

    }

    private void setKeyCodeQueue(ArrayList<byte[]> keyCodeQueue) {
        bluetoothConnector.setKeyCodeQueue(keyCodeQueue);
    }

    public void bindService() {
        bluetoothConnector.bindService(getApplication());
    }

    /**
     * Rebuilds an existing timer: the queue is cleared, a delete packet for the timer's id is
     * added first, and then the normal build appends the new steps after it.
     */
    void sendNewKeycodeQueueToDevice(Timer timer, byte[] durationInBytes) {
        keyCodeQueue.clear();
        isEditMode = true;
        BluetoothWakeUpTimer bluetoothWakeUpTimer = new BluetoothWakeUpTimer();
        keyCodeQueue.add(bluetoothWakeUpTimer.buildDeleteKeycodeQueue(timer.getId()));
        sendKeycodeQueueToDevice(timer, durationInBytes);
    }

}
