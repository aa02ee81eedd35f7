/*
 * Shows a dialog panel that walks the user through turning Bluetooth on, searching for a light,
 * connecting to it and, once connected, showing the light's name, image and a disconnect button.
 * setBluetoothState is the one place that switches between the four panels, keyed by a
 * BleFragmentState. onResume picks the starting state from the manager, and the manager's listener
 * callbacks, registered in onResume and removed in onPause, move it on from there. Callbacks may
 * arrive off the main thread, so view changes are posted with runOnUiThread. When a connection
 * fails, an alert offers a retry or a fresh search that forgets the stored light, and
 * currentDialog is checked so a later failure does not open a second alert while one is showing.
 */
package ch.regent.tunablewhite.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ch.regent.tunablewhite.R;
import ch.regent.tunablewhite.activities.MainActivity;
import ch.regent.tunablewhite.manager.DataManager;
import ch.regent.tunablewhite.manager.RegentBluetoothManager;
import ch.regent.tunablewhite.model.BleFragmentState;
import ch.regent.tunablewhite.model.PeripheralData;
import ch.regent.tunablewhite.widget.BluetoothSearchView;

public class DialogBluetoothFragment extends AbstractDialogBaseFragment implements View.OnClickListener,
        RegentBluetoothManager.OnLightConnectionChangedListener {
    private ImageView mCloseButton;
    private LinearLayout mConnectionLayout;
    private FrameLayout mDisconnectLayout;
    private TextView mDisconnectSubTitle;
    private TextView mDisconnectTitle;
    private Button mDisconnectButton;
    private Button mSkipConnectingButton;
    private Button mJumpOverButton;
    private Button mActivateBluetoothButton;
    private LinearLayout mActivateBluetoothLayout;
    private LinearLayout mSearchLayout;
    private TextView mSearchTitle;
    private TextView mBluetoothInstruction;
    private BluetoothSearchView mSearchViewAnimation;
    private TextView mSearchSubTitle;
    private ImageView mSearchIcon;
    private TextView mDisconnectProtectedMode;
    private ImageView mDisconnectImageView;
    private RegentBluetoothManager mBluetoothManager;
    private long DELAY_DIALOG = 3000;
    /**
     * The failure alert now on screen, or null. showAlertDialog sets it, and its dismiss listener
     * and dismissDialog clear it. onConnectionFailed reads it to decide between opening an alert
     * and retrying straight away.
     */
    private AlertDialog currentDialog;
    /**
     * The last state passed to setBluetoothState. It is null until the first call, which lets any
     * first state through, and it is used to skip repeated calls with the same state.
     */
    private BleFragmentState currentState;

    public static DialogBluetoothFragment newInstance() {
        return new DialogBluetoothFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_fragment_bluetooth, container, false);
        mActivateBluetoothLayout = v.findViewById(R.id.activate_bluetooth_layout);
        // This runs before the other layouts are looked up, so the null guard in setBluetoothState
        // skips the view changes. The call mainly records BLUETOOTH_OFF as the current state, and
        // the explicit GONE calls below hide the other panels.
        setBluetoothState(BleFragmentState.BLUETOOTH_OFF);

        mBluetoothInstruction = v.findViewById(R.id.bluetooth_instruction);
        mActivateBluetoothButton = v.findViewById(R.id.activate_bluetooth_button);
        mActivateBluetoothButton.setOnClickListener(this);

        mCloseButton = v.findViewById(R.id.close);
        mCloseButton.setOnClickListener(this);

        mSearchLayout = v.findViewById(R.id.search_layout);
        mSearchLayout.setVisibility(View.GONE);

        mConnectionLayout = v.findViewById(R.id.connecting_layout);
        mConnectionLayout.setVisibility(View.GONE);

        mSearchViewAnimation = v.findViewById(R.id.search_animation);
        mSearchTitle = v.findViewById(R.id.searching_title);
        mSearchSubTitle = v.findViewById(R.id.searching_subtitle);
        mSearchIcon = v.findViewById(R.id.searching_icon);

        mJumpOverButton = v.findViewById(R.id.jump_over);
        mJumpOverButton.setOnClickListener(this);

        mSkipConnectingButton = v.findViewById(R.id.skip);
        mSkipConnectingButton.setOnClickListener(this);

        mDisconnectLayout = v.findViewById(R.id.disconnect_layout);
        mDisconnectLayout.setVisibility(View.GONE);

        mDisconnectImageView = v.findViewById(R.id.disconnect_image);
        mDisconnectTitle = v.findViewById(R.id.disconnect_title);
        mDisconnectSubTitle = v.findViewById(R.id.disconnect_subtitle);
        mDisconnectProtectedMode = v.findViewById(R.id.protected_mode);
        mDisconnectButton = v.findViewById(R.id.disconnect_button);
        mDisconnectButton.setOnClickListener(this);

        return v;
    }

    @Override
    protected int getAnimation() {
        return ANIMATION_TOP_TO_BOTTOM;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A device without BLE support never touches the manager and ends on the not-supported
        // panel below.
        if (RegentBluetoothManager.deviceIsBleReady(getContext())) {
            mBluetoothManager = getBluetoothManager();
            if (mBluetoothManager != null) {
                mBluetoothManager.addOnLightConnectionChangedListener(this);
                // Only Bluetooth on is ready to connect. Any other status shows Bluetooth off, as
                // onCreateView starts.
                if ((mBluetoothManager != null) && (mBluetoothManager.getBluetoothStatus() == RegentBluetoothManager.BLUETOOTH_ON)) {
                    if ((getActivity() instanceof MainActivity)) {
                        // Without the BLE permission nothing changes here, so the panel keeps the
                        // state it already had, which is Bluetooth off on first display.
                        if (((MainActivity)getActivity()).checkIfBLEPermissionIsGranted()) {
                            if (mBluetoothManager.isConnected()) {
                                setBluetoothState(BleFragmentState.DEVICE_CONNECTED);
                                setLightInfos();
                            } else {
                                // If the manager reports an attempt on the stored light as under
                                // way, the connecting panel is shown; otherwise the search panel
                                // is shown.
                                mBluetoothManager.tryConnectingToKnownDevice();
                                setBluetoothState(mBluetoothManager.isTryingToConnectToKnownDevice() ? BleFragmentState.DEVICE_CONNECTING : BleFragmentState.DEVICE_SEARCHING);
                            }
                        }
                    }
                } else {
                    setBluetoothState(BleFragmentState.BLUETOOTH_OFF);
                }
            }
        } else {
            // Runs the disconnected path first. The state is then forced to not supported,
            // whatever that path did.
            onConnectionChanged(false);
            setBluetoothState(BleFragmentState.DEVICE_NOT_BLE_READY);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mBluetoothManager != null) {
            // Pairs with the registration in onResume, so callbacks stop reaching the paused
            // fragment. Closing the alert also resets currentDialog, so a later failure can show a
            // new one.
            mBluetoothManager.removeOnLightConnectionChangedListener(this);
        }
        dismissDialog();
    }

    /**
     * Closes the failure alert if one is open and clears the reference. The DEVICE_CONNECTED state
     * also calls it, so no failure alert stays over the connected panel.
     */
    private void dismissDialog() {
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mActivateBluetoothButton) {
            if (mBluetoothManager != null) {
                // Only the search texts are updated on success. This click does not change which
                // panel is visible.
                if (mBluetoothManager.enableBluetooth(true)) {
                    updateSearchLayout(R.string.bluetooth_search, R.string.bluetooth_instructions,
                            View.VISIBLE, View.VISIBLE);
                }
            }
        } else if ((v == mCloseButton) || (v == mJumpOverButton) || (v == mSkipConnectingButton)) {
            // All three buttons close the dialog without connecting.
            dismiss();
        } else if (v == mDisconnectButton) {
            if (mBluetoothManager != null) {
                mBluetoothManager.disconnectAndRestartScan();
            }
        }
    }

    /**
     * Builds a failure alert that can't be cancelled, from string resource ids. title and subtitle
     * fill the texts, newConnection labels the OK button, and retry labels the retry button or is
     * -1 to hide it. INVISIBLE keeps the layout space. onlyOK shows the image. Example: the
     * not-found case passes -1 and true, which gives one OK button plus the image. The search
     * animation pauses while the alert is up, and either button restarts it.
     */
    private void showAlertDialog(int title, int subtitle, int retry, int newConnection, boolean onlyOK) {
        Activity activity = getActivity();
        if (activity != null) {
            if (mSearchViewAnimation != null) {
                mSearchViewAnimation.showAnimation(false);
            }
            AlertDialog.Builder adb = new AlertDialog.Builder(activity);
            final View view = activity.getLayoutInflater().inflate(R.layout.dialog_alert_failed_connection, null);
            adb.setCancelable(false);
            adb.setView(view);

            ((TextView) view.findViewById(R.id.dialog_title)).setText(title);
            ((TextView) view.findViewById(R.id.dialog_text)).setText(subtitle);
            view.findViewById(R.id.dialog_image).setVisibility(onlyOK ?
                    View.VISIBLE : View.GONE);

            final AlertDialog alertDialog;
            Button buttonOK = view.findViewById(R.id.ok_button);
            buttonOK.setText(newConnection);
            Button buttonRetry = view.findViewById(R.id.retry_button);
            if (retry != -1) {
                buttonRetry.setText(retry);
            } else {
                buttonRetry.setVisibility(View.INVISIBLE);
            }

            alertDialog = adb.create();
            // Stored before show so onConnectionFailed sees an open alert. The dismiss listener
            // below clears it however the alert closes.
            currentDialog = alertDialog;
            alertDialog.show();
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    currentDialog = null;
                }
            });

            // OK forgets the known light and starts a new search
            buttonOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mBluetoothManager != null) {
                        if (mSearchViewAnimation != null) {
                            mSearchViewAnimation.showAnimation(true);
                        }
                        DataManager dataManager = DataManager.getDataManager(getContext());
                        dataManager.removeKey(DataManager.PERIPHERAL_ADDRESS);
                        dataManager.removeKey(DataManager.PERIPHERAL_DATA);
                        mBluetoothManager.setState(RegentBluetoothManager.STATE_SEARCHING);
                        setBluetoothState(BleFragmentState.DEVICE_SEARCHING);
                        mBluetoothManager.tryConnectingToKnownDevice();
                    }
                    alertDialog.dismiss();
                }
            });
            buttonRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSearchViewAnimation != null) {
                        mSearchViewAnimation.showAnimation(true);
                    }
                    // Retry keeps the stored light and reconnects to the same one.
                    retryConnection();
                    alertDialog.dismiss();
                }
            });
        }
    }

    /**
     * Drops the current link before asking for the stored light again, then shows the connecting
     * panel whatever the manager reports next.
     */
    private void retryConnection() {
        if (mBluetoothManager != null) {
            mBluetoothManager.disconnect();
            mBluetoothManager.tryConnectingToKnownDevice();
            setBluetoothState(BleFragmentState.DEVICE_CONNECTING);
        }
    }

    /**
     * Fills the title and subtitle and sets the visibility of the icon and the skip button.
     * Searching passes VISIBLE for both; connecting passes INVISIBLE for both. Does nothing if any
     * of these views is not yet found.
     */
    private void updateSearchLayout(int title, int subtitle, int icon, int jumpOver) {
        if (mSearchTitle != null && mSearchSubTitle != null && mSearchIcon != null && mJumpOverButton != null) {
            mSearchTitle.setText(title);
            mSearchSubTitle.setText(subtitle);
            mSearchIcon.setVisibility(icon);
            mJumpOverButton.setVisibility(jumpOver);
        }
    }

    @Override
    public void onConnectionStart() {
        Activity activity = getActivity();
        if (activity != null) {
            // Listener callbacks may come from a background thread, so the state change is posted
            // to the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setBluetoothState(BleFragmentState.DEVICE_CONNECTING);
                }
            });
        }
    }

    @Override
    public void onConnectionChanged(final boolean connected) {
        Log.i("ConnectionChanged", "BluetoothDialog " + connected);
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (connected) {
                        setBluetoothState(BleFragmentState.DEVICE_CONNECTED);
                        setLightInfos();
                        // The Handler is created inside the UI runnable, so the delayed check runs
                        // on the UI thread. After 5000 ms the dialog closes only if it is still
                        // active and the manager still reports a connection, so a drop within
                        // those five seconds keeps it open.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isActive() && getBluetoothManager() != null &&
                                        getBluetoothManager().isConnected()) {
                                    dismiss();
                                }
                            }
                        }, 5000L);
                    } else {
                        if (mBluetoothManager != null) {
                            // On a drop, shows connecting if the manager is already trying the
                            // stored light again, otherwise searching.
                            setBluetoothState(mBluetoothManager.isTryingToConnectToKnownDevice() ? BleFragmentState.DEVICE_CONNECTING : BleFragmentState.DEVICE_SEARCHING);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onBrightnessRead(int whiteBrightness) {
        // not tracked here
    }

    /**
     * Fills the connected panel from the manager's PeripheralData: the image, the light name, a
     * subtitle built from getLampHeadToConnectTo, and the protected-mode label. Nothing changes if
     * the manager, these views or the data are missing.
     */
    private void setLightInfos() {
        if (mBluetoothManager != null) {
            if (mDisconnectImageView != null && mDisconnectTitle != null && mDisconnectSubTitle != null) {
                PeripheralData data = mBluetoothManager.getPeripheralData();
                if (data != null) {
                    mDisconnectImageView.setImageResource(data.getLightImage());
                    mDisconnectTitle.setText(data.getLightName());
                    mDisconnectSubTitle.setText(getString(R.string.lightpad_x_connected, data.getLampHeadToConnectTo()));
                    if (mBluetoothManager.isProtectedMode()) {
                        mDisconnectProtectedMode.setVisibility(View.VISIBLE);
                    } else {
                        mDisconnectProtectedMode.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public void onProtectedModeEnabled(final boolean enabled) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Updates the label whether or not the connected panel is visible, so it is
                    // already right when that panel shows.
                    if (enabled) {
                        mDisconnectProtectedMode.setVisibility(View.VISIBLE);
                    } else {
                        mDisconnectProtectedMode.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public void onConnectionFailed(final boolean lightNotFound) {
        Log.i("BluetoothManager", "Connection To known device failed");
        Activity activity = getActivity();
        if (activity != null) {
            // A failure report is ignored while the manager still counts as connected.
            if (!mBluetoothManager.isConnected()) {
                if (lightNotFound) {
                    // Light not found: opens an alert with a single OK button that starts a fresh
                    // search. Nothing happens if an alert is already open.
                    if (currentDialog == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showAlertDialog(R.string.connection_failed_not_found,
                                        R.string.connection_failed_not_found_instruction, -1,
                                        R.string.ok, true);
                            }
                        });
                    }
                } else {
                    if (currentDialog == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showAlertDialog(R.string.connection_failed,
                                        R.string.connection_failed_known_light,
                                        R.string.connection_failed_retry,
                                        R.string.connection_failed_new_search, false);
                            }
                        });

                    } else {
                        // An alert is already open, so a later failure retries straight away
                        // instead of stacking a second one.
                        retryConnection();
                    }

                }
            }
        }
    }

    @Override
    public void onBluetoothDisabled() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setBluetoothState(BleFragmentState.BLUETOOTH_OFF);
                }
            });
        }
    }

    @Override
    public void onSearching() {
        // Called directly, because setBluetoothState posts its own work to the UI thread.
        setBluetoothState(BleFragmentState.DEVICE_SEARCHING);
    }

    @Override
    public void onConnecting() {
        setBluetoothState(BleFragmentState.DEVICE_CONNECTING);
    }

    private void setBluetoothState(final BleFragmentState state) {
        // The same state twice is a no-op, so repeated callbacks don't rebuild the panels. The
        // check and the assignment run on the calling thread, before the posted UI work.
        if (currentState == state) {
            return;
        }
        currentState = state;
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Every panel is hidden first, then only the one for this state is shown. The
                    // null check skips the work until all four layouts are found.
                    if (mActivateBluetoothLayout != null && mSearchLayout != null && mConnectionLayout != null && mDisconnectLayout != null) {
                        mActivateBluetoothLayout.setVisibility(View.GONE);
                        mSearchLayout.setVisibility(View.GONE);
                        mConnectionLayout.setVisibility(View.GONE);
                        mDisconnectLayout.setVisibility(View.GONE);
                        switch (state) {
                            case DEVICE_NOT_BLE_READY:
                                mActivateBluetoothLayout.setVisibility(View.VISIBLE);
                                // The not-supported state reuses the Bluetooth-off panel, with its
                                // button hidden and a different instruction.
                                mActivateBluetoothButton.setVisibility(View.GONE);
                                mBluetoothInstruction.setText(R.string.bluetooth_not_supported);
                                break;
                            case BLUETOOTH_OFF:
                                mActivateBluetoothLayout.setVisibility(View.VISIBLE);
                                break;
                            case DEVICE_SEARCHING:
                                mSearchLayout.setVisibility(View.VISIBLE);
                                updateSearchLayout(R.string.bluetooth_search, R.string.bluetooth_instructions,
                                        View.VISIBLE, View.VISIBLE);
                                break;
                            case DEVICE_CONNECTING:
                                mConnectionLayout.setVisibility(View.VISIBLE);
                                updateSearchLayout(R.string.bluetooth_connecting, R.string.bluetooth_connecting_details,
                                        View.INVISIBLE, View.INVISIBLE);
                                break;
                            case DEVICE_CONNECTED:
                                // Any failure alert is closed once the light is connected.
                                dismissDialog();
                                mDisconnectLayout.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                }
            });
        }
    }
}
