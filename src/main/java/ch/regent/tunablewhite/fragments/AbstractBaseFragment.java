/*
 * Base class for fragments hosted by MainActivity. Its Bluetooth manager lookup, action queueing
 * and dialog display are handed to that activity when it is the host, and do nothing or return
 * null otherwise. It also holds colour temperature presets, no-op hooks for tab selection and
 * title, and a helper that switches a button between an active and an inactive look.
 */
package ch.regent.tunablewhite.fragments;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ch.regent.tunablewhite.R;
import ch.regent.tunablewhite.activities.MainActivity;
import ch.regent.tunablewhite.manager.RegentBluetoothManager;

public abstract class AbstractBaseFragment extends Fragment {

    /**
     * Colour temperature presets in kelvin, shared by subclasses.
     */
    protected static final int KELVIN_CONCENTRATION = 6500;
    protected static final int KELVIN_NEUTRAL = 4000;
    protected static final int KELVIN_ATTENTION = 5000;
    protected static final int KELVIN_RELAXED = 2700;
    protected static final int KELVIN_CALM = 3200;

    /**
     * Returns null when the fragment is detached or hosted by another activity, so callers must
     * check for null.
     */
    protected RegentBluetoothManager getBluetoothManager() {
        if (getActivity() instanceof MainActivity) {
            return ((MainActivity)getActivity()).getBluetoothManager();
        }
        return null;
    }

    /**
     * The bytes are dropped without notice when the host is not MainActivity.
     */
    protected void addAction(byte[] bytes) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).addAction(bytes);
        }
    }

    /**
     * Empty hook for subclasses to override.
     */
    protected void onTabSelected(boolean selected, boolean sendConfig) {
    }

    /**
     * -1 stands for no title resource; subclasses override this to return one.
     */
    public int getTitle() {
        return -1;
    }

    /**
     * The background must be a LayerDrawable, or the cast fails. Active means no colour filter,
     * the innerTint layer filled with colorRes and bold text. Inactive means the whole background
     * tinted with colorRes through SRC_ATOP and normal text.
     */
    public void setButtonBackground(Button button, boolean active, int colorRes, int textColorRes) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        LayerDrawable background = (LayerDrawable) button.getBackground();
        if (background == null) {
            return;
        }
        if (active) {
            // Clears a filter left by an earlier inactive call, which would otherwise paint over
            // the inner tint.
            background.clearColorFilter();

            GradientDrawable innerTintDrawable = (GradientDrawable)background.findDrawableByLayerId(R.id.innerTint);
            if (innerTintDrawable != null) {
                innerTintDrawable.setColor(ContextCompat.getColor(activity, colorRes));
            }
            button.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            button.setTextColor(ContextCompat.getColor(activity, textColorRes));
        } else {
            background.setColorFilter(ContextCompat.getColor(activity, colorRes), PorterDuff.Mode.SRC_ATOP);
            button.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            button.setTextColor(ContextCompat.getColor(activity, textColorRes));
        }
    }

    public void showDialogFragment(AbstractDialogBaseFragment dialogFragment) {
        showDialogFragment(dialogFragment, null);
    }

    /**
     * The listener is attached only when the host is MainActivity, and only after the dialog has
     * been handed over; passing null removes any earlier listener.
     */
    public void showDialogFragment(AbstractDialogBaseFragment dialogFragment, AbstractDialogBaseFragment.OnDialogDismissListener dismissListener) {
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity)activity).showDialogFragment(dialogFragment);
            dialogFragment.setOnDialogDismissListener(dismissListener);
        }
    }
}
