/*
 * Base class for frameless dialogs shown through MainActivity. It picks the window animation from
 * the subclass's getAnimation value and tracks whether the dialog is between resume and pause. It
 * reports to one listener whether the dialog was cancelled or dismissed. onCancel sets mCancel
 * before calling dismiss, so onDismiss skips the listener's onDismiss and resets the flag, and
 * after that the listener's onCancel runs.
 */
package ch.regent.tunablewhite.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import ch.regent.tunablewhite.R;
import ch.regent.tunablewhite.activities.MainActivity;
import ch.regent.tunablewhite.manager.RegentBluetoothManager;

public abstract class AbstractDialogBaseFragment extends DialogFragment {

    public interface OnDialogDismissListener {
        void onDismiss();
        void onCancel();
    }

    private OnDialogDismissListener mDismissListener;

    /**
     * True only while a cancel is on its way through onDismiss.
     */
    private boolean mCancel = false;

    private boolean isActive;

    protected static int ANIMATION_TOP_TO_BOTTOM = 1;

    /**
     * Has no initial value, so it is 0. Both animation codes are static but not final.
     */
    protected static int ANIMATION_FADE_IN_AND_OUT;

    public AbstractDialogBaseFragment() {
        super();

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams attributes = window.getAttributes();
                if (attributes != null) {
                    // getAnimation returning 0 gives the fade, 1 gives top-to-bottom, and any
                    // other value keeps the theme's default window animation.
                    if (getAnimation() == ANIMATION_FADE_IN_AND_OUT) {
                        attributes.windowAnimations = R.style.DialogAnimationFadeInOut;
                    } else if (getAnimation() == ANIMATION_TOP_TO_BOTTOM) {
                        attributes.windowAnimations = R.style.DialogAnimationTopBottom;
                    }
                }
            }
        }

        // Runs on each dialog creation, before the dialog is returned for display.
        resetLayerDrawable();

        return dialog;
    }

    /**
     * Returns null when the host is not MainActivity.
     */
    protected RegentBluetoothManager getBluetoothManager() {
        if (getActivity() instanceof MainActivity) {
            return ((MainActivity)getActivity()).getBluetoothManager();
        }
        return null;
    }

    protected abstract int getAnimation();

    /**
     * dismiss runs even when the host is not MainActivity, so the dialog closes without the new
     * fragment being shown.
     */
    protected void showFragment(final Class fragmentClass, Bundle params) {
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity)activity).showFragment(fragmentClass, params);
        }
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // isActive is true only between onResume and onPause.
        isActive = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // In the cancel path, onDismiss is skipped here and the flag is cleared. The flag is also
        // cleared when there is no listener.
        if (mDismissListener != null && !mCancel) {
            mDismissListener.onDismiss();
        }  else {
            mCancel = false;
        }
    }

    /**
     * Order matters: the flag must be set before dismiss so that onDismiss can tell a cancel from
     * a normal dismissal.
     */
    public void onCancel() {
        mCancel = true;
        dismiss();
        if (mDismissListener != null) {
            mDismissListener.onCancel();
        }
    }

    /**
     * Holds one listener; a later call replaces it, and null removes it.
     */
    protected void setOnDialogDismissListener(OnDialogDismissListener listener) {
        mDismissListener = listener;
    }

    /**
     * Loads the button_shape drawable, removes its colour filter and fills its innerTint layer
     * with black. Returns early if the fragment is detached or the drawable is missing.
     */
    public void resetLayerDrawable() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }


        LayerDrawable background = (LayerDrawable) ContextCompat.getDrawable(activity, R.drawable.button_shape);
        if (background == null) {
            return;
        }

        background.clearColorFilter();
        GradientDrawable innerTintDrawable = (GradientDrawable)background.findDrawableByLayerId(R.id.innerTint);
        if (innerTintDrawable != null) {
            innerTintDrawable.setColor(ContextCompat.getColor(activity, R.color.black));
        }
    }

    public boolean isActive() {
        return isActive;
    }
}
