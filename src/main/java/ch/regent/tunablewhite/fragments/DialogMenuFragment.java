/*
 * Shows the app menu with links to the home tabs, info and imprint screens, and highlights the
 * entry whose fragment class arrives in the ACTIVE_MODUL argument. Each link passes a fragment
 * class and optional arguments to showFragment. Quick taps on the logo are counted within a time
 * window. Once enough taps land, a dialog opens that switches the connected light's protected mode
 * on or off through the Bluetooth manager.
 */
package ch.regent.tunablewhite.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ch.regent.tunablewhite.R;
import ch.regent.tunablewhite.manager.RegentBluetoothManager;

public class DialogMenuFragment extends AbstractDialogBaseFragment implements View.OnClickListener {

    /**
     * Argument key. Its value is compared with Class.toString() of InfoFragment and
     * ImprintFragment, so callers must pass that same form. Any other value, or none, highlights
     * Home.
     */
    public static final String ACTIVE_MODUL = "active_modul";
    private ImageView mCloseButton;
    private TextView mHomeButton;
    private TextView mInfoButton;
    private TextView mImprintButton;
    private TextView mVersionNumber;
    private ImageView mLogo;
    /**
     * Time in ms of the first tap of the current logo run. Later taps in the run don't move it, so
     * the 1500 ms window counts from that first tap.
     */
    private long mLastPress;
    /**
     * Logo taps counted in the current run.
     */
    private int mProtectedModeCounter = 0;

    public static DialogMenuFragment newInstance() {
        return new DialogMenuFragment();
    }

    @Override
    protected int getAnimation() {
        return ANIMATION_FADE_IN_AND_OUT;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_fragment_menu, container, false);
        String activeModul = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            activeModul = bundle.getString(ACTIVE_MODUL);
        }

        mLogo = v.findViewById(R.id.logo);
        mLogo.setOnClickListener(this);
        mCloseButton = v.findViewById(R.id.close);
        mCloseButton.setOnClickListener(this);
        mHomeButton = v.findViewById(R.id.home);
        mHomeButton.setOnClickListener(this);
        mInfoButton = v.findViewById(R.id.info);
        mInfoButton.setOnClickListener(this);
        mImprintButton = v.findViewById(R.id.imprint);
        mImprintButton.setOnClickListener(this);

        if (InfoFragment.class.toString().equals(activeModul)) {
            mInfoButton.setTextColor(Color.WHITE);
        } else if (ImprintFragment.class.toString().equals(activeModul)) {
            mImprintButton.setTextColor(Color.WHITE);
        } else {
            mHomeButton.setTextColor(Color.WHITE);
        }

        mVersionNumber = v.findViewById(R.id.versionNumber);
        mVersionNumber.setText("Version: 1.0.108928");
        return v;
    }

    @Override
    public void onClick(View v) {
        if (v == mCloseButton) {
            dismiss();
        } else if (v == mHomeButton) {
            showFragment(LightTabsFragment.class, null);
        } else if (v == mInfoButton) {
            Bundle bundle = new Bundle();
            // Info and imprint both pass a localized string under the key filename for the target
            // fragment.
            bundle.putString("filename", getString(R.string.information));
            showFragment(InfoFragment.class, bundle);
        } else if (v == mImprintButton) {
            Bundle bundle = new Bundle();
            bundle.putString("filename", getString(R.string.imprint));
            showFragment(ImprintFragment.class, bundle);
        } else if (v == mLogo) {
            // Tapping the logo several times in quick succession opens the protected mode dialog
            long currentTime = System.currentTimeMillis();
            // Example: with mLastPress far in the past, taps at 0, 200, 400, 600, 800 and 1000 ms
            // take the counter to 1, 2, 3, 4 and 5. The tap at 1000 ms sees 5, resets, asks and
            // ends at 1. A tap more than 1500 ms after the run's start begins a new run.
            if ((currentTime - mLastPress) > 1500) {
                mLastPress = currentTime;
                mProtectedModeCounter = 0;
            } else {
                if (mProtectedModeCounter == 5) {
                    mProtectedModeCounter = 0;
                    askForProtectionMode(getBluetoothManager());
                }
            }
            // The counter goes up after the check, so it reads 5 only when the fifth tap of a run
            // has already counted and the current tap is the sixth.
            mProtectedModeCounter++;
        }
    }

    /**
     * The dialog opens only when a manager exists, it reports a connection and the fragment still
     * has a context; otherwise the taps do nothing. Activate and Deactivate call the manager and
     * then close; Cancel only closes. Back and outside taps can't dismiss it.
     */
    private void askForProtectionMode(final RegentBluetoothManager manager) {
        final Context context = getContext();
        if ((manager != null) && (manager.isConnected()) && (context != null)) {
            final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(R.string.protected_mode);
            alertDialog.setMessage(getString(R.string.protected_mode_activate));
            alertDialog.setCancelable(false);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.activate), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    manager.enableProtectedMode();
                    alertDialog.dismiss();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.deactivate), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    manager.disableProtectedMode();
                    alertDialog.dismiss();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }
}
