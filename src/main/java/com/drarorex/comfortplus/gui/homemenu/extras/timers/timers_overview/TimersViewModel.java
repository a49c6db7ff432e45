/*
 * Backs the timers overview screen with two jobs: a swipe-left-to-delete callback for the timer
 * list, and a front for Bluetooth scanning, connecting and sending timers to the bed. The swipe
 * callback draws a red "Delete" strip and asks the TimerListener to show a confirmation dialog,
 * guarded by isDialogShown until clearIsDialogShown is called. sendKeycodeQueueToDevice turns a
 * Timer into keycode packets for BluetoothConnector and schedules an alarm for the timer's time
 * today; cancelTimer and cancelAlarm undo those two parts separately. setListener must run before
 * a swipe reaches the callback, which calls the listener directly, and registerReceiver should be
 * paired with unregisterReceiver.
 */
package com.drarorex.comfortplus.gui.homemenu.extras.timers.timers_overview;

import android.annotation.SuppressLint;
import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.bluetooth.BluetoothDevice;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.homemenu.extras.timers.TimerAlarmScheduler;
import com.drarorex.comfortplus.model.Bed;
import com.drarorex.comfortplus.model.KeyCodes;
import com.drarorex.comfortplus.model.Timer;
import com.drarorex.comfortplus.service.BluetoothConnector;
import com.drarorex.comfortplus.service.BluetoothScanner;
import com.drarorex.comfortplus.service.BluetoothWakeUpTimer;
import com.drarorex.comfortplus.utilities.CustomTimeClass;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TimersViewModel extends AndroidViewModel {


    /**
     * Receives dialog requests from the swipe callback; setListener also hands the same object to
     * the scanner and the connector.
     */
    private TimerListener listener;

    /**
     * Guards against opening a second delete dialog while one is visible; it is cleared only
     * through clearIsDialogShown.
     */
    private boolean isDialogShown = false;

    /**
     * position of timer to be deleted
     */
    private int position;

    /**
     * swipe layout background setup
     */
    private Paint backgroundPaint = new Paint();

    /**
     * Holds the packets of the last timer sent; it is cleared at the start of each send and may be
     * replaced by the list the massage builder returns.
     */
    private ArrayList<byte[]> keyCodeQueue = new ArrayList<>();

    /**
     * Swipe-to-delete callback for the timer list
     */
    ItemTouchHelper.SimpleCallback itemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
        // Set by the touch listener when an event lands on the right half of the list; the next
        // convertToAbsoluteDirection call consumes it and reports no direction for that call.
        private boolean swipeBack = false;

        @Override
        public int convertToAbsoluteDirection(int flags, int layoutDirection) {
            //if drawer is open and you want to close it
            if (swipeBack) {
                // Reset before returning, so only one call is suppressed per flag set.
                swipeBack = false;
                return 0;
            } else {
                // swipe to delete available
                return super.convertToAbsoluteDirection(flags, layoutDirection);
            }
        }

        @Override
        public void onSwiped(final RecyclerView.ViewHolder viewHolder, int direction) {
            position = viewHolder.getAdapterPosition();
            // While a dialog is up, further swipes open nothing until clearIsDialogShown runs.
            if (!isDialogShown) {
                isDialogShown = true;
                listener.showDialog(position);
            }
        }


        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

            final View listItemView = viewHolder.itemView;

            float textSize = getApplication().getResources().getDimension(R.dimen.medium_text_size);

            Paint delPaint = new Paint();
            delPaint.setAntiAlias(true);

            // The strip and label are drawn only while the finger is down during a swipe; once it
            // is released, only super's row drawing happens.
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                if (isCurrentlyActive) {
                    // Draw buttons
                    backgroundPaint.setColor(Color.parseColor("#d11a2a"));
                    // A left swipe gives a negative dX, so the strip runs from right + dX to the
                    // right edge; for example, right = 1080 and dX = -300 gives a strip from 780
                    // to 1080.
                    RectF background = new RectF(listItemView.getRight() + dX, listItemView.getTop(), listItemView.getRight(), listItemView.getBottom());
                    c.drawRect(background, backgroundPaint);
                    delPaint.setColor(ContextCompat.getColor(getApplication(), R.color.colorWhite));
                    delPaint.setTextSize(textSize);
                    float textWidth = delPaint.measureText("Delete");
                    // The label is right-aligned with medium padding, and its baseline sits at top
                    // + (height + textSize) / 2; for example, height 120 and textSize 40 put it 80
                    // below the row's top.
                    c.drawText("Delete", listItemView.getRight() - textWidth - getApplication().getResources().getDimension(R.dimen.padding_medium), listItemView.getTop() + (listItemView.getHeight() + textSize) / 2, delPaint);
                }
            }

            // Half the layout manager's width, or 0 when there is none, in which case touches
            // inside the list never pass the left-half test and only set swipeBack.
            int halfWidth = (recyclerView.getLayoutManager() != null ? recyclerView.getLayoutManager().getWidth() : 0) / 2;

            // The listener is replaced on each draw while the finger is on the row, so it refers to
            // the row being swiped; the frames drawn after clearView must not set it again.
            if (isCurrentlyActive) {
                recyclerView.setOnTouchListener((v, event) -> {

                    // Lifting a finger over the left half opens the delete dialog for the row
                    // being swiped; any event over the right half sets swipeBack instead.
                    if (event.getX() < halfWidth) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            position = viewHolder.getAdapterPosition();
                            if (!isDialogShown) {
                                isDialogShown = true;
                                listener.showDialog(position);
                            }
                        }
                    } else {
                        swipeBack = true;
                    }
                    // Returning false lets the RecyclerView still handle the event itself.
                    return false;
                });
            }

            // super translates the row by dX, so the strip drawn beneath stays exposed beside it.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // The swipe has ended, so the touch listener set in onChildDraw must not outlive it.
            recyclerView.setOnTouchListener(null);
        }

        // Only left swipes and no dragging are allowed, matching the flags given to the
        // constructor.
        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView,
                                    @NonNull RecyclerView.ViewHolder viewHolder) {
            final int dragFlags = 0;
            final int swipeFlags = ItemTouchHelper.LEFT;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView,
                              @NonNull RecyclerView.ViewHolder viewHolder,
                              @NonNull RecyclerView.ViewHolder target) {
            // Reordering is never accepted.
            return false;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);

        }
    };


    private BluetoothConnector bluetoothConnector = new BluetoothConnector();

    private BluetoothScanner bluetoothScanner = new BluetoothScanner();

    public TimersViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Clears the flag, which lets the next swipe open a dialog again.
     */
    void clearIsDialogShown() {
        isDialogShown = false;
    }

    /**
     * Registers the scanner, then the connector, with the application context; each register
     * should be matched by unregisterReceiver.
     */
    void registerReceiver() {
        bluetoothScanner.registerReceiver(getApplication());
        bluetoothConnector.registerReceiver(getApplication());
    }

    void unregisterReceiver() {
        bluetoothScanner.unregisterReceiver(getApplication());
        bluetoothConnector.unregisterReceiver(getApplication());
    }


    /**
     * One listener serves the scanner, the connector and the swipe dialog.
     */
    public void setListener(TimerListener listener) {
        bluetoothScanner.setTimerViewListener(listener);
        bluetoothConnector.setTimerViewListener(listener);
        this.listener = listener;
    }

    boolean isBluetoothEnabled() {
        return bluetoothScanner.isBluetoothEnabled();
    }

    boolean isDeviceConnected() {
        return bluetoothConnector.isDeviceConnected(getApplication());
    }

    /**
     * Connects to the bed with the specified mac address
     *
     * @param bed the bed to connect to
     */
    void connectToDevice(Bed bed) {
        // The scanner resolves the bed's MAC address to a device, which the connector then
        // connects to.
        BluetoothDevice device = bluetoothScanner.getDevice(bed.getBluetoothMacAddress());
        bluetoothConnector.connectToBed(device);
    }

    public void bindService() {
        bluetoothConnector.bindService(getApplication());
    }

    void sendKeycodeQueueToDevice(Timer timer, byte[] payload) {
        // Cleared first because the field still holds the previous timer's packets.
        keyCodeQueue.clear();
        BluetoothWakeUpTimer bluetoothWakeUpTimer = new BluetoothWakeUpTimer();
        // queueIndex and stepCounter are static, so they are shared state: the queue is tagged
        // with the timer id and numbering restarts at 0. Each packet built here takes the current
        // stepCounter and increments it, so a timer with under bed light and Memory 1 but no
        // massage gives steps 0 and 1.
        BluetoothWakeUpTimer.queueIndex = timer.getId();
        BluetoothWakeUpTimer.stepCounter = 0;

        /* Builds the keycode queue: massage first, then under bed light, then the memory position.
         * When the under bed light is queued, the memory position packet uses a fixed payload.
         */
        if (timer.isMassage()) {

            // The massage builder receives the cleared list, and its return value becomes the
            // field.
            keyCodeQueue = bluetoothWakeUpTimer.buildMassageKeycodeQueue(keyCodeQueue, timer.getMassageStatus(), payload);
        }
        boolean isUnderBedLightQueued = false;

        if (timer.isUnderBedLight()) {
            // The under bed light packet uses the caller's payload and marks that a light packet
            // precedes the memory position.
            keyCodeQueue.add(bluetoothWakeUpTimer.buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.UBL), BluetoothWakeUpTimer.stepCounter++, payload));
            isUnderBedLightQueued = true;
        }
        // A null position adds no packet, and neither does "None" or any name not matched below.
        if (timer.getMemoryPosition()!= null)
        {
            switch (timer.getMemoryPosition()) {
                case "Quite Sleep":
                    // In every case, the fixed four-byte payload is used when the light packet was
                    // queued; otherwise the caller's payload is used.
                    if (isUnderBedLightQueued)
                        keyCodeQueue.add(bluetoothWakeUpTimer.buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.quiteSleep), BluetoothWakeUpTimer.stepCounter++, new byte[]{0x00, 0x00, 0x00, 0x03}));
                    else
                        keyCodeQueue.add(bluetoothWakeUpTimer.buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.quiteSleep), BluetoothWakeUpTimer.stepCounter++, payload));
                    break;
                case "Memory 1":
                    if (isUnderBedLightQueued)
                        keyCodeQueue.add(bluetoothWakeUpTimer.buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.memory1), BluetoothWakeUpTimer.stepCounter++, new byte[]{0x00, 0x00, 0x00, 0x03}));
                    else
                        keyCodeQueue.add(bluetoothWakeUpTimer.buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.memory1), BluetoothWakeUpTimer.stepCounter++, payload));
                    break;
                case "Memory 2":
                    if (isUnderBedLightQueued)
                        keyCodeQueue.add(bluetoothWakeUpTimer.buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.memory2), BluetoothWakeUpTimer.stepCounter++, new byte[]{0x00, 0x00, 0x00, 0x03}));
                    else
                        keyCodeQueue.add(bluetoothWakeUpTimer.buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.memory2), BluetoothWakeUpTimer.stepCounter++, payload));
                    break;
                case "TV Position":
                    if (isUnderBedLightQueued)
                        keyCodeQueue.add(bluetoothWakeUpTimer.buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.tv), BluetoothWakeUpTimer.stepCounter++, new byte[]{0x00, 0x00, 0x00, 0x03}));
                    else
                        keyCodeQueue.add(bluetoothWakeUpTimer.buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.tv), BluetoothWakeUpTimer.stepCounter++, payload));
                    break;
                case "Zero Gravity":
                    if (isUnderBedLightQueued)
                        keyCodeQueue.add(bluetoothWakeUpTimer.buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.zeroGravity), BluetoothWakeUpTimer.stepCounter++, new byte[]{0x00, 0x00, 0x00, 0x03}));
                    else
                        keyCodeQueue.add(bluetoothWakeUpTimer.buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.zeroGravity), BluetoothWakeUpTimer.stepCounter++, payload));
                    break;
                case "None":
                    break;
            }
        }

        // The finished list is passed to the connector for sending.
        setKeyCodeQueue(keyCodeQueue);

        /* schedule a one time alarm for today's date at the timer's time, under the timer's ID
         */
        Date date = new Date();
        // Builds today's date as dd/MM/yy in an English locale followed by the timer's time and
        // ":00"; for example, a getTime of "07:30" yields today's date plus " 07:30:00".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yy", Locale.ENGLISH);
        String dateAndTime = simpleDateFormat.format(date) + " " + timer.getTime() + ":00";
        CustomTimeClass customTimeClass = new CustomTimeClass();
        // CustomTimeClass turns that date-time string into the delay in milliseconds passed to the
        // scheduler.
        long delayInMs = customTimeClass.getDelayTimeInMs(dateAndTime);

        // Massage timers pass their massage status, and others pass null; both are scheduled under
        // the timer's id.
        if (timer.isMassage()) {
            Log.d("SetupTimerViewModel", "massageStatus: " + timer.getMassageStatus().getIntensity() + timer.getMassageStatus().getMassageType() + timer.getMassageStatus().getDurationText());
            TimerAlarmScheduler.getInstance().scheduleAlarmForMassage(getApplication(), delayInMs, timer.getMassageStatus(), timer.getId());
        } else {
            TimerAlarmScheduler.getInstance().scheduleAlarmForMassage(getApplication(), delayInMs, null, timer.getId());
        }

    }

    private void setKeyCodeQueue(ArrayList<byte[]> keyCodeQueue) {
        bluetoothConnector.setKeyCodeQueue(keyCodeQueue);
    }


    /**
     * Replaces the connector's queue with one delete packet for the given timer number;
     * keyCodeQueue and any scheduled alarm are left as they are.
     */
    void cancelTimer(byte timerNumer) {
        BluetoothWakeUpTimer bluetoothWakeUpTimer = new BluetoothWakeUpTimer();
        ArrayList<byte[]> deleteQueue = new ArrayList<>();
        deleteQueue.add(bluetoothWakeUpTimer.buildDeleteKeycodeQueue(timerNumer));
        setKeyCodeQueue(deleteQueue);
    }


    /**
     * cancel alarm from AlarmManager
     *
     * @param id Timer id
     */
    void cancelAlarm(byte id) {
        // The id should match the one used when scheduling in sendKeycodeQueueToDevice.
        TimerAlarmScheduler.getInstance().cancelAlarm(getApplication(), id);
    }

}
