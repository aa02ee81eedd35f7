/*
 * Base class for wizard pages. It reads a page type string and a serialized
 * WizardConfigurationManager from the fragment arguments, and provides a DataManager that is
 * fetched once and then cached. It passes page-enable and scroll-enable signals to listeners set
 * from outside. The configuration manager is read only in onResume, so getConfigManager returns
 * null before the first resume or when the argument is absent.
 */
package ch.regent.tunablewhite.fragments;

import android.os.Bundle;

import ch.regent.tunablewhite.manager.DataManager;
import ch.regent.tunablewhite.manager.WizardConfigurationManager;

import java.io.Serializable;

public class AbstractWizardFragment extends AbstractBaseFragment {

    public interface OnNextPageEnabledListener {
        void onNextPageEnabled(final boolean enabled);
    }

    public interface OnScrollEnableListener {
        void enabledScrolling(final boolean enabled);
    }

    /**
     * Argument keys. The page type under WIZARD_TYPE takes one of the TYPE_ values below.
     */
    public static final String WIZARD_TYPE = "wizard_type";

    public static final String TYPE_BEST_TIME_PICKER = "best_time_picker";
    public static final String TYPE_WORK_PICKER = "work_picker";
    public static final String TYPE_BREAK_PICKER = "break_picker";
    public static final String TYPE_RELAX = "relax_choice";
    public static final String TYPE_CONCENTRATION = "concentration_choice";

    public static final String WIZARD_CONFIG_MANAGER = "config_manager";

    private DataManager mDataManager;

    private WizardConfigurationManager mConfigManager;

    private OnNextPageEnabledListener mOnNextPageEnabledListener;

    private OnScrollEnableListener mOnScrollEnableListener;

    @Override
    public void onResume() {
        super.onResume();

        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing value, or one of another type, leaves any earlier mConfigManager in place.
            Serializable serializable = bundle.getSerializable(WIZARD_CONFIG_MANAGER);
            if (serializable instanceof WizardConfigurationManager) {
                mConfigManager = (WizardConfigurationManager)serializable;
            }
        }
    }

    /**
     * Null when there are no arguments or no type was put under WIZARD_TYPE.
     */
    protected String getType() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return null;
        }
        return arguments.getString(WIZARD_TYPE);
    }

    protected void setOnNextPageEnabledListener(final OnNextPageEnabledListener listener) {
        mOnNextPageEnabledListener = listener;
    }

    /**
     * Does nothing until a listener has been set.
     */
    protected void nextPageEnabled(boolean enabled) {
        if (mOnNextPageEnabledListener != null) {
            mOnNextPageEnabledListener.onNextPageEnabled(enabled);
        }
    }

    public void setOnScrollEnableListener(OnScrollEnableListener listener) {
        mOnScrollEnableListener = listener;
    }

    /**
     * Null unless setOnScrollEnableListener was called.
     */
    public OnScrollEnableListener getOnScrollEnableListener() {
        return mOnScrollEnableListener;
    }

    /**
     * Fetched on first use with the current context and cached, so later calls return the same
     * instance.
     */
    public DataManager getDataManager() {
        if (mDataManager == null) {
            mDataManager = DataManager.getDataManager(getContext());
        }
        return mDataManager;
    }

    public WizardConfigurationManager getConfigManager() {
        return mConfigManager;
    }
}
