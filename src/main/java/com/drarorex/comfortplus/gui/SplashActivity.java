/*
 * Shows a splash for two seconds, then opens pairing when no saved beds load, otherwise the home
 * screen. The delayed task runs on a handler owned by this activity, which onDestroy clears.
 */
package com.drarorex.comfortplus.gui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.drarorex.comfortplus.gui.homemenu.HomeActivity;
import com.drarorex.comfortplus.gui.pairing.PairingActivity;
import com.drarorex.comfortplus.model.SharedPreference;

public class SplashActivity extends AppCompatActivity {
    private final Handler handler = new Handler();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Delay in milliseconds.
        int SPLASH_TIME_OUT = 2000;
        handler.postDelayed((() -> {
            Intent i;
            if (SharedPreference.getInstance().loadBeds(SplashActivity.this) == null) {
                i = new Intent(SplashActivity.this, PairingActivity.class);
            } else {
                i = new Intent(SplashActivity.this, HomeActivity.class);
            }
            startActivity(i);
            // Finishing removes the splash, so back from the next screen does not return to it.
            finish();
        }), SPLASH_TIME_OUT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash left before the delay ends opens no next screen.
        handler.removeCallbacksAndMessages(null);
    }
}
