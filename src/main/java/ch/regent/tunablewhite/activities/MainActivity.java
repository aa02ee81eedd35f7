/*
 * Hosts the app's toolbar and single fragment container, owns the RegentBluetoothManager, and
 * turns its connection callbacks into toolbar text. onCreate builds the manager, registers
 * LightTabsFragment instances as connection listeners and, on a first start, shows the light tabs
 * plus the Bluetooth dialog. Each onResume checks for BLE support and fine-location permission;
 * only when both hold does it register the activity as a listener, register the Bluetooth receiver
 * and try the known device. onPause undoes this and disconnects. Fragment changes reach the
 * toolbar title through the back-stack listener, and each reported connection starts a
 * CurrentTimeManagerTask whose callback sends the time to the light.
 */
package ch.regent.tunablewhite.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ch.regent.tunablewhite.R;
import ch.regent.tunablewhite.fragments.AbstractBaseFragment;
import ch.regent.tunablewhite.fragments.DialogBluetoothFragment;
import ch.regent.tunablewhite.fragments.DialogMenuFragment;
import ch.regent.tunablewhite.fragments.ImprintFragment;
import ch.regent.tunablewhite.fragments.InfoFragment;
import ch.regent.tunablewhite.fragments.LightTabsFragment;
import ch.regent.tunablewhite.manager.CurrentTimeManagerTask;
import ch.regent.tunablewhite.manager.RegentBluetoothManager;

import java.util.List;

/**
 * The activity is its own click handler for the title, the info button and the info banner, and
 * its own listener for back-stack changes, connection events and the time read by
 * CurrentTimeManagerTask.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        FragmentManager.OnBackStackChangedListener,
        RegentBluetoothManager.OnLightConnectionChangedListener,
        CurrentTimeManagerTask.onTimeReceivedListener {


    /**
     * Request code for the fine-location request made through checkIfBLEPermissionIsGranted.
     */
    private final static int REQUEST_LOCATION_PERMISSION = 1;

    /**
     * Set by a fragment through setOnInfoClickListener; the returned value is used as a string
     * resource id, and only values above zero open the info banner.
     */
    public interface OnInfoButtonCLickListener {
        int onInfoButtonClicked();
    }

    /**
     * Created in onCreate and rebuilt in onBluetoothPermissionGranted only if it is null;
     * fragments reach it through getBluetoothManager.
     */
    private RegentBluetoothManager mBluetoothManager;

    /**
     * True only between onResume and onPause; onBackPressed ignores presses while it is false.
     */
    private boolean isRunning;
    /**
     * A plain field, not saved in the bundle, so it limits the permission request to once per
     * activity instance.
     */
    private boolean mPermissionRequested;
    /**
     * Time in milliseconds of the back press that showed the exit toast. It starts at 0, so the
     * first press always shows the toast.
     */
    private long mLastPress;
    private Toolbar mToolbar;
    private TextView mTitle, mConnectionStatus;
    private ImageView mButtonInfo;
    private LinearLayout mInfoLayout;
    private TextView mInfoText;

    /**
     * Stays null until a fragment registers; while null the info button does nothing.
     */
    private OnInfoButtonCLickListener mOnInfoButtonClickListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_menu);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogMenuFragment menu = DialogMenuFragment.newInstance();
                Fragment activeModul = getVisibleFragment();
                Bundle bundle = new Bundle();
                if (activeModul != null) {
                    // The menu receives the visible fragment's class string under ACTIVE_MODUL.
                    // If nothing is visible, no arguments are set.
                    String activeModulName = activeModul.getClass().toString();
                    bundle.putString(DialogMenuFragment.ACTIVE_MODUL, activeModulName);
                    menu.setArguments(bundle);
                }
                showDialogFragment(menu);
            }
        });
        mConnectionStatus = findViewById(R.id.connection_status);
        mTitle = findViewById(R.id.dropdown);
        mTitle.setOnClickListener(this);
        mButtonInfo = findViewById(R.id.button_info);
        mButtonInfo.setOnClickListener(this);
        // Every showFragment commit and every back-stack pop ends in onBackStackChanged, which
        // updates the title.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // Create bluetooth manager for connection to lightpad
        this.mBluetoothManager = RegentBluetoothManager.newInstance(this);

        // A null bundle means a first start; only then are the light tabs and the Bluetooth dialog
        // created.
        if (savedInstanceState == null) {
            LightTabsFragment lightFragment = LightTabsFragment.newInstance();
            // Add fragment as listener for connection and bluetooth state changes
            this.mBluetoothManager.addOnLightConnectionChangedListener(lightFragment);
            // This first fragment also goes onto the back stack, which is why onBackPressed
            // handles the light tabs screen itself.
            showFragment(lightFragment);

            showDialogFragment(DialogBluetoothFragment.newInstance());
        } else {
            // A recreated activity gets its fragments back from the fragment manager.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof LightTabsFragment) {
                    this.mBluetoothManager.addOnLightConnectionChangedListener((LightTabsFragment) fragment);
                }
            }
        }

        //ALERT MESSAGE
        mInfoLayout = findViewById(R.id.info_layout);
        // Tapping the banner hides it again, see onClick.
        mInfoLayout.setOnClickListener(this);
        mInfoText = findViewById(R.id.info_text);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isRunning = true;
        // Runs on every resume, so the connection is set up again after each pause, and the check
        // may open the permission request as a side effect.
        onBluetoothPermissionGranted(checkIfBLEPermissionIsGranted());
    }

    @Override
    protected void onPause() {
        super.onPause();
        isRunning = false;
        // Undoes onBluetoothPermissionGranted. Only the activity listener is removed;
        // LightTabsFragment listeners added in onCreate and showFragment stay registered.
        if (mBluetoothManager != null) {
            mBluetoothManager.unregisterBluetoothChangeReceiver();
            mBluetoothManager.removeOnLightConnectionChangedListener(this);
            mBluetoothManager.disconnect();
        }
    }


    public RegentBluetoothManager getBluetoothManager() {
        return this.mBluetoothManager;
    }

    public boolean checkIfBLEPermissionIsGranted() {
        // A device without BLE returns false before any permission request, so no connection is
        // attempted.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
            return checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_LOCATION_PERMISSION);

    }

    protected boolean checkPermission(final String permission, final int requestCode) {
        final int permissionResult = ContextCompat.checkSelfPermission(this, permission);
        if (permissionResult != PackageManager.PERMISSION_GRANTED && !mPermissionRequested) {
            // Asks for the permission once while it is missing, and still returns false this time.
            // The system dialog pauses the activity, so onResume runs again after it closes and
            // repeats the check without asking again, so a denial doesn't bring the dialog back.
            mPermissionRequested = true;
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
        // Reports the state at the time of the call; a grant given in the dialog takes effect at
        // the next onResume check.
        return permissionResult == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When granted is false nothing happens and the toolbar keeps its current text.
     */
    private void onBluetoothPermissionGranted(boolean granted){
        if (granted){
            if (this.mBluetoothManager == null) {
                this.mBluetoothManager = RegentBluetoothManager.newInstance(this);
            }
            this.mBluetoothManager.addOnLightConnectionChangedListener(this);
            this.mBluetoothManager.registerBluetoothChangeReceiver();
            this.mBluetoothManager.tryConnectingToKnownDevice();
            // A null title with the dropdown makes setTitle show the Bluetooth state instead of a
            // fixed title.
            setTitle(null,true);
        }
    }

    /**
     * showFragment
     *
     * @param tag
     * @param bundle
     * @return the show fragment
     */
    public Fragment showFragment(Class tag, Bundle bundle) {
        // Only the three classes tested below are known; any other class shows nothing and returns
        // null. Each call builds a new instance, even when that class is already visible.
        Fragment fr = null;

        if (tag == LightTabsFragment.class) {
            fr = LightTabsFragment.newInstance();
            // Registered as onCreate registers the first one, so a reconnect resends the visible tab
            this.mBluetoothManager.addOnLightConnectionChangedListener((LightTabsFragment) fr);
            setTitle(null,true);
        }

        else if (tag == InfoFragment.class) { fr = InfoFragment.newInstance(); }

        else if (tag == ImprintFragment.class) { fr = ImprintFragment.newInstance(); }


        if (fr != null) {
            // check if bundle is available
            if (bundle != null) {
                // The arguments are set before the transaction is committed.
                fr.setArguments(bundle);
            }

            // now show the fragment
            showFragment(fr);
        }

        return fr;
    }

    /**
     * showFragment
     *
     * @param fragment
     */
    public void showFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The class name is the back-stack entry name, so every shown fragment can be popped with
        // back.
        transaction.addToBackStack(fragment.getClass().getName());
        // commitAllowingStateLoss lets this run after the state has been saved without throwing,
        // at the cost that such a transaction may be lost if the activity is recreated.
        transaction.replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }

    /**
     * A title id of -1 means the fragment has no fixed title and the toolbar shows the Bluetooth
     * state with the dropdown.
     */
    private void onFragmentChanged(AbstractBaseFragment f) {
        // set title
        if (f != null) {
            // use title id
            if (f.getTitle() != -1) {
                setTitle(f.getTitle());
            }

            // show bluetooth status
            else {
                setTitle(null,true);
            }
        }
    }

    @Override
    public void onBackStackChanged() {
        // Only the first visible fragment is checked; when it is a dialog or there is none, the
        // title stays as it is.
        if (getVisibleFragment() instanceof AbstractBaseFragment) {
            AbstractBaseFragment abstractFragment = (AbstractBaseFragment) getVisibleFragment();
            onFragmentChanged(abstractFragment);
        }
    }

    public void showDialogFragment(DialogFragment fr) {
        if (fr == null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // show commits the transaction itself; the class name serves as the dialog tag.
        fr.show(transaction, fr.getClass().getName());

    }

    @Override
    public void onBackPressed() {
        if (!isRunning) {
            return;
        }
        // When the first visible fragment is a dialog, back is not handled here.
        Fragment dialog = getVisibleFragment();

        if (dialog instanceof DialogFragment) {
            return;
        }
        Fragment current = getVisibleFragment();

        // Example: mLastPress is 0, a press at 10000 ms gives 10000 > 3500, so the toast shows and
        // mLastPress becomes 10000; a press at 12000 gives 2000, so the activity finishes. This
        // avoids popping the light tabs entry and leaving an empty container.
        if (current != null && current instanceof LightTabsFragment) {
            long currentPress = System.currentTimeMillis();
            if ((currentPress - mLastPress) > 3500) {
                Toast.makeText(this, R.string.confirm_exit, Toast.LENGTH_LONG).show();
                mLastPress = currentPress;
            } else {
                finish();
            }
        } else {
            // Other screens pop back to the previous entry, and the back-stack listener then sets
            // its title.
            super.onBackPressed();
        }
    }

    /**
     * Returns the first visible fragment in the fragment manager's list order, or null if none is
     * visible.
     */
    public Fragment getVisibleFragment() {
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null) {
            for (Fragment fr : fragments) {
                if (fr instanceof Fragment) {
                    if (fr.isVisible()) {
                        return fr;
                    }
                }
            }
        }
        return null;
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.button_info) {
            if (mOnInfoButtonClickListener != null) {
                int messageId = mOnInfoButtonClickListener.onInfoButtonClicked();
                // Zero or a negative value leaves the banner as it is.
                if (messageId > 0) {
                    mInfoLayout.setVisibility(View.VISIBLE);
                    mInfoText.setText(messageId);
                }
            }
        }

        //DROPDOWNMENU- BLUETOOTH STATUS
        if (id == R.id.dropdown) {
            // Tapping the title reopens the Bluetooth dialog at any time.
            showDialogFragment(DialogBluetoothFragment.newInstance());
        }

        if (id == R.id.info_layout) {
            mInfoLayout.setVisibility(View.GONE);
        }
    }


    @Override
    public void setTitle(int titleId) {
        // A resource title is shown as plain text without the dropdown, which also hides the info
        // button.
        setTitle(getString(titleId), false);
    }

    /**
     * A null title shows the connection state; a title without dropdown is plain text; a title
     * with dropdown is shown and then replaced by the Bluetooth state. The work is posted with
     * runOnUiThread so manager callbacks on other threads can call it, and nothing happens before
     * onCreate has bound the views.
     */
    public void setTitle(final String title, final boolean showDropDown) {

        if (mTitle != null && mConnectionStatus != null) {

            if (mBluetoothManager != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The arrow marks the title as tappable only in dropdown mode.
                        int drawableRight = showDropDown ? R.drawable.ic_arrow : 0;
                        mTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableRight, 0);
                        // The status line is hidden first, and the branches below show it again
                        // where needed.
                        mConnectionStatus.setVisibility(View.GONE);

                        if (title == null) {
                            // show bluetooth status
                            onConnectionChanged(mBluetoothManager.isConnected());
                            // show info button
                            mButtonInfo.setVisibility(View.VISIBLE);

                        } else if (!showDropDown) {
                            mTitle.setText(title);
                            // hide info button
                            mButtonInfo.setVisibility(View.GONE);
                        } else {
                            // show info button, bluetooth status
                            mButtonInfo.setVisibility(View.VISIBLE);
                            // show text
                            mTitle.setText(title);
                            int status = mBluetoothManager.getBluetoothStatus();
                            // The toolbar text depends on the manager status: not available, off
                            // asks the user to activate Bluetooth, and on shows the connection
                            // state.
                            if (status == RegentBluetoothManager.BLUETOOTH_NOT_AVAILABLE) {
                                mConnectionStatus.setVisibility(View.INVISIBLE);
                                mTitle.setText(R.string.bluetooth_not_available);
                            } else if (status == RegentBluetoothManager.BLUETOOTH_OFF) {
                                mConnectionStatus.setVisibility(View.INVISIBLE);
                                mConnectionStatus.setText(R.string.bluetooth_not_connected);
                                mTitle.setText(R.string.bluetooth_activate);
                            } else if (status == RegentBluetoothManager.BLUETOOTH_ON) {
                                onConnectionChanged(mBluetoothManager.isConnected());
                                // A running attempt on the known device overrides the status line
                                // with the connecting text.
                                if (mBluetoothManager.isTryingToConnectToKnownDevice()) {
                                    mConnectionStatus.setText(R.string.bluetooth_connecting);
                                }
                            }
                        }
                    }
                });
            }
            else {
                onConnectionChanged(false);
            }

        }
    }

    public void setOnInfoClickListener(OnInfoButtonCLickListener listener) {
        mOnInfoButtonClickListener = listener;
    }

    @Override
    public void onConnectionStart() {
        Log.i("ConnectionStart", "MainActivity");
        // The views are null until onCreate has bound them; calls before that are ignored.
        if (mConnectionStatus != null && mTitle != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mConnectionStatus.setVisibility(View.INVISIBLE);
                    mTitle.setText(R.string.bluetooth_connecting);
                }
            });
        }
    }

    @Override
    public void onConnectionChanged(final boolean connected) {
        Log.i("ConnectionChanged", "MainActivity");
        if (mConnectionStatus != null && mTitle != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mConnectionStatus.setVisibility(View.VISIBLE);
                    if (connected) {

                        if (mBluetoothManager != null) {

                            String connectionStatus = getString(R.string.bluetooth_connected);
                            // The status reads as the connected text, " - ", then the
                            // protected-mode text.
                            if(mBluetoothManager.isProtectedMode()) connectionStatus = connectionStatus + " - " + getString(R.string.lightpad_protected_mode);

                            mConnectionStatus.setText(connectionStatus);
                            // While connected, the title is the light's name rather than a screen
                            // title.
                            mTitle.setText(mBluetoothManager.getLightName());
                        }
                        // Each connected report starts a new time task, so every title refresh
                        // through setTitle(null, ...) while connected sends the time again.
                        sendCurrentTimeStamp();
                    } else {
                        mConnectionStatus.setVisibility(View.INVISIBLE);
                        mTitle.setText(R.string.bluetooth_not_connected);
                        // Bluetooth being off takes priority over the not-connected title;
                        // otherwise an attempt in progress shows the connecting text.
                        if (mBluetoothManager.getBluetoothStatus() == RegentBluetoothManager.BLUETOOTH_OFF) {
                            mTitle.setText(R.string.bluetooth_activate);
                        }else if (mBluetoothManager != null) {
                            if (mBluetoothManager.isTryingToConnectToKnownDevice()) {
                                mTitle.setText(R.string.bluetooth_connecting);
                            }
                        }
                    }
                }
            });
        }
    }


    @Override
    public void onProtectedModeEnabled(final boolean isEnabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Only the status line text is rebuilt; its visibility and the title are left
                // unchanged.
                String connectionStatus = getString(R.string.bluetooth_connected);
                if(isEnabled) connectionStatus = connectionStatus + " - " + getString(R.string.lightpad_protected_mode);

                mConnectionStatus.setText(connectionStatus);
            }
        });
    }


    @Override
    public void onConnectionFailed(boolean lightNotFound) {
        // Only an open search that found no light resets the toolbar. A saved light that was not
        // found leaves it unchanged.
        if (lightNotFound) {
            // Both calls post to the UI thread, so the disconnected state is drawn first and then
            // refreshed from the manager's Bluetooth status.
            onConnectionChanged(false);
            setTitle(null, true);
        }
    }

    @Override
    public void onBluetoothDisabled() {
        // The title is refreshed from the manager's Bluetooth status, which shows the activate
        // prompt when Bluetooth is off.
        setTitle(null, true);
    }

    @Override
    public void onSearching() {
        // Shows the state the manager reports during the search.
        setTitle(null, true);
    }

    @Override
    public void onConnecting() {
        // Shows the state the manager reports while connecting.
        setTitle(null, true);
    }

    @Override
    public void onBrightnessRead(int value) {
        // don't do anything here since mainactivity is not interested in brightness values
    }

    private void sendCurrentTimeStamp(){
        // The activity is passed to the task, and onTimeReceivedListener below forwards the
        // seconds the task returns to the manager.
        CurrentTimeManagerTask currentTimeManagerTask = new CurrentTimeManagerTask(this);
        currentTimeManagerTask.execute();
    }

    /**
     * The action bytes go to the manager as they are; with no manager they are dropped.
     */
    public void addAction(byte[] action){
        if (this.mBluetoothManager != null) {
            this.mBluetoothManager.addAction(action);
        }
    }

    @Override
    public void onTimeReceivedListener (long seconds){
        // Without a manager the received time is dropped.
        if(mBluetoothManager != null)
            mBluetoothManager.sendCurrentTime(seconds);
    }
}
