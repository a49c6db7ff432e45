/*
 * Shows the bed's firmware version and runs a firmware update over Bluetooth, either as a step
 * inside PairingActivity (with a step bar and a proceed button) or from HomeActivity. onCreateView
 * builds the layout, registers this fragment with FirmwareUpdateViewModel and with the DFU
 * library's progress callbacks, then connects to the bed named in the arguments, checking the
 * version right away if it is already connected. The view model switches the screen between its
 * error state and its normal state through showErrorMessage and hideErrorMessage. The DFU
 * callbacks drive the progress text and bar. The static isUpdating and isStopped flags are shared
 * by all these paths. While an update runs, the window ignores touches and the back key is
 * swallowed; completion, error and the error-message path give both back.
 */
package com.drarorex.comfortplus.gui.homemenu.firmwareupdate;

import android.arch.lifecycle.ViewModelProviders;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.homemenu.HomeActivity;
import com.drarorex.comfortplus.gui.pairing.PairingActivity;
import com.drarorex.comfortplus.gui.pairing.namebed.NameBedFragment;
import com.drarorex.comfortplus.model.Bed;
import com.drarorex.comfortplus.service.BluetoothLeService;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class FirmwareUpdateFragment extends Fragment implements FirmwareUpdateViewListener, DfuProgressListener {

    private Toolbar toolbar;
    private TextView title;
    private Button updateButton;
    private Bed currentBed;

    private ImageView backButton;
    private RelativeLayout currentFirmwareLayout;
    private TextView currentFirmwareVersionText;

    /**
     * Set when a running update is cut short by an error message or by destruction.
     * hideErrorMessage reads it to offer reconnecting, then clears it; being static, it outlives
     * this fragment instance.
     */
    public static boolean isStopped;
    /**
     * True from updateFirmware until completion, error, showErrorMessage or onDestroy.
     * checkFirmwareVersion reads it to keep the button dimmed.
     */
    public static boolean isUpdating;

    private View line;
    private Button turnOnBluetoothButton;
    private Button pairButton;
    private ImageView pairImageView;
    private LinearLayout stepBarLayout;
    private SeekBar seekBar;
    private PairingActivity pairingActivity;
    private Button proceedBtn;

    private String macAddressOfDevice;
    /**
     * True when the version is at or above minimumVersionForTimer, or when the view model's
     * updateFirmware returned true; while it is true, updateFirmware does nothing.
     */
    private boolean isUpdated = false;
    public ProgressBar progressBar;
    public TextView progressTextView;
    public TextView updateWarningTextView;
    public ProgressBar indeterminateProgressBar;

    private FirmwareUpdateViewModel firmwareUpdateViewModel;
    private HomeActivity homeActivity;
    /**
     * Runs the delayed connection check; onDestroy clears its pending callbacks.
     */
    private Handler handler = new Handler();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.update_firmware_screen, container, false);
        initLayout(view);
        setLayout();
        setToolbar();
        setClickListeners();
        // initLayout must run first because it creates the view model. The listener is set before
        // the receiver and service are registered so that their callbacks reach this fragment.
        firmwareUpdateViewModel.setListener(this);
        firmwareUpdateViewModel.registerReceiver();
        firmwareUpdateViewModel.bindService();
        firmwareUpdateViewModel.cancelListener();
        DfuServiceListenerHelper.registerProgressListener(getContext(), this);

        // isBedConnected also reads currentBed and macAddressOfDevice from the arguments, which
        // the pair button uses later.
        if(isBedConnected()) {
            checkFirmwareVersion();
        }

        setPairingImageView();

        return view;
    }

    /**
     * In pairing, the step bar is shown pinned to the bottom with 64-pixel margins. Elsewhere it
     * is given zero height and made invisible.
     */
    private void setLayout() {
        if(getContext() instanceof PairingActivity) {
            stepBarLayout.setVisibility(View.VISIBLE);
            setSeekBar();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_START);
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            params.setMargins(64,64,64,64);
            stepBarLayout.setLayoutParams(params);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.setMargins(32,0,32,64);
            stepBarLayout.setLayoutParams(params);
            stepBarLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Turns the seek bar into a read-only step indicator: it is disabled, with a range of 0 to 4
     * and progress 3.
     */
    private void setSeekBar() {
        seekBar.setEnabled(false);
        seekBar.setMax(4);
        seekBar.setProgress(3);
    }

    private void initLayout(View view) {
        // The view model is scoped to this fragment.
        firmwareUpdateViewModel = ViewModelProviders.of(this).get(FirmwareUpdateViewModel.class);
        toolbar = view.findViewById(R.id.toolbar);
        title = view.findViewById(R.id.title);
        updateButton = view.findViewById(R.id.update_button);
        backButton = view.findViewById(R.id.back_button);
        progressBar = view.findViewById(R.id.progress_bar);
        progressTextView = view.findViewById(R.id.progress_textview);
        updateWarningTextView = view.findViewById(R.id.update_warning);
        indeterminateProgressBar = view.findViewById(R.id.indeterminate_progressbar);
        currentFirmwareLayout = view.findViewById(R.id.current_firmware_version_layout);
        currentFirmwareVersionText = view.findViewById(R.id.current_firmware_version);
        line = view.findViewById(R.id.line);
        turnOnBluetoothButton = view.findViewById(R.id.bluetooth_restart);
        pairButton = view.findViewById(R.id.reconnect_button);
        pairImageView = view.findViewById(R.id.pair_imageview);
        proceedBtn = view.findViewById(R.id.proceed_button);
        stepBarLayout = view.findViewById(R.id.stepbar_layout);
        seekBar = view.findViewById(R.id.seekbar);
    }

    private void setPairingImageView() {
        if(getContext() instanceof PairingActivity) {
            // The remote control supplies a drawable name, which getIdentifier resolves to a
            // resource id; an unknown name gives 0.
            int idOfImage = getImageResourceByFileName(pairingActivity.getRemoteControl().getPairingImage(),pairingActivity.getPackageName());
            pairImageView.setImageResource(idOfImage);
        } else {
            int idOfImage = getImageResourceByFileName(homeActivity.getRemoteControl().getPairingImage(),homeActivity.getPackageName());
            pairImageView.setImageResource(idOfImage);
        }
    }

    private int getImageResourceByFileName(String fileName, String packageName) {
        return getResources().getIdentifier(fileName, "drawable", packageName);
    }

    private boolean isBedConnected() {
        Bundle bundle = getArguments();
        if(bundle != null) {
            currentBed = (Bed) bundle.getSerializable("update_firmware");
            macAddressOfDevice = (String) bundle.getSerializable("mac_address");
        }

        // If Bluetooth is off, an error is shown. If the device is already connected, this returns
        // true. Otherwise it starts connecting, by bed or else by MAC address, and returns false.
        // After 200 ms, if there is still no connection, it shows the no-connection error and
        // checks the version anyway.
        if(firmwareUpdateViewModel.isBluetoothEnabled()) {

            if(firmwareUpdateViewModel.isDeviceConnected()) {
                return true;
            }

            if(currentBed != null) {
                firmwareUpdateViewModel.connectToDevice(currentBed);
            } else {
                firmwareUpdateViewModel.connectUsingMacAddress(macAddressOfDevice);
            }

            handler.postDelayed(() -> {
                if(!firmwareUpdateViewModel.isDeviceConnected()) {
                    showErrorMessage(R.string.no_connection);
                    checkFirmwareVersion();
                }
            },200);
            return false;
        } else {
            showErrorMessage(R.string.turn_on_bluetooth_message);
            return false;
        }

    }

    /**
     * After asking the device for data, this reads the static BluetoothLeService.firmwareVersion.
     * At or above minimumVersionForTimer, the firmware counts as current and the button is
     * disabled and dimmed. A value of 0 shows the no-firmware text with the button enabled. Any
     * other value enables the button, and it is undimmed only when no update is running.
     */
    private void checkFirmwareVersion() {
        firmwareUpdateViewModel.readDataFromDevice();
        int currentVersion = BluetoothLeService.firmwareVersion;
        currentFirmwareVersionText.setText(String.format("V.%s", currentVersion));
        if (currentVersion >= BluetoothLeService.minimumVersionForTimer) {
            isUpdated = true;
            updateButton.setEnabled(false);
            updateButton.setAlpha(0.2f);
        } else if (currentVersion == 0) {
            isUpdated = false;
            currentFirmwareVersionText.setText(getString(R.string.no_firmware));
            updateButton.setEnabled(true);
            updateButton.setAlpha(1.0f);
        } else {
            isUpdated = false;
            updateButton.setEnabled(true);
            if(! isUpdating){
                updateButton.setAlpha(1.0f);
            }
        }
    }

    private void setClickListeners() {
        backButton.setOnClickListener(v -> {
            if(getActivity() != null) {
                getActivity().onBackPressed();
            }
        });
        updateButton.setOnClickListener(v -> updateFirmware());
        turnOnBluetoothButton.setOnClickListener(v -> startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1));
        proceedBtn.setOnClickListener(v -> navigateFragment());
        // Pairs with the bed first, then reconnects by bed or, when there is none, by MAC address.
        pairButton.setOnClickListener(v ->  {
            firmwareUpdateViewModel.pairWithDevice(currentBed);
            if (currentBed != null) {
                firmwareUpdateViewModel.connectToDevice(currentBed);
            } else {
                firmwareUpdateViewModel.connectUsingMacAddress(macAddressOfDevice);
            }
        });
    }

    private void navigateFragment() {
        if(getActivity() != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment newFragment = new NameBedFragment();
            ft.replace(R.id.fragment_activity, newFragment);
            // commitAllowingStateLoss avoids an exception if the activity has already saved its
            // state.
            ft.addToBackStack(null).commitAllowingStateLoss();
        }
    }

    /**
     * Touches are blocked and isUpdating is set before the update starts. The view model's return
     * value becomes isUpdated.
     */
    private void updateFirmware() {
        if (!isUpdated) {
            blockScreen();
            isUpdating = true;
            showProgressBar();
            isUpdated = firmwareUpdateViewModel.updateFirmware();
        }
    }

    private void showProgressBar(){
        progressBar.setVisibility(View.VISIBLE);
        progressTextView.setVisibility(View.VISIBLE);
        indeterminateProgressBar.setVisibility(View.VISIBLE);
        updateButton.setAlpha(0.2f);
        updateButton.setEnabled(false);
    }

    @Override
    public void showErrorMessage(int message) {
        if (isUpdating) {
            firmwareUpdateViewModel.abortUpdate();
            firmwareUpdateViewModel.unPairWithDevice(currentBed);
            isStopped = true;
        }
        unBlockScreen();
        turnOnBluetoothButton.setVisibility(View.VISIBLE);
        turnOnBluetoothButton.setText(message);
        updateButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        progressTextView.setVisibility(View.GONE);
        pairImageView.setVisibility(View.GONE);
        indeterminateProgressBar.setVisibility(View.GONE);
        updateWarningTextView.setVisibility(View.GONE);
        currentFirmwareLayout.setVisibility(View.GONE);
        line.setVisibility(View.GONE);
        isUpdating = false;
    }

    /**
     * FLAG_NOT_TOUCHABLE makes the whole window ignore touches until unBlockScreen clears it.
     */
    private void blockScreen() {
        if (getActivity() !=null){
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    private void unBlockScreen() {
        if(getActivity() != null) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    @Override
    public void hideErrorMessage() {
        turnOnBluetoothButton.setVisibility(View.GONE);
        updateButton.setVisibility(View.VISIBLE);
        if(progressBar.getVisibility() != View.VISIBLE) {
            updateButton.setAlpha(1.0f);
        }
        currentFirmwareLayout.setVisibility(View.VISIBLE);
        line.setVisibility(View.VISIBLE);
        if(isAdded()) {
            checkFirmwareVersion();
        }

        if(isStopped) {
            pairButton.setVisibility(View.VISIBLE);
            pairButton.setText(R.string.connection_lost);
            currentFirmwareLayout.setVisibility(View.GONE);
            updateButton.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
            isStopped = false;
            unBlockScreen();
            enableBackPressed(getView());
        } else {
            pairButton.setVisibility(View.GONE);
        }
    }

    /**
     * HomeActivity uses this layout's own toolbar. Any other host is treated as PairingActivity,
     * whose action bar gets the title; the cancel button is hidden for the first bed.
     */
    public void setToolbar() {
        if(getContext() instanceof HomeActivity) {
            toolbar.setVisibility(View.VISIBLE);
            title.setText(getString(R.string.firmware_update_title));
        }
        else {
            toolbar.setVisibility(View.GONE);
            if(pairingActivity.isFirstBed()){
                pairingActivity.hideCancelButton();
            }
            ActionBar actionBar = pairingActivity.getSupportActionBar();
            if(actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setTitle(getString(R.string.firmware_update_title));
                actionBar.show();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PairingActivity) {
            pairingActivity = (PairingActivity) context;
        }
        else {
            // Any host that is not PairingActivity is cast to HomeActivity.
            homeActivity = (HomeActivity) context;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The progress listener and the pending connection check end with the screen.
        DfuServiceListenerHelper.unregisterProgressListener(getContext(), this);
        handler.removeCallbacksAndMessages(null);
        // The cleanup below runs only when the screen is destroyed mid-update; isStopped tells the
        // next instance to offer reconnecting.
        if (firmwareUpdateViewModel != null && isUpdating) {
            isStopped = true;
            firmwareUpdateViewModel.abortUpdate();
            if(currentBed != null) {
                firmwareUpdateViewModel.unPairWithDevice(currentBed);
            }
            firmwareUpdateViewModel.unregisterReceiver();
            isUpdating = false;
        }
    }

    @Override
    public void onDeviceConnecting(String deviceAddress) {
        progressTextView.setText(getString(R.string.dfu_status_connecting));

        if(getContext() instanceof PairingActivity) {
            pairingActivity = (PairingActivity) getContext();
            pairingActivity.hideCancelButton();
        }
        disableBackPressed(getView());
    }

    @Override
    public void onDeviceConnected(String deviceAddress) {
        progressTextView.setText(getString(R.string.dfu_status_connecting));
    }

    @Override
    public void onDfuProcessStarting(String deviceAddress) {
         progressTextView.setText(getString(R.string.dfu_status_initializing));
    }

    @Override
    public void onDfuProcessStarted(String deviceAddress) {
        progressTextView.setText(getString(R.string.dfu_status_initializing));
    }

    @Override
    public void onEnablingDfuMode(String deviceAddress) {
        // The upload text shows minimumVersionForTimer as the target version.
        progressTextView.setText(String.format("%s %s", getString(R.string.dfu_status_uploading), BluetoothLeService.minimumVersionForTimer));
    }

    @Override
    public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
        progressTextView.setText(String.format("%s %s", getString(R.string.dfu_status_uploading), BluetoothLeService.minimumVersionForTimer));
        progressBar.setProgress(percent);
    }

    @Override
    public void onFirmwareValidating(String deviceAddress) {
        progressTextView.setText(getString(R.string.dfu_status_validating));
    }

    @Override
    public void onDeviceDisconnecting(String deviceAddress) {

    }

    @Override
    public void onDeviceDisconnected(String deviceAddress) {

    }

    @Override
    public void onDfuCompleted(String deviceAddress) {
        // The displayed version is set to minimumVersionForTimer, the version the update targets.
        currentFirmwareVersionText.setText(String.valueOf(BluetoothLeService.minimumVersionForTimer));
        indeterminateProgressBar.setVisibility(View.INVISIBLE);
        updateWarningTextView.setVisibility(View.GONE);
        pairImageView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        isUpdating = false;
        unBlockScreen();
        enableBackPressed(getView());
        // Only in pairing does a proceed button appear, leading to NameBedFragment.
        if(getContext() instanceof PairingActivity) {
            proceedBtn.setVisibility(View.VISIBLE);
            progressTextView.setText(getString(R.string.pair_your_decice_description));
        } else {
            progressTextView.setText(getString(R.string.pair_your_decice_description_without_proceed));
        }
        updateButton.setVisibility(View.GONE);
    }

    @Override
    public void onDfuAborted(String deviceAddress) {
        progressTextView.setText(getString(R.string.dfu_status_aborted));
    }

    @Override
    public void onError(String deviceAddress, int error, int errorType, String message) {
        // Skipped when the fragment is detached, because getString needs a context. Resetting
        // isUpdated and enabling the button allows a retry.
        if(isAdded()) {
            progressTextView.setText(getString(R.string.dfu_status_error));
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
            indeterminateProgressBar.setVisibility(View.INVISIBLE);
            updateWarningTextView.setVisibility(View.INVISIBLE);
            updateButton.setEnabled(true);
            updateButton.setAlpha(1.0f);
            isUpdated = false;
            isUpdating = false;
            unBlockScreen();
            enableBackPressed(getView());
            // The cancel button comes back only for a bed that is not the first, matching
            // setToolbar.
            if(getContext() instanceof PairingActivity && ! pairingActivity.isFirstBed()){
                pairingActivity.showCancelButton();
            }
        }
    }

    /**
     * The view must be focusable and focused to receive key events. The listener consumes only
     * back key presses and lets every other key pass.
     */
    public void disableBackPressed(View v) {
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener((v1, keyCode, event) -> event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK);
    }

    /**
     * Replaces the swallowing listener with one that never consumes keys, so back works again.
     */
    public void enableBackPressed(View v) {
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener((v1, keyCode, event) ->  {
            return false;
        });
    }
}
