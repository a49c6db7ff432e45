/*
 * Runs a bed remote screen. Taps and press-and-hold touches become key codes sent through
 * RemoteDeviceViewModel. The view model calls back through the RemoteViewListener methods, which
 * show, hide, gray out or enable controls and change the connection icon. In massage mode the
 * chosen duration, type and intensity are built into a queue of key codes that is handed to the
 * view model, and a CountDownTimer runs on screen. While a massage runs, intensity taps post
 * delayed sends on one shared Handler. The massage state is written into the current Bed in
 * SharedPreference and read back in onCreateView and in the timer callback, so a running countdown
 * resumes. A camera2 torch is prepared at creation, switched through the view model, turned off in
 * onPause and back on in onResume.
 */
package com.drarorex.comfortplus.gui.homemenu.remote;

import android.app.Dialog;
import android.arch.lifecycle.ViewModelProviders;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.homemenu.HomeActivity;
import com.drarorex.comfortplus.gui.homemenu.MassageStatusListener;
import com.drarorex.comfortplus.gui.homemenu.bedsmanagement.BedsManagementFragment;
import com.drarorex.comfortplus.model.Bed;
import com.drarorex.comfortplus.model.KeyCodes;
import com.drarorex.comfortplus.model.MassageStatus;
import com.drarorex.comfortplus.model.SharedPreference;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Fragment class responsible to show the remote UI.
 */
public class RemoteDeviceFragment extends Fragment implements RemoteViewListener, MassageStatusListener {
    /**
     * Static, so every instance shares it. tryToConnect sets it to true and showConnectedIcon sets
     * it to false. While it is true, showFailIcon leaves the progress animation in place.
     */
    public static boolean isConnecting;
    /**
     * One Handler carries every delayed send and the delayed massage start and stop.
     * removeCallbacksAndMessages(null) on it drops all pending posts from every button at once.
     */
    private final Handler handler = new Handler();
    /**
     * Rebuilt on each startMassage and then handed to the view model.
     */
    private ArrayList<byte[]> keyCodeQueue;
    private TouchableButton m1UpButton, m1DownButton, m2UpButton, m2DownButton, m3UpButton, m3DownButton, tiltButton;
    private Button massageSwitch, systemSwitch, flashButton, menuButton, connectionButton, massageStartButton,
            flatButton, uBButton;
    private ImageView m1ImageView, m2ImageView, m3ImageView;
    private LinearLayout m1Layout, m2Layout, m3Layout, massageUpperLayout, massageLowerLayout, switchLayout,
            innerLayout;
    private GridLayout durationLayout, massageTypeLayout, intensityLayout;
    private Button bluetoothRestart, bottomSheetChoice1, bottomSheetChoice2, bottomSheetChoice3, bottomSheetChoice4,
            bottomSheetDismiss;
    private TextView massageTextView, durationTextView, timerTextView;
    /**
     * lumbarMode picks the lumbar or flat drawables for M3. isLightOn and isFlatButtonPressed only
     * flip on each press. massageMode records which switch is active. isRunning is true while a
     * countdown runs. isMassageAvailable stops setEnabledRemoteUI from showing the switch again
     * once hideSwitchLayout has run.
     */
    private boolean lumbarMode = false, isLightOn = false, isFlatButtonPressed = false, massageMode = false,
            isRunning = false, isMassageAvailable = true;
    private RemoteDeviceViewModel remoteDeviceViewModel;
    private HomeActivity activity;
    /**
     * Position of the bordered child of innerLayout, kept in 0..2. Outside the wave type,
     * intensity equals index + 1.
     */
    private int index = 0;
    /**
     * Minutes: 10, 20 or 30. It sets how many timer pairs startMassage queues and how long the
     * countdown lasts.
     */
    private int duration = 10;
    private int intensity = 1;
    /**
     * Only read for massage_type_4. The intensity handler cycles it 3 → 2 → 1 → 3.
     */
    private int waveIntensity = 3;
    /**
     * Holds a string resource id, which is what the switches compare. Its resolved text is what
     * gets saved in MassageStatus.
     */
    private int massageType = R.string.massage_type_1;
    /**
     * String resource shown in timerTextView whenever no countdown is running.
     */
    private int selectedDuration = R.string.timer_1;
    /**
     * Milliseconds left. Updated on every tick, stored in the saved MassageStatus, and set to zero
     * by stop and reset.
     */
    private long remainedTime = 0;
    private View parentView;
    private Toolbar toolbar;
    private Bed currentBed;
    private CountDownTimer countDownTimer;
    /**
     * Text such as "20 Minutes". It stays null until a duration is picked or restored, and
     * loadMassageStatus parses it back into duration.
     */
    private String durationString;
    /**
     * One Dialog serves both bottom sheets. Its content view is replaced each time a picker opens.
     */
    private Dialog dialog;
    //Camera Objects
    private CameraManager mCameraManager;
    /**
     * Set to false in onCreateView after initCameraForTorch and flipped on each flash tap. onPause
     * and onResume read it to switch the torch off and on again.
     */
    private Boolean isTorchOn;
    private String mCameraId;
    private CameraDevice mCameraDevice;
    /**
     * mBuilder and mSession are set only by the camera callbacks on the below-M path. On M and
     * later only mCameraId is filled in, and these two stay null when handed to
     * turnOnOrOffFlashLight.
     */
    private CaptureRequest.Builder mBuilder;
    private CameraCaptureSession mSession;


    /**
     * Setup order matters. activity must already be set by onAttach, because initLayout builds the
     * Dialog from it and camera setup uses it. Views are found before the view model gets this
     * fragment as its listener, since the callbacks touch those views. The saved massage state is
     * restored last, after innerLayout and the view model exist.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.remote_screen, container, false);
        // Each new view gets a fresh queue.
        keyCodeQueue = new ArrayList<>();

        toolbar = parentView.findViewById(R.id.toolbar);
        setToolBar();

        // loadMassageStatus later finds this bed in the stored list with indexOf, so it must be
        // read before that call.
        currentBed = SharedPreference.getInstance().getCurrentBed(getContext());

        initLayout(parentView);

        remoteDeviceViewModel = ViewModelProviders.of(this).get(RemoteDeviceViewModel.class);
        // The listener is set before the receiver is registered and the service is bound, so the
        // view model already has this fragment when those start.
        remoteDeviceViewModel.setListener(this);
        remoteDeviceViewModel.registerReceiver();
        remoteDeviceViewModel.bindService();

        //Flash initialization
        mCameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        // Depends on mCameraManager from the line above and on activity for permission checks.
        initCameraForTorch();
        // The torch starts off for every new view, whatever the previous one did.
        isTorchOn = false;

        // The lambdas use the views, the view model and mCameraManager, so the listeners are
        // attached only after all of them are set.
        setClickListeners();

        // With Bluetooth on, tryToConnect shows the progress icon and grays out the controls. With
        // it off, the Bluetooth-off layout with the restart button is shown.
        if (remoteDeviceViewModel.isBluetoothEnabled()) {
            tryToConnect();
        } else {
            showRemoteUI(false);
        }

        // Lets the activity deliver massage status updates to updateMassageLayoutViaTimer.
        activity.setMassageStatusListener(this);
        loadMassageStatus();

        return parentView;
    }

    /**
     * Looks up every control and prepares the shared Dialog as a white sheet at the bottom of the
     * screen. The sheet's content is set later by the duration and massage-type pickers.
     */
    private void initLayout(View view) {
        massageUpperLayout = view.findViewById(R.id.massage_upper_layout);
        massageLowerLayout = view.findViewById(R.id.massage_lower_layout);
        switchLayout = view.findViewById(R.id.switch_layout);
        durationLayout = view.findViewById(R.id.duration);
        massageTypeLayout = view.findViewById(R.id.massage_type);
        intensityLayout = view.findViewById(R.id.intensity_layout);
        innerLayout = view.findViewById(R.id.intensity);
        m1Layout = view.findViewById(R.id.m1_layout);
        m2Layout = view.findViewById(R.id.m2_layout);
        m3Layout = view.findViewById(R.id.m3_layout);
        bluetoothRestart = view.findViewById(R.id.bluetooth_restart);
        flatButton = view.findViewById(R.id.flat_button);
        uBButton = view.findViewById(R.id.under_bed_button);
        m1UpButton = view.findViewById(R.id.m1_up_button);
        m2UpButton = view.findViewById(R.id.m2_up_button);
        m3UpButton = view.findViewById(R.id.m3_up_button);
        m1DownButton = view.findViewById(R.id.m1_down_button);
        m2DownButton = view.findViewById(R.id.m2_down_button);
        m3DownButton = view.findViewById(R.id.m3_down_button);
        flashButton = view.findViewById(R.id.flash_button);
        menuButton = view.findViewById(R.id.menu_button);
        connectionButton = view.findViewById(R.id.connecting_bar);
        tiltButton = view.findViewById(R.id.tilt_button);
        systemSwitch = view.findViewById(R.id.system);
        massageSwitch = view.findViewById(R.id.massage);
        massageStartButton = view.findViewById(R.id.timer_button);
        m1ImageView = view.findViewById(R.id.m1_image);
        m2ImageView = view.findViewById(R.id.m2_image);
        m3ImageView = view.findViewById(R.id.m3_image);
        durationTextView = view.findViewById(R.id.duration_time);
        massageTextView = view.findViewById(R.id.massage_type_chose);
        timerTextView = view.findViewById(R.id.time);

        // System mode is the default (massageMode false), so the massage switch starts dimmed.
        massageSwitch.setAlpha(0.5f);
        // Needs a non-null activity, which onAttach sets only when the host is a HomeActivity.
        dialog = new Dialog(activity);
        // A window feature must be requested before any content view is set, and the pickers set
        // content later.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();

        // getWindow can return null. In that case the dialog keeps its default look and position.
        if (window != null) {
            WindowManager.LayoutParams wlp = window.getAttributes();
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            wlp.gravity = Gravity.BOTTOM;
            window.setAttributes(wlp);
        }

        dialog.setCancelable(true);
    }

    private void setClickListeners() {
        // Flash light
        flashButton.setOnClickListener(view -> {
            showDialog();
            isTorchOn = !isTorchOn;
            remoteDeviceViewModel.turnOnOrOffFlashLight(mCameraManager, mBuilder, mCameraId, mSession, isTorchOn);
            activity.vibrate();
        });

        // Flat button
        flatButton.setOnClickListener(view -> {
            activity.vibrate();

            // Flat ends a running massage on screen: the pickers are unlocked, the start button's
            // drawable is restored and isRunning is cleared.
            if (isRunning) {
                durationLayout.setEnabled(true);
                durationLayout.setAlpha(1f);
                massageTypeLayout.setEnabled(true);
                massageTypeLayout.setAlpha(1f);
                massageStartButton.setBackground(getResources().getDrawable(R.drawable.button_timer_ripple));
                isRunning = false;
            }

            // countDownTimer stays null until a massage has been started or restored. When it
            // exists, the display goes back to the chosen duration.
            if (countDownTimer != null) {
                countDownTimer.cancel();
                timerTextView.setText(selectedDuration);
            }

            remoteDeviceViewModel.sendDataToDevice(KeyCodes.Flat);

            // If the button is not pressed
            if (!isFlatButtonPressed) {
                // Send message to the BT to execute the order
                remoteDeviceViewModel.sendDataToDevice(KeyCodes.Flat);
                remoteDeviceViewModel.stopDataTransfer();
                // Both branches send the same Flat code and end the transfer. The only difference
                // is the value isFlatButtonPressed is left with.
                isFlatButtonPressed = true;
            } else {
                // Send message to the BT to execute the order
                remoteDeviceViewModel.sendDataToDevice(KeyCodes.Flat);
                remoteDeviceViewModel.stopDataTransfer();
                isFlatButtonPressed = false;
            }
        });

        // The same UBL code is sent whether isLightOn is true or false, and stopDataTransfer
        // follows. isLightOn only alternates with each tap.
        uBButton.setOnClickListener(view -> {
            activity.vibrate();

            if (!isLightOn) {
                // Send message to the BT to execute the order
                remoteDeviceViewModel.sendDataToDevice(KeyCodes.UBL);
                remoteDeviceViewModel.stopDataTransfer();
                isLightOn = true;
            } else {
                // Send message to the BT to execute the order
                remoteDeviceViewModel.sendDataToDevice(KeyCodes.UBL);
                remoteDeviceViewModel.stopDataTransfer();
                isLightOn = false;
            }
        });

        // M1 up button
        m1UpButton.setOnTouchListener((v, event) -> {
            // Hold pattern used by all motor and tilt buttons. ACTION_DOWN sends the code and
            // shows the pressed drawables, and ACTION_UP calls stopDataTransfer and restores them.
            // Returning true on DOWN is what makes the view receive the later UP. performClick is
            // called because the touch is consumed here.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    activity.vibrate();
                    m1UpButton.setBackground(getResources().getDrawable(R.drawable.button_up_fill));
                    m1ImageView.setBackground(getResources().getDrawable(R.drawable.back_head_up_pressed));
                    remoteDeviceViewModel.sendDataToDevice(KeyCodes.m1Out);
                    return true;
                case MotionEvent.ACTION_UP:
                    m1UpButton.setBackground(getResources().getDrawable(R.drawable.button_up));
                    m1ImageView.setBackground(getResources().getDrawable(R.drawable.back_head_up));
                    remoteDeviceViewModel.stopDataTransfer();
                    v.performClick();
                    return true;
                default:
                    break;
            }
            return false;
        });

        // M2 up button
        m2UpButton.setOnTouchListener((v, event) -> {
            // Same hold pattern, using m2Out and the leg/foot drawables.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    activity.vibrate();
                    m2UpButton.setBackground(getResources().getDrawable(R.drawable.button_up_fill));
                    m2ImageView.setBackground(getResources().getDrawable(R.drawable.leg_foot_up_pressed));
                    remoteDeviceViewModel.sendDataToDevice(KeyCodes.m2Out);
                    return true;
                case MotionEvent.ACTION_UP:
                    m2UpButton.setBackground(getResources().getDrawable(R.drawable.button_up));
                    m2ImageView.setBackground(getResources().getDrawable(R.drawable.leg_foot_up));
                    remoteDeviceViewModel.stopDataTransfer();
                    v.performClick();
                    return true;
                default:
                    break;
            }
            return false;
        });

        // M3 up button
        m3UpButton.setOnTouchListener((v, event) -> {
            // The M3 picture depends on lumbarMode, which setLumbar sets and hideM3 clears. The
            // code sent is the same in both modes.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    m3UpButton.setBackground(getResources().getDrawable(R.drawable.button_up_fill));
                    if (lumbarMode) {
                        m3ImageView.setBackground(getResources().getDrawable(R.drawable.lumbar_pressed));
                    } else {
                        m3ImageView.setBackground(getResources().getDrawable(R.drawable.flat_pressed));
                    }
                    remoteDeviceViewModel.sendDataToDevice(KeyCodes.m3m4Out);
                    activity.vibrate();
                    return true;
                case MotionEvent.ACTION_UP:
                    m3UpButton.setBackground(getResources().getDrawable(R.drawable.button_up));
                    if (lumbarMode) {
                        m3ImageView.setBackground(getResources().getDrawable(R.drawable.lumbar));
                    } else {
                        m3ImageView.setBackground(getResources().getDrawable(R.drawable.flat));
                    }
                    remoteDeviceViewModel.stopDataTransfer();
                    v.performClick();
                    return true;
                default:
                    break;
            }
            return false;
        });

        // M1 down button
        m1DownButton.setOnTouchListener((v, event) -> {
            // The down buttons reuse the same picture as their up buttons; only the arrow drawable
            // and the key code differ.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    m1DownButton.setBackground(getResources().getDrawable(R.drawable.button_down_fill));
                    m1ImageView.setBackground(getResources().getDrawable(R.drawable.back_head_up_pressed));
                    remoteDeviceViewModel.sendDataToDevice(KeyCodes.m1In);
                    activity.vibrate();
                    return true;
                case MotionEvent.ACTION_UP:
                    m1DownButton.setBackground(getResources().getDrawable(R.drawable.button_down));
                    m1ImageView.setBackground(getResources().getDrawable(R.drawable.back_head_up));
                    v.performClick();
                    remoteDeviceViewModel.stopDataTransfer();
                    return true;
                default:
                    break;
            }
            return false;
        });

        // M2 down button
        m2DownButton.setOnTouchListener((v, event) -> {
            // Same hold pattern with m2In.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    m2DownButton.setBackground(getResources().getDrawable(R.drawable.button_down_fill));
                    m2ImageView.setBackground(getResources().getDrawable(R.drawable.leg_foot_up_pressed));
                    remoteDeviceViewModel.sendDataToDevice(KeyCodes.m2In);
                    activity.vibrate();
                    return true;
                case MotionEvent.ACTION_UP:
                    m2DownButton.setBackground(getResources().getDrawable(R.drawable.button_down));
                    m2ImageView.setBackground(getResources().getDrawable(R.drawable.leg_foot_up));
                    remoteDeviceViewModel.stopDataTransfer();
                    v.performClick();
                    return true;
                default:
                    break;
            }
            return false;
        });

        // M3 down button
        m3DownButton.setOnTouchListener((v, event) -> {
            // Same pattern with m3m4In; lumbarMode again chooses between the lumbar and flat
            // drawables.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setBackground(getResources().getDrawable(R.drawable.button_down_fill));
                    if (lumbarMode) {
                        m3ImageView.setBackground(getResources().getDrawable(R.drawable.lumbar_pressed));
                    } else {
                        m3ImageView.setBackground(getResources().getDrawable(R.drawable.flat_pressed));
                    }
                    remoteDeviceViewModel.sendDataToDevice(KeyCodes.m3m4In);
                    activity.vibrate();
                    return true;
                case MotionEvent.ACTION_UP:
                    m3DownButton.setBackground(getResources().getDrawable(R.drawable.button_down));
                    if (lumbarMode) {
                        m3ImageView.setBackground(getResources().getDrawable(R.drawable.lumbar));
                    } else {
                        m3ImageView.setBackground(getResources().getDrawable(R.drawable.flat));
                    }
                    remoteDeviceViewModel.stopDataTransfer();
                    v.performClick();
                    return true;
                default:
                    break;
            }
            return false;
        });

        // Tilt button
        tiltButton.setOnTouchListener((v, event) -> {
            // Tilt sends its code on press and stops on release. grayOutRemoteUI also puts back
            // the unpressed drawable.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    remoteDeviceViewModel.sendDataToDevice(KeyCodes.tilt);
                    tiltButton.setBackground(getResources().getDrawable(R.drawable.tilt_button_pressed));
                    activity.vibrate();
                    return true;
                case MotionEvent.ACTION_UP:
                    remoteDeviceViewModel.stopDataTransfer();
                    tiltButton.setBackground(getResources().getDrawable(R.drawable.tilt_button));
                    tiltButton.performClick();
                    return true;
                default:
                    break;
            }
            return false;
        });

        // Request code 1 is not handled in this class. When the system prompt closes, onResume
        // re-checks Bluetooth and connects if it is now on.
        bluetoothRestart.setOnClickListener(view -> {
            Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBluetooth, 1);
        });

        // Menu button
        menuButton.setOnClickListener(view -> {
            // Save current bed info
            saveCurrentBed(null);
            // Massage state is saved before leaving the screen, then removeHandler is called on
            // the view model before the beds screen replaces this fragment.
            BedsManagementFragment bedsManagementFragment = new BedsManagementFragment();
            remoteDeviceViewModel.removeHandler();
            activity.replaceFragment(bedsManagementFragment, null);
        });

        // The connection icon and the toolbar behave the same. When not connected, a tap retries
        // the connection; once connected, the toolbar is disabled so further taps are ignored.
        connectionButton.setOnClickListener(view -> {
            if (!remoteDeviceViewModel.isDeviceConnected()) {
                tryToConnect();
                toolbar.setEnabled(true);
            } else {
                toolbar.setEnabled(false);
            }
        });

        toolbar.setOnClickListener(view -> {
            if (!remoteDeviceViewModel.isDeviceConnected()) {
                tryToConnect();
                toolbar.setEnabled(true);
            } else {
                toolbar.setEnabled(false);
            }
        });

        // massageMode is cleared before setMassageUIVisibility because showRemoteUI(true) reads it
        // to decide whether to show the motor controls.
        systemSwitch.setOnClickListener(view -> {
            massageMode = false;
            systemSwitch.setAlpha(1f);
            massageSwitch.setAlpha(0.5f);
            setMassageUIVisibility(false);
        });

        // massageMode is set first so any later hideFlashButton or setLumbar call leaves the
        // massage layout alone.
        massageSwitch.setOnClickListener(view -> {
            massageMode = true;
            massageSwitch.setAlpha(1f);
            systemSwitch.setAlpha(0.5f);
            setMassageUIVisibility(true);
        });

        // Each opening inflates a fresh sheet, so the choice listeners are attached again every
        // time. The minimum width is set to the screen width so the sheet fills the bottom edge.
        // Inflating with parentView only gives layout parameters; the view is not attached to it.
        durationLayout.setOnClickListener(view -> {
            //** Once clicking on this layout it will pop up a dialog **//

            // This refers to the view of the layout
            final View layoutToBeShown = getLayoutInflater().inflate(R.layout.duration_bottom_dialog,
                    (ViewGroup) parentView, false);

            // Calculate the screen width
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // Setting the dialog content to the width of the screen
            layoutToBeShown.setMinimumWidth(screenWidth);
            // Setting the content to be the layout created above
            dialog.setContentView(layoutToBeShown);
            // Show the dialog
            dialog.show();
            // Clicked button if on the first choice
            bottomSheetChoice1 = layoutToBeShown.findViewById(R.id.minutes_10);
            // Clicked button if on the second choice
            bottomSheetChoice2 = layoutToBeShown.findViewById(R.id.minutes_20);
            // Clicked button if on the third choice
            bottomSheetChoice3 = layoutToBeShown.findViewById(R.id.minutes_30);
            // Dismiss button
            bottomSheetDismiss = layoutToBeShown.findViewById(R.id.dismiss);

            // Clicked button if on the first choice
            bottomSheetChoice1.setOnClickListener(v -> {
                // Choosing 20 instead gives "20 Minutes", two timer pairs in startMassage and a
                // 1,200,000 ms countdown.
                duration = 10;
                durationString = duration + " Minutes";
                durationTextView.setText(durationString);
                timerTextView.setText(R.string.timer_1);
                selectedDuration = R.string.timer_1;
                // Dismiss the dialog
                dialog.dismiss();
            });

            // Clicked button if on the second choice
            bottomSheetChoice2.setOnClickListener(v -> {
                duration = 20;
                durationString = duration + " Minutes";
                durationTextView.setText(durationString);
                timerTextView.setText(R.string.timer_2);
                selectedDuration = R.string.timer_2;
                // Dismiss the dialog
                dialog.dismiss();
            });

            // Clicked button if on the third choice
            bottomSheetChoice3.setOnClickListener(v -> {
                duration = 30;
                durationString = duration + " Minutes";
                durationTextView.setText(durationString);
                timerTextView.setText(R.string.timer_3);
                selectedDuration = R.string.timer_3;
                // Dismiss the dialog
                dialog.dismiss();
            });

            bottomSheetDismiss.setOnClickListener(v -> dialog.dismiss());
        });

        // Types 1 to 3 re-enable the intensity picker. The wave type fixes intensity at 3 and
        // disables the picker until startMassage turns it back on.
        massageTypeLayout.setOnClickListener(view -> {
            //** Once clicking on this layout it will pop up a dialog **//

            // This refers to the view of the layout
            final View layoutToBeShown = getLayoutInflater().inflate(R.layout.massage_type_layout,
                    (ViewGroup) parentView, false);

            // Calculate the screen width
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // Setting the dialog content to the width of the screen
            layoutToBeShown.setMinimumWidth(screenWidth);
            // Setting the content to be the layout created above
            dialog.setContentView(layoutToBeShown);
            // Show the dialog
            dialog.show();
            // Clicked button if on the first choice
            bottomSheetChoice1 = layoutToBeShown.findViewById(R.id.head);
            // Clicked button if on the second choice
            bottomSheetChoice2 = layoutToBeShown.findViewById(R.id.feet);
            // Clicked button if on the third choice
            bottomSheetChoice3 = layoutToBeShown.findViewById(R.id.head_feet);
            // Clicked button if on the fourth choice
            bottomSheetChoice4 = layoutToBeShown.findViewById(R.id.wave);
            // Dismiss button
            bottomSheetDismiss = layoutToBeShown.findViewById(R.id.dismiss);

            // Dismiss button
            bottomSheetDismiss.setOnClickListener(v -> dialog.dismiss());

            // Clicked button if on the first choice
            bottomSheetChoice1.setOnClickListener(v -> {
                massageTextView.setText(R.string.massage_type_1);
                massageType = R.string.massage_type_1;
                intensityLayout.setAlpha(1f);
                intensityLayout.setEnabled(true);
                // Dismiss the dialog
                dialog.dismiss();
            });

            // Clicked button if on the second choice
            bottomSheetChoice2.setOnClickListener(v -> {
                massageTextView.setText(R.string.massage_type_2);
                massageType = R.string.massage_type_2;
                intensityLayout.setAlpha(1f);
                intensityLayout.setEnabled(true);
                // Dismiss the dialog
                dialog.dismiss();
            });
            // Clicked button if on the third choice
            bottomSheetChoice3.setOnClickListener(v -> {
                massageTextView.setText(R.string.massage_type_3);
                massageType = R.string.massage_type_3;
                intensityLayout.setAlpha(1f);
                intensityLayout.setEnabled(true);
                // Dismiss the dialog
                dialog.dismiss();
            });
            // Clicked button if on the fourth choice
            bottomSheetChoice4.setOnClickListener(v -> {
                massageTextView.setText(R.string.massage_type_4);
                massageType = R.string.massage_type_4;
                // The old border is cleared before index moves, so only one child stays
                // highlighted.
                innerLayout.getChildAt(index).setBackground(null);
                index = 2;
                intensity = 3;
                innerLayout.getChildAt(index).setBackground(getResources().getDrawable(R.drawable.layout_border));
                intensityLayout.setAlpha(0.5f);
                intensityLayout.setEnabled(false);
                // and Dismiss the dialog
                dialog.dismiss();
            });
        });

        // Each tap moves the highlight 0 → 1 → 2 → 0. For example, index 2 pre-increments to 3, 3
        // % 3 is 0, and intensity becomes 1. When idle, only the value for the next startMassage
        // changes.
        intensityLayout.setOnClickListener(view -> {
            innerLayout.getChildAt(index).setBackground(null);
            index = ++index % 3;
            intensity = index + 1;

            // While running, types 1 to 3 post a Plus code for levels 2 and 3. Wrapping back to
            // level 1 stops the massage instead.
            if (isRunning) {
                switch (massageType) {
                    case R.string.massage_type_1:

                        switch (intensity) {
                            case 1:
                                // Clears every pending post on the shared handler and locks the
                                // picker, so further taps cannot queue sends before the stop runs
                                // 250 ms later. countDownTimer is non-null here because isRunning
                                // is only set where a timer is created.
                                handler.removeCallbacksAndMessages(null);
                                intensityLayout.setEnabled(false);
                                handler.postDelayed(() -> {
                                    countDownTimer.cancel();
                                    stopMassage();
                                    intensityLayout.setEnabled(true);
                                }, 250);
                                break;
                            case 2:
                                handler.postDelayed(() -> remoteDeviceViewModel.sendMassageDataToDevice
                                        (KeyCodes.massageHeadPlus), 500);
                                break;
                            case 3:
                                handler.postDelayed(() -> remoteDeviceViewModel.sendMassageDataToDevice
                                        (KeyCodes.massageHeadPlus), 750);
                                break;
                        }
                        break;

                    case R.string.massage_type_2:
                        switch (intensity) {
                            case 1:
                                handler.removeCallbacksAndMessages(null);
                                intensityLayout.setEnabled(false);
                                handler.postDelayed(() -> {
                                    countDownTimer.cancel();
                                    stopMassage();
                                    intensityLayout.setEnabled(true);
                                }, 250);
                                break;
                            case 2:
                                handler.postDelayed(() -> remoteDeviceViewModel.sendMassageDataToDevice
                                        (KeyCodes.massageFeetPlus), 500);
                                break;
                            case 3:
                                handler.postDelayed(() -> remoteDeviceViewModel.sendMassageDataToDevice
                                        (KeyCodes.massageFeetPlus), 750);
                                break;
                        }
                        break;

                    case R.string.massage_type_3:
                        switch (intensity) {
                            case 1:
                                handler.removeCallbacksAndMessages(null);
                                intensityLayout.setEnabled(false);
                                handler.postDelayed(() -> {
                                    countDownTimer.cancel();
                                    stopMassage();
                                    intensityLayout.setEnabled(true);
                                }, 250);
                                break;
                            case 2:
                                // For the combined type, a head code and then a feet code are
                                // posted 250 ms apart.
                                handler.postDelayed(() -> remoteDeviceViewModel.sendMassageDataToDevice
                                        (KeyCodes.massageHeadPlus), 500);
                                handler.postDelayed(() -> remoteDeviceViewModel.sendMassageDataToDevice
                                        (KeyCodes.massageFeetPlus), 750);
                                break;
                            case 3:
                                handler.postDelayed(() -> remoteDeviceViewModel.sendMassageDataToDevice
                                        (KeyCodes.massageHeadPlus), 1000);
                                handler.postDelayed(() -> remoteDeviceViewModel.sendMassageDataToDevice
                                        (KeyCodes.massageFeetPlus), 1250);
                                break;
                        }
                        break;

                    case R.string.massage_type_4:
                        // The wave type switches on waveIntensity rather than the new index, and
                        // each case then overwrites both. Trace: level 3 posts massageWave and
                        // moves to child 1 and level 2. Level 2 posts massageWaveNew twice and
                        // moves to child 0 and level 1. Level 1 stops and returns to child 2 and
                        // level 3.
                        switch (waveIntensity) {
                            case 1:
                                handler.removeCallbacksAndMessages(null);
                                intensityLayout.setEnabled(false);
                                handler.postDelayed(() -> {
                                    countDownTimer.cancel();
                                    stopMassage();
                                }, 300);
                                // stopMassage disables the picker for the wave type, so it is not
                                // re-enabled here.
                                index = 2;
                                waveIntensity = 3;
                                break;
                            case 2:
                                handler.postDelayed(() -> remoteDeviceViewModel.sendMassageDataToDevice
                                        (KeyCodes.massageWaveNew), 600);
                                handler.postDelayed(() -> remoteDeviceViewModel.sendMassageDataToDevice
                                        (KeyCodes.massageWaveNew), 1000);
                                index = 0;
                                waveIntensity = 1;
                                break;
                            case 3:
                                handler.postDelayed(() -> remoteDeviceViewModel.sendMassageDataToDevice
                                        (KeyCodes.massageWave), 300);
                                index = 1;
                                waveIntensity = 2;
                                break;
                        }
                        break;
                }
            }

            // Borders whichever index is final, which may be the one the wave cases overwrote.
            innerLayout.getChildAt(index).setBackground(getResources().getDrawable(R.drawable.layout_border));
        });

        // The button is disabled for the 200 ms before start or stop runs, so a double tap cannot
        // start twice. The stop branch cancels countDownTimer, which exists whenever isRunning is
        // true.
        massageStartButton.setOnClickListener(view -> {
            // if the massage is not in running
            if (!isRunning) {
                // Start the massage after a short delay
                massageStartButton.setEnabled(false);
                handler.postDelayed(() -> {
                    startMassage();
                    massageStartButton.setEnabled(true);
                }, 200);
            } else {
                // Stop the timer and the massage after a short delay
                massageStartButton.setEnabled(false);
                handler.postDelayed(() -> {
                    countDownTimer.cancel();
                    stopMassage();
                    massageStartButton.setEnabled(true);
                }, 200);
            }
        });
    }

    /**
     * Builds the code queue. It starts with disobeyStandbyTime, adds a
     * timerAllOff/disobeyStandbyTime pair for each 10 minutes, then the type and intensity codes.
     * For example, 20 minutes, type 1, intensity 2 gives 7 codes: standby, off, standby, off,
     * standby, massageHead, massageHeadMinus.
     */
    private void startMassage() {
        // Start updating massage layout.
        updateMassageLayout(true);

        // Cleared so codes from an earlier start are not queued again.
        keyCodeQueue.clear();
        keyCodeQueue.add(KeyCodes.disobeyStandbyTime);

        // One timer / standby key code pair for every 10 minutes of the chosen duration
        for (int i = 0; i < duration / 10; i++) {
            keyCodeQueue.add(KeyCodes.timerAllOff);
            keyCodeQueue.add(KeyCodes.disobeyStandbyTime);
        }

        switch (massageType) {
            case R.string.massage_type_1:
                switch (intensity) {
                    case 1:
                        keyCodeQueue.add(KeyCodes.massageHeadPlus);
                        break;
                    case 2:
                        keyCodeQueue.add(KeyCodes.massageHead);
                        keyCodeQueue.add(KeyCodes.massageHeadMinus);
                        break;
                    case 3:
                        keyCodeQueue.add(KeyCodes.massageHead);
                        break;
                }
                break;
            case R.string.massage_type_2:
                switch (intensity) {
                    case 1:
                        keyCodeQueue.add(KeyCodes.massageFeetPlus);
                        break;
                    case 2:
                        keyCodeQueue.add(KeyCodes.massageFeet);
                        keyCodeQueue.add(KeyCodes.massageFeetMinus);
                        break;
                    case 3:
                        keyCodeQueue.add(KeyCodes.massageFeet);
                        break;
                }
                break;
            case R.string.massage_type_3:
                switch (intensity) {
                    case 1:
                        keyCodeQueue.add(KeyCodes.massageHeadPlus);
                        keyCodeQueue.add(KeyCodes.massageFeetPlus);
                        break;
                    case 2:
                        keyCodeQueue.add(KeyCodes.massageFeetPlus);
                        keyCodeQueue.add(KeyCodes.massageHeadPlus);
                        keyCodeQueue.add(KeyCodes.massageFeetMinus);
                        keyCodeQueue.add(KeyCodes.massageHeadMinus);
                        keyCodeQueue.add(KeyCodes.massageFeetPlus);
                        keyCodeQueue.add(KeyCodes.massageHeadPlus);
                        break;
                    case 3:
                        keyCodeQueue.add(KeyCodes.massageHead);
                        keyCodeQueue.add(KeyCodes.massageFeet);
                        break;
                }
                break;
            case R.string.massage_type_4:
                // The picker is disabled while the wave type is idle; it is enabled so intensity
                // can change during the run.
                intensityLayout.setEnabled(true);
                intensityLayout.setAlpha(1f);
                keyCodeQueue.add(KeyCodes.disobeyStandbyTime);
                keyCodeQueue.add(KeyCodes.massageWaveNew);
                keyCodeQueue.add(KeyCodes.massageWave);
                break;
        }

        // The view model receives the whole queue only after every code has been added.
        remoteDeviceViewModel.setKeyCodeQueue(keyCodeQueue);
    }

    /**
     * Called through MassageStatusListener. The given status is saved into the bed, any countdown
     * is cancelled and every intensity border cleared, then loadMassageStatus rebuilds the screen.
     * A new countdown starts only if the saved remaining time is non-zero.
     */
    @Override
    public void updateMassageLayoutViaTimer(boolean fromTimer, MassageStatus status) {
        saveCurrentBed(status);
        if (countDownTimer != null) {
            countDownTimer.cancel();
            for (int i = 0; i < innerLayout.getChildCount(); i++) {
                innerLayout.getChildAt(i).setBackground(null);
            }
        }
        loadMassageStatus();
    }

    /**
     * With start true, a countdown of duration minutes is created and the duration and type
     * pickers are locked. With false, they are unlocked and the start button drawable is restored.
     * Any earlier timer is not cancelled here.
     */
    public void updateMassageLayout(boolean start) {
        isRunning = start;

        if (start) {
            // 10 minutes gives 600,000 ms with one tick per second. The cast makes the product
            // long.
            countDownTimer = new CountDownTimer((long) duration * 60 * 1000, 1000) {
                public void onTick(long millisUntilFinished) {
                    remainedTime = millisUntilFinished;

                    //milliSeconds to minutes and seconds
                    String minutes = String.format(Locale.US, "%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished));
                    String seconds = String.format(Locale.US, "%02d", TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60);

                    timerTextView.setText(String.format("%s:%s", minutes, seconds));
                }

                public void onFinish() {
                    // Resets the screen when any one of the three checks passes. No massageStop
                    // code is sent from here.
                    if (activity != null || isAdded() || getContext() != null) {
                        resetMassageUI();
                    }
                }
            }.start();

            durationLayout.setEnabled(false);
            durationLayout.setAlpha(0.5f);
            massageTypeLayout.setEnabled(false);
            massageTypeLayout.setAlpha(0.5f);
            massageStartButton.setBackground(getResources().getDrawable(R.drawable.button_timer_running));
        } else {
            durationLayout.setEnabled(true);
            durationLayout.setAlpha(1f);
            massageTypeLayout.setEnabled(true);
            massageTypeLayout.setAlpha(1f);
            massageStartButton.setBackground(getResources().getDrawable(R.drawable.button_timer_ripple));
        }
    }

    /**
     * Sends massageStop and puts the screen back to idle. Callers cancel the countdown first. For
     * the wave type, the idle defaults are restored: child 2, intensity and wave level 3, picker
     * disabled.
     */
    private void stopMassage() {
        remainedTime = 0;
        // Stop the massage
        remoteDeviceViewModel.sendMassageDataToDevice(KeyCodes.massageStop);

        // Reset processing variables
        isRunning = false;
        updateMassageLayout(false);

        // reset countdown
        timerTextView.setText(selectedDuration);

        if (massageType == R.string.massage_type_4) {
            innerLayout.getChildAt(index).setBackground(null);
            index = 2;
            intensity = 3;
            waveIntensity = 3;
            innerLayout.getChildAt(index).setBackground(getResources().getDrawable(R.drawable.layout_border));
            intensityLayout.setAlpha(0.5f);
            intensityLayout.setEnabled(false);
        }
    }

    /**
     * Same reset as stopMassage but sends nothing. It runs when a countdown ends on its own.
     */
    private void resetMassageUI() {
        remainedTime = 0;
        // Reset processing variables
        isRunning = false;
        updateMassageLayout(false);

        // reset countdown
        timerTextView.setText(selectedDuration);

        if (massageType == R.string.massage_type_4) {
            innerLayout.getChildAt(index).setBackground(null);
            index = 2;
            intensity = 3;
            waveIntensity = 3;
            innerLayout.getChildAt(index).setBackground(getResources().getDrawable(R.drawable.layout_border));
            intensityLayout.setAlpha(0.5f);
            intensityLayout.setEnabled(false);
        }
    }

    /**
     * Massage mode hides the motor, flat and tilt controls and shows the massage layouts. System
     * mode goes through showRemoteUI(true), which shows the motors again and calls loadUI so
     * per-bed hide callbacks apply once more.
     */
    private void setMassageUIVisibility(boolean isMassage) {
        if (isMassage) {
            flatButton.setVisibility(View.GONE);
            tiltButton.setVisibility(View.GONE);
            flashButton.setVisibility(View.VISIBLE);
            m1Layout.setVisibility(View.GONE);
            m2Layout.setVisibility(View.GONE);
            m3Layout.setVisibility(View.GONE);
            massageUpperLayout.setVisibility(View.VISIBLE);
            massageLowerLayout.setVisibility(View.VISIBLE);
            massageStartButton.setVisibility(View.VISIBLE);
        } else {
            showRemoteUI(true);
            massageUpperLayout.setVisibility(View.GONE);
            massageLowerLayout.setVisibility(View.GONE);
            massageStartButton.setVisibility(View.GONE);
        }
    }

    /**
     * The stored current bed must exist; its name becomes the toolbar title. currentBed is
     * refreshed too.
     */
    public void setToolBar() {
        TextView bedName = toolbar.findViewById(R.id.bed_name);
        currentBed = SharedPreference.getInstance().getCurrentBed(getContext());
        bedName.setText(currentBed.getName());
    }

    /**
     * Below Android M the camera is opened with camera2 and a preview session, requesting CAMERA
     * first if it is not granted. On M and later only the first camera id is stored. An empty id
     * list would throw there.
     */
    public void initCameraForTorch() {
        try {
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(activity,
                        android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 1);
                } else
                    initOldVersionCamera();
            } else {
                mCameraId = mCameraManager.getCameraIdList()[0];
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public void initOldVersionCamera() throws CameraAccessException {
        // The camera is opened only if the view model reports a flash. If the permission is
        // still missing, it is requested instead, and onRequestPermissionsResult retries this
        // method.
        if (remoteDeviceViewModel.isFlashAvailable(mCameraManager)) {
            if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 1);
                return;
            }
            // With a null Handler, the state callbacks arrive on the calling thread's looper.
            // onOpened builds the request and session, and onConfigured starts the repeating
            // request.
            mCameraManager.openCamera("0", new MyCameraDeviceStateCallback(), null);

        } else {
            Toast.makeText(activity, "Flash not available", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Request code 1 is used only for CAMERA here. An empty or denied result shows a toast and no
     * camera is opened.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // If request is cancelled, the result arrays are empty.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    initOldVersionCamera();
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }

            } else {
                Toast.makeText(activity, "Permission is not granted", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Saves massage state and switches the torch off while the screen is away.
     */
    @Override
    public void onPause() {
        super.onPause();
        Bed tempBed = SharedPreference.getInstance().getCurrentBed(activity);
        // Saves only if the stored current bed still has this screen's bed name, so a bed chosen
        // elsewhere in the meantime does not receive this state.
        if (currentBed.getName().equals(tempBed.getName())) {
            // Save current bed info
            saveCurrentBed(null);
        }
        // The torch goes out while the screen is away; isTorchOn stays, so onResume lights it again.
        if (isTorchOn) {
            remoteDeviceViewModel.turnOnOrOffFlashLight(mCameraManager, mBuilder, mCameraId, mSession, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The countdown and the delayed sends end with the screen; onPause has saved the massage
        // state for the next one.
        handler.removeCallbacksAndMessages(null);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Guarded because the view model is created in onCreateView, which may not have run.
        if (remoteDeviceViewModel != null) {
            remoteDeviceViewModel.unregisterReceiver();
            remoteDeviceViewModel.disconnect();
        }
        // Releases the camera session and device if the below-M path opened them.
        close();
    }

    /**
     * Reloads the current bed and gives it a status. That is either the one passed in, or one
     * built from the fields with a "dd/MM/yy HH:mm:ss" time in the English locale. The bed then
     * replaces its entry in the stored list, matched by Bed equality. Without a match the list is
     * saved unchanged.
     */
    private void saveCurrentBed(MassageStatus status) {
        currentBed = SharedPreference.getInstance().getCurrentBed(activity);
        String currentDateTimeString = new SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.ENGLISH).format(
                new Date());

        if (status != null) {
            // Status handed over by the massage timer callback.
            currentBed.setMassageStatus(status);
        } else {
            // Build the status from the current massage state.
            currentBed.setMassageStatus(new MassageStatus(currentDateTimeString, remainedTime, intensity,
                    waveIntensity, durationString, getResources().getString(massageType)));
        }

        ArrayList<Bed> currentBeds = SharedPreference.getInstance().loadBeds(activity);
        int indexBed = currentBeds.indexOf(currentBed);
        if (indexBed != -1) {
            currentBeds.set(indexBed, currentBed);
        }
        SharedPreference.getInstance().saveBeds(activity, currentBeds);
    }

    /**
     * Restores a running massage from the stored bed. currentBed must be in the stored list, or
     * get(-1) throws. With no status or zero remaining time, the screen stays idle.
     */
    private void loadMassageStatus() {
        ArrayList<Bed> tempArray = SharedPreference.getInstance().loadBeds(activity);
        currentBed = tempArray.get(tempArray.indexOf(currentBed));

        MassageStatus status = (currentBed).getMassageStatus();
        if (status != null) {
            Log.i("Massage Status 1: ", String.valueOf(status.getRemainedTime()));
            // A timer status stores minutes, so 5 becomes 300,000 ms. Any other non-zero value is
            // recalculated by the view model from the bed and the stored value.
            if (status.isTimer()) {
                remainedTime = status.getRemainedTime() * 60 * 1000;
            } else if (status.getRemainedTime() != 0) {
                remainedTime = remoteDeviceViewModel.reCalculateRemainedTime(currentBed, status.getRemainedTime());
            }
            Log.i("Massage Status 2: ", String.valueOf(remainedTime));
            // Tests the stored value, not the converted one. If remainedTime ends at zero or
            // below, the countdown finishes at once and resetMassageUI runs.
            if (status.getRemainedTime() != 0) {
                isRunning = true;
                durationString = status.getDurationText();
                intensity = status.getIntensity();
                // index comes from intensity unless a wave level other than 3 was saved. For
                // example, intensity 2 with wave 3 gives index 1, while wave 1 gives index 0.
                index = intensity - 1;
                waveIntensity = status.getWaveIntensityLevel();
                if (waveIntensity != 3) {
                    index = waveIntensity - 1;
                }
                // Only child 0 is cleared here. updateMassageLayoutViaTimer clears all children
                // before calling in.
                innerLayout.getChildAt(0).setBackground(null);
                innerLayout.getChildAt(index).setBackground(getResources().getDrawable(R.drawable.layout_border));

                // Saved text that matches none of the four types leaves massageType unchanged,
                // though the text view still shows the saved text.
                String savedMassageType = status.getMassageType();
                if (savedMassageType != null) {
                    if (savedMassageType.equals(getResources().getString(R.string.massage_type_1))) {
                        massageType = R.string.massage_type_1;
                    } else if (savedMassageType.equals(getResources().getString(R.string.massage_type_2))) {
                        massageType = R.string.massage_type_2;
                    } else if (savedMassageType.equals(getResources().getString(R.string.massage_type_3))) {
                        massageType = R.string.massage_type_3;
                    } else if (savedMassageType.equals(getResources().getString(R.string.massage_type_4))) {
                        massageType = R.string.massage_type_4;
                    }
                }
                massageTextView.setText(savedMassageType);

                // "20 Minutes" maps to timer_2 and 20. A null or unknown string falls back to 10
                // minutes and timer_1.
                if (durationString == null) {
                    selectedDuration = R.string.timer_1;
                    duration = 10;
                    durationString = "10 Minutes";
                } else {
                    switch (durationString) {
                        case "10 Minutes":
                            selectedDuration = R.string.timer_1;
                            duration = 10;
                            break;
                        case "20 Minutes":
                            selectedDuration = R.string.timer_2;
                            duration = 20;
                            break;
                        case "30 Minutes":
                            selectedDuration = R.string.timer_3;
                            duration = 30;
                            break;
                        default:
                            selectedDuration = R.string.timer_1;
                            duration = 10;
                            break;
                    }
                }
                durationTextView.setText(durationString);

                durationLayout.setEnabled(false);
                durationLayout.setAlpha(0.5f);
                massageTypeLayout.setEnabled(false);
                massageTypeLayout.setAlpha(0.5f);
                massageStartButton.setBackground(getResources().getDrawable(R.drawable.button_timer_running));
                // Counts down only the remaining milliseconds, so 300,000 first shows 05:00, and
                // ticks keep remainedTime current for the next save.
                countDownTimer = new CountDownTimer(remainedTime, 1000) {
                    public void onTick(long millisUntilFinished) {
                        remainedTime = millisUntilFinished;
                        //milliSeconds to minutes and seconds
                        String minutes = String.format(Locale.US, "%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished));
                        String seconds = String.format(Locale.US, "%02d", TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60);
                        timerTextView.setText(String.format("%s:%s", minutes, seconds));
                    }

                    public void onFinish() {
                        if (activity != null || isAdded() || getContext() != null) {
                            resetMassageUI();
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Closes the session and then the device, and only when the camera callbacks created both.
     */
    private void close() {
        if (null != mCameraDevice) {
            if (mSession != null) {
                mSession.close();
                mCameraDevice.close();
                mCameraDevice = null;
                mSession = null;
            }
        }
    }

    /**
     * Called by the view model to match the bed's features.
     */
    @Override
    public void hideM1() {
        m1Layout.setVisibility(View.GONE);
    }

    @Override
    public void hideM2() {
        m2Layout.setVisibility(View.GONE);
    }

    /**
     * Without M3, the lumbar drawables no longer apply.
     */
    @Override
    public void hideM3() {
        m3Layout.setVisibility(View.GONE);
        lumbarMode = false;
    }

    @Override
    public void hideFlat() {
        flatButton.setVisibility(View.GONE);
    }

    /**
     * Shows M3 with the lumbar picture only outside massage mode, but always records lumbar so
     * later M3 presses use lumbar drawables.
     */
    @Override
    public void setLumbar() {
        if (!massageMode) {
            m3Layout.setVisibility(View.VISIBLE);
            m3ImageView.setBackground(getResources().getDrawable(R.drawable.lumbar));
        }
        lumbarMode = true;
    }

    @Override
    public void hideUBB() {
        uBButton.setVisibility(View.GONE);
    }

    /**
     * The flash button takes the tilt button's place.
     */
    @Override
    public void hideTilt() {
        tiltButton.setVisibility(View.GONE);
        flashButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideFlashButton() {
        // In massage mode the flash button stays, since the massage layout shows it.
        if (!massageMode) {
            flashButton.setVisibility(View.GONE);
        }
    }

    /**
     * INVISIBLE keeps the switch's space in the layout. The flag keeps setEnabledRemoteUI from
     * showing the switch again.
     */
    @Override
    public void hideSwitchLayout() {
        switchLayout.setVisibility(View.INVISIBLE);
        isMassageAvailable = false;
    }

    /**
     * loadUI reapplies the bed's feature callbacks first. Then, with Bluetooth on, the fragment
     * either connects or unlocks the controls and shows the connected icon. A torch that was on
     * before onPause is lit again.
     */
    @Override
    public void onResume() {
        remoteDeviceViewModel.loadUI(currentBed);
        if (remoteDeviceViewModel.isBluetoothEnabled()) {
            if (!remoteDeviceViewModel.isDeviceConnected()) {
                tryToConnect();
            } else {
                setEnabledRemoteUI();
                showConnectedIcon();
            }
        } else {
            showRemoteUI(false);
        }
        if (isTorchOn) {
            remoteDeviceViewModel.turnOnOrOffFlashLight(mCameraManager, mBuilder, mCameraId, mSession, true);
        }
        super.onResume();
    }

    /**
     * activity stays null unless the host is a HomeActivity, and onCreateView relies on it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HomeActivity) {
            activity = (HomeActivity) context;
        }
    }

    /**
     * Shows an error dialog if the device has no flash light.
     */
    private void showDialog() {

        //Check if device supports flash light or not
        boolean hasFlash = activity.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        // Only warns. The flash tap still flips isTorchOn and calls the view model.
        if (!hasFlash) {
            AlertDialog alert = new AlertDialog.Builder(activity).create();
            alert.setTitle("Error");
            alert.setMessage("Your device doesn't support flash light!");
            alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (dialog, which) -> dialog.dismiss());
            alert.show();

        }
    }

    /**
     * Changes between remote layout and bluetooth error layout
     * When the bluetooth is off, show bluetooth off button and hide all buttons
     * Otherwise show the remote or massage buttons
     */
    @Override
    public void showRemoteUI(boolean bluetoothOn) {
        // With Bluetooth on and in system mode, loadUI runs again after everything is shown, so
        // bed-specific hide callbacks win. With it off, the connection icon's animation stops, the
        // Bluetooth-off drawable is shown, and the icon is disabled until Bluetooth returns.
        if (bluetoothOn) {
            switchLayout.setVisibility(View.VISIBLE);
            connectionButton.setEnabled(true);
            bluetoothRestart.setVisibility(View.INVISIBLE);
            uBButton.setVisibility(View.VISIBLE);

            if (!massageMode) {
                flatButton.setVisibility(View.VISIBLE);
                tiltButton.setVisibility(View.VISIBLE);
                m1Layout.setVisibility(View.VISIBLE);
                m2Layout.setVisibility(View.VISIBLE);
                m3Layout.setVisibility(View.VISIBLE);
                remoteDeviceViewModel.loadUI(currentBed);
                massageStartButton.setVisibility(View.GONE);
            } else {
                massageUpperLayout.setVisibility(View.VISIBLE);
                massageLowerLayout.setVisibility(View.VISIBLE);
                flashButton.setVisibility(View.VISIBLE);
                massageStartButton.setVisibility(View.VISIBLE);
            }
        } else {
            flatButton.setVisibility(View.GONE);
            uBButton.setVisibility(View.GONE);
            tiltButton.setVisibility(View.GONE);
            massageStartButton.setVisibility(View.GONE);
            flashButton.setVisibility(View.VISIBLE);
            m1Layout.setVisibility(View.INVISIBLE);
            m2Layout.setVisibility(View.INVISIBLE);
            m3Layout.setVisibility(View.INVISIBLE);
            massageUpperLayout.setVisibility(View.INVISIBLE);
            massageLowerLayout.setVisibility(View.INVISIBLE);
            bluetoothRestart.setVisibility(View.VISIBLE);
            connectionButton.clearAnimation();
            connectionButton.setBackground(getResources().getDrawable(R.drawable.bt_off));
            connectionButton.setEnabled(false);
            switchLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Skipped after onDetach. The motor buttons inside each layout are disabled one by one,
     * because a disabled view does not pass touches to its OnTouchListener. Tilt gets its
     * unpressed drawable back in case it was held. Flat and UBL only stop being clickable.
     */
    @Override
    public void grayOutRemoteUI() {
        if (activity != null) {
            flatButton.setAlpha(0.5f);
            flatButton.setClickable(false);
            uBButton.setAlpha(0.5f);
            uBButton.setClickable(false);
            tiltButton.setBackground(getResources().getDrawable(R.drawable.tilt_button));
            tiltButton.setAlpha(0.5f);
            tiltButton.setEnabled(false);
            massageStartButton.setAlpha(0.5f);
            massageStartButton.setEnabled(false);
            m1Layout.setAlpha(.5f);
            m2Layout.setAlpha(.5f);
            m3Layout.setAlpha(.5f);
            switchLayout.setVisibility(View.INVISIBLE);
            for (int i = 0; i < m1Layout.getChildCount(); i++) {
                m1Layout.getChildAt(i).setEnabled(false);
            }
            for (int i = 0; i < m2Layout.getChildCount(); i++) {
                m2Layout.getChildAt(i).setEnabled(false);
            }
            for (int i = 0; i < m3Layout.getChildCount(); i++) {
                m3Layout.getChildAt(i).setEnabled(false);
            }
        }
    }

    /**
     * Mirror of grayOutRemoteUI. The switch reappears only while massage is available.
     */
    @Override
    public void setEnabledRemoteUI() {
        if (activity != null) {
            flatButton.setAlpha(1f);
            flatButton.setClickable(true);
            uBButton.setAlpha(1f);
            uBButton.setClickable(true);
            tiltButton.setAlpha(1f);
            tiltButton.setEnabled(true);
            massageStartButton.setAlpha(1f);
            massageStartButton.setEnabled(true);
            m1Layout.setAlpha(1f);
            m2Layout.setAlpha(1f);
            m3Layout.setAlpha(1f);
            if (isMassageAvailable) {
                switchLayout.setVisibility(View.VISIBLE);
            }
            for (int i = 0; i < m1Layout.getChildCount(); i++) {
                m1Layout.getChildAt(i).setEnabled(true);
            }
            for (int i = 0; i < m2Layout.getChildCount(); i++) {
                m2Layout.getChildAt(i).setEnabled(true);
            }
            for (int i = 0; i < m3Layout.getChildCount(); i++) {
                m3Layout.getChildAt(i).setEnabled(true);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Callbacks that arrive later check for null and do nothing.
        activity = null;
    }

    @Override
    public void showFailIcon() {
        // The fail icon replaces the animation only while Bluetooth is on and no connection
        // attempt is running.
        if ((activity != null) && isAdded()) {
            // Show fail icon if the bluetooth is not connecting
            if (remoteDeviceViewModel.isBluetoothEnabled() && !isConnecting) {
                connectionButton.clearAnimation();
                connectionButton.setBackground(getResources().getDrawable(R.drawable.not_connected));
            }
        }
    }

    @Override
    public void showProgressBar() {
        // Start the connecting animation
        connectionButton.setBackground(getResources().getDrawable(R.drawable.custom_progressbar));
        // The button spins with this animation until clearAnimation is called.
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.custom_progress_button);
        connectionButton.startAnimation(animation);
    }

    @Override
    public void showConnectedIcon() {
        // Stop the animation and show the connected icon
        connectionButton.clearAnimation();
        connectionButton.setBackground(getResources().getDrawable(R.drawable.connected));
        // Ends the connecting phase, so showFailIcon works again.
        isConnecting = false;
    }

    @Override
    public void tryToConnect() {
        // Controls stay grayed out from the start of the attempt; onResume unlocks them when it
        // finds the device connected.
        if (remoteDeviceViewModel.isBluetoothEnabled()) {
            showProgressBar();
            grayOutRemoteUI();
            isConnecting = true;
            remoteDeviceViewModel.connectToDevice(currentBed);
        } else {
            showRemoteUI(false);
        }
    }

    @Override
    public void newConnection() {
        // Only the progress icon is shown. The controls are not grayed out and isConnecting is
        // left as it is.
        showProgressBar();
        remoteDeviceViewModel.newConnection(currentBed);
    }

    /**
     * Used only on the below-M path. It builds a preview request with auto-exposure on, backed by
     * an off-screen surface, and opens a capture session for it. The request builder is later
     * given to the view model for the torch.
     */
    class MyCameraDeviceStateCallback extends CameraDevice.StateCallback {

        SurfaceTexture mSurfaceTexture;

        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            mCameraDevice = camera;
            try {
                // Create CaptureRequest.Builder
                mBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                mBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON);

                //Creating surface
                List<Surface> surfaceList = new ArrayList<>();
                mSurfaceTexture = new SurfaceTexture(1);
                //We need to know the camera resolution
                Size mSize = remoteDeviceViewModel.getSmallestSize(mCameraDevice.getId(), mCameraManager);

                // The buffer uses the smallest size the view model reports for this camera, and it
                // is sized before the Surface is made from it.
                mSurfaceTexture.setDefaultBufferSize(mSize.getWidth(), mSize.getHeight());
                Surface mSurface = new Surface(mSurfaceTexture);

                surfaceList.add(mSurface);

                // Add target to CaptureRequest
                mBuilder.addTarget(mSurface);

                // Create CameraCaptureSession
                camera.createCaptureSession(surfaceList, new MyCameraCaptureSessionStateCallback(), null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {

        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {

        }
    }

    /**
     * onOpened has already set mBuilder, so the repeating request can be built once the session is
     * configured. mSession stays null until this runs.
     */
    class MyCameraCaptureSessionStateCallback extends CameraCaptureSession.StateCallback {

        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            mSession = session;
            try {
                mSession.setRepeatingRequest(mBuilder.build(), null, null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {

        }
    }
}
