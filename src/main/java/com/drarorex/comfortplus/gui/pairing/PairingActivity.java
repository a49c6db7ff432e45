/*
 * Hosts the pairing flow, one fragment at a time in the fragment_activity container. onCreate
 * first makes the local night mode match the shared ApexHelper flag. It then picks the entry point
 * from the intent extras: with neither extra it shows the welcome screen for a first bed, and with
 * "New Bed" or "New Remote" it starts at remote selection with the action bar shown. Fragments
 * share the selected remote, the Bluetooth device and isFirstBed held here, and call back to
 * toggle the cancel item or dismiss the keyboard.
 */
package com.drarorex.comfortplus.gui.pairing;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.ApexHelper;
import com.drarorex.comfortplus.gui.homemenu.HomeActivity;
import com.drarorex.comfortplus.gui.homemenu.PairingProcess;
import com.drarorex.comfortplus.gui.pairing.selectremote.SelectRemoteFragment;
import com.drarorex.comfortplus.model.RemoteControl;
import com.drarorex.comfortplus.service.BluetoothConnector;
import com.drarorex.comfortplus.service.BluetoothScanner;

public class PairingActivity extends AppCompatActivity implements View.OnKeyListener {

    private RemoteControl selectedRemoteControl;
    private Menu menu;
    /**
     * True only when the activity opened with neither extra, the welcome path; the add-bed and
     * add-remote paths set it false.
     */
    private boolean isFirstBed;
    private BluetoothDevice bluetoothDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String newBed = intent.getStringExtra("New Bed");
        String newRemote = intent.getStringExtra("New Remote");

        Log.d("PairingActivity", "is night mode ? ="+ ApexHelper.getInstance().isNightMode+
                " and the current config = "+getCurrentMode());

        // The local night mode is changed only when it differs from the shared flag.
        if(getCurrentMode()!= ApexHelper.getInstance().isNightMode ) {
            setDayNightMode(ApexHelper.getInstance().isNightMode);
        }
        if (newBed == null && newRemote == null) {
            setContentView(R.layout.pairing_layout);
            isFirstBed = true;
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_activity, new WelcomeFragment()).commit();
        } else {
            // When both extras are present, "New Bed" wins.
            if (newBed != null) {
                addNewBed();
            } else {
                addNewRemote();
            }
        }
    }

    public void setDayNightMode(boolean isNightMode){
        if(isNightMode) {
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }else{
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    private void addNewRemote() {
        setContentView(R.layout.pairing_layout);
        SelectRemoteFragment selectRemoteFragment = new SelectRemoteFragment();
        // Unlike addNewBed, this tags the selection fragment with PairingProcess.REMOTE.
        selectRemoteFragment.setPairingProcess(PairingProcess.REMOTE);
        isFirstBed = false;
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_activity, selectRemoteFragment).commit();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.show();
        }
    }

    private void addNewBed() {
        setContentView(R.layout.pairing_layout);
        isFirstBed = false;
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_activity, new SelectRemoteFragment()).commit();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.show();
        }
    }

    public boolean getCurrentMode(){
        // Masks out the night bits of uiMode; an undefined or unknown value counts as day, so only
        // UI_MODE_NIGHT_YES yields true.
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                return true;
            case Configuration.UI_MODE_NIGHT_NO:
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
            default:
                return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Only pops the fragment back stack; when it is empty the press does nothing, so back
        // alone never closes this activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {

        // The up arrow takes the same path as the back key.
        onBackPressed();
        return true;
    }

    public RemoteControl getRemoteControl() {
        return selectedRemoteControl;
    }

    public void setRemoteControl(RemoteControl remoteControl) {
        this.selectedRemoteControl = remoteControl;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so the cancel helpers can reach the menu; it is null until the options menu is
        // created, which is why they check it.
        this.menu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_bar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_cart) {
            // A fresh BluetoothConnector gets disconnect and close here, and only while Bluetooth
            // is enabled.
            if(new BluetoothScanner().isBluetoothEnabled()){
                BluetoothConnector connector = new BluetoothConnector();
                connector.disconnect();
                connector.close();
            }
            startActivity(new Intent(this, HomeActivity.class));
            // Finishing leaves HomeActivity in place of pairing rather than stacked above it.
            finish();
        }

        return true;
    }

    public void hideCancelButton() {
        if (menu != null) {
            // Item 0 of the inflated action_bar_menu is treated as the cancel entry.
            menu.getItem(0).setVisible(false);
        }
    }

    public void showCancelButton() {
        if (menu != null) {
            menu.getItem(0).setVisible(true);
        }
    }

    public boolean isFirstBed() {
        return isFirstBed;
    }

    public void dismissKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden and focus cleared only when the input method is currently
        // accepting text.
        if (imm.isAcceptingText()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Only the key-down of BACK or ENTER is consumed; key-up events and other keys return
        // false so the view handles them normally.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ENTER:
                    dismissKeyboard(view);
                    return true;
                default:
                    break;
            }
        }

        return false;
    }

}
