/*
 * Hosts the main five-tab screen. A ViewPager with a state adapter supplies one fragment per tab,
 * and the TabLayout mirrors it. A separate FrameLayout container shows pushed screens in place of
 * the pager. replaceFragment switches to the container and pushes onto the back stack. The tab
 * listener, back handling, reloadRemote and backFromBedManagement switch back and clear the whole
 * stack, with the container's visibility telling them which mode is active. The activity also
 * applies the night flag from ApexHelper on resume and vibrates when the stored preference allows
 * it. It forwards any massage status received through onNewIntent to the registered listener.
 */
package com.drarorex.comfortplus.gui.homemenu;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.ApexHelper;
import com.drarorex.comfortplus.gui.homemenu.extras.ExtrasFragment;
import com.drarorex.comfortplus.gui.homemenu.extras.reminders.notification.AlarmScheduler;
import com.drarorex.comfortplus.gui.homemenu.extras.reminders.reminder_overview.RemindersFragment;
import com.drarorex.comfortplus.gui.homemenu.favorites.FavoritesFragment;
import com.drarorex.comfortplus.gui.homemenu.moon.MoonFragment;
import com.drarorex.comfortplus.gui.homemenu.remote.RemoteDeviceFragment;
import com.drarorex.comfortplus.gui.homemenu.settings.SettingsFragment;
import com.drarorex.comfortplus.model.MassageStatus;
import com.drarorex.comfortplus.model.RemoteControl;
import com.drarorex.comfortplus.model.SharedPreference;

import java.util.Objects;

public class HomeActivity extends AppCompatActivity implements View.OnKeyListener {

    private ViewPager pager;
    private PagerAdapter adapter;
    /**
     * Order must match the positions in getItem and the indexes of tabIcons. Its length sets the
     * page count.
     */
    private String[] tabTitlesMain = {"Remote", "Moon", "Favorites", "Extras", "Settings"};
    private int[] tabIcons = {
            R.drawable.icon_remote,
            R.drawable.icon_moon,
            R.drawable.icon_favorites,
            R.drawable.icon_extras,
            R.drawable.icon_settings
    };
    private TabLayout tabLayout;
    private FrameLayout container;
    private Vibrator vibrator;
    private MassageStatusListener massageStatusListener;
    /**
     * Kept so a later setupTabIcons call can detach it before attaching a new one. It stays null
     * until the first call.
     */
    private TabLayout.OnTabSelectedListener tabSelectedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_menu);
        // A missing extra becomes an empty string, so the equals check below never runs on null.
        String type = getIntent().getStringExtra(AlarmScheduler.NOTIFICATION_EXTRA) == null ? "" : getIntent().getStringExtra(AlarmScheduler.NOTIFICATION_EXTRA);
        pager = findViewById(R.id.pager);
        // With five pages, a limit of four on each side keeps every created page alive while tabs
        // are switched.
        pager.setOffscreenPageLimit(4);
        tabLayout = findViewById(R.id.tab_layout);
        container = findViewById(R.id.frame_layout);
        adapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        // Builds the tabs from the adapter's page titles, so icons can only be set afterwards.
        tabLayout.setupWithViewPager(pager);
        setupTabIcons();
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Opened from a reminder notification: select the Extras tab, then show reminders in the
        // container above it.
        if (type.equals("reminder")) {
            // Position 3 is the Extras page in getItem.
            pager.setCurrentItem(3);
            replaceFragment(new RemindersFragment(), null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applies the shared flag only when it differs from the night bit of the current
        // configuration.
        if (getCurrentMode() != ApexHelper.getInstance().isNightMode) {
            setDayNightMode(ApexHelper.getInstance().isNightMode);
        }
    }


    /**
     * Each call adds one back stack entry. The arguments are attached only when given.
     */
    public void replaceFragment(Fragment fragment, Bundle args) {
        // Only the first push swaps the pager for the container. Later pushes just replace the
        // fragment inside it.
        if (container.getVisibility() != View.VISIBLE) {
            container.setVisibility(View.VISIBLE);
            pager.setVisibility(View.GONE);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (args != null) fragment.setArguments(args);
        transaction.replace(R.id.frame_layout, fragment);
        // Entries are unnamed, so popBackStack(null, POP_BACK_STACK_INCLUSIVE) elsewhere pops all
        // of them at once.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void setupTabIcons() {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            if (tabLayout.getTabAt(i) != null) {
                Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(tabIcons[i]);
            }
            // Reaches into the TabLayout's children. Its first child holds the tab views in tab
            // order, and each tab view's second child is cast to its label.
            TextView tabTextView = (TextView) ((LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(i)).getChildAt(1);
            tabTextView.setAllCaps(false);
        }
        // Selecting or reselecting any tab while a pushed screen shows clears the whole back stack
        // and returns to the pager. The listener of an earlier call is replaced, not added to.
        tabLayout.removeOnTabSelectedListener(tabSelectedListener);
        // Extends the pager-syncing listener and calls super, so tab clicks still move the pager.
        tabSelectedListener = new TabLayout.ViewPagerOnTabSelectedListener(pager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                if (container.getVisibility() == View.VISIBLE) {
                    pager.setVisibility(View.VISIBLE);
                    container.setVisibility(View.GONE);
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
                if (container.getVisibility() == View.VISIBLE) {
                    pager.setVisibility(View.VISIBLE);
                    container.setVisibility(View.GONE);
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
        };
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
    }


    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        private ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public @NonNull
        CharSequence getPageTitle(int position) {
            return tabTitlesMain[position];
        }

        @Override
        public @NonNull
        Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new RemoteDeviceFragment();
                case 1:
                    return new MoonFragment();
                case 2:
                    return new FavoritesFragment();
                case 3:
                    return new ExtrasFragment();
                case 4:
                    return new SettingsFragment();
                default:
                    return new RemoteDeviceFragment();
            }
        }

        @Override
        public int getCount() {
            return tabTitlesMain.length;
        }

        /**
         * Returning POSITION_NONE makes notifyDataSetChanged drop every page and build fresh
         * fragments through getItem.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return PagerAdapter.POSITION_NONE;
        }
    }


    public void setMassageStatusListener(MassageStatusListener massageStatusListener) {
        this.massageStatusListener = massageStatusListener;
    }

    /**
     * Changes the mode for this activity only, not the app-wide default set at startup.
     */
    public void setDayNightMode(boolean darkMode) {
        if (darkMode) {
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    public boolean isVibrationOn() {
        return SharedPreference.getInstance().getVibrationState(getApplicationContext());
    }

    /**
     * Gives a 500 ms one-shot buzz. API 26 and later use VibrationEffect, and older versions use
     * the millisecond overload.
     */
    public void vibrate() {
        if (!isVibrationOn()) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(500);
        }
    }


    /**
     * Three cases. With two or more entries, the default back pops one pushed screen. With one
     * entry while the container shows, the pager is restored instead of popping into an empty
     * container. Otherwise the default back runs for the activity. For example, after two
     * replaceFragment calls, the first back leaves one entry and the second takes the middle
     * branch.
     */
    @Override
    public void onBackPressed() {
        Log.d("HomeActivity", "back stack count" + getSupportFragmentManager().getBackStackEntryCount());
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            super.onBackPressed();
            // Uses no enter animation and plays the close animation as the exit.
            overridePendingTransition(0, R.anim.play_panel_close_background);
        } else if (getSupportFragmentManager().getBackStackEntryCount() != 0 && container.getVisibility() != View.GONE) {
            container.setVisibility(View.GONE);
            pager.setVisibility(View.VISIBLE);
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            adapter.notifyDataSetChanged();
            // A data change makes the TabLayout rebuild its tabs from the adapter, which drops the
            // icons and caps setting, so they are applied again.
            setupTabIcons();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Reports true only for the night bits UI_MODE_NIGHT_YES. Undefined and any other value count
     * as day.
     */
    public boolean getCurrentMode() {
        switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
                return true;
            case Configuration.UI_MODE_NIGHT_NO:
                return false;
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                return false;
        }
        return false;
    }

    /**
     * Does nothing while the pager already shows. Otherwise it clears pushed screens, rebuilds all
     * pages, and lands on the Remote tab.
     */
    public void reloadRemote() {
        if (container.getVisibility() != View.GONE) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            container.setVisibility(View.GONE);
            pager.setVisibility(View.VISIBLE);
            pager.setCurrentItem(0);
            adapter.notifyDataSetChanged();
            setupTabIcons();
        }
    }

    /**
     * Gives the same outcome as reloadRemote: pager visible, stack empty, Remote tab selected, and
     * pages rebuilt.
     */
    public void backFromBedManagement() {
        if (container.getVisibility() != View.GONE) {
            container.setVisibility(View.GONE);
            pager.setVisibility(View.VISIBLE);
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            pager.setCurrentItem(0);
            adapter.notifyDataSetChanged();
            setupTabIcons();
        }
    }

    public void dismissKeyboardHome(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(HomeActivity.this.INPUT_METHOD_SERVICE);
        // The keyboard is hidden and focus cleared only while the input method is accepting text.
        if (imm.isAcceptingText()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Only the down event of Back or Enter is consumed. Up events and other keys return false
        // so default handling still runs.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ENTER:
                    dismissKeyboardHome(view);
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Expects a bundle extra "args" holding a serializable "massage_status". If any level is
        // missing, nothing happens.
        Bundle myBundle = intent.getExtras();
        if (myBundle != null) {
            Bundle fragmentArgs = intent.getBundleExtra("args");
            if (fragmentArgs != null) {
                MassageStatus massageStatus = (MassageStatus) fragmentArgs.getSerializable("massage_status");
                if (massageStatus != null) {
                    Log.d("MainActivity", "massageStatus: " + massageStatus.getIntensity() + massageStatus.getMassageType() + massageStatus.getDurationText());
                    // The status is passed on with fromTimer set to true.
                    massageStatusListener.updateMassageLayoutViaTimer(true, massageStatus);
                }
            }
        }
    }

    public RemoteControl getRemoteControl() {
        // Read from the current bed that SharedPreference returns for this activity.
        return SharedPreference.getInstance().getCurrentBed(HomeActivity.this).getRemoteControl();
    }

}
