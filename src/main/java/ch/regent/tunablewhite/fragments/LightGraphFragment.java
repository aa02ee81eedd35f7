/*
 * Draws a colour-temperature-over-day graph in one of two modes chosen by the GRAPH_TYPE_KEY
 * argument. Daylight mode draws a fixed curve from DataManager constants. Personal mode draws
 * stored time and temperature arrays and offers the wizard dialog to create or adjust them. While
 * resumed, a time-tick receiver moves the graph's current-time marker each minute, and graph
 * callbacks fill the kelvin and time labels. When the wizard closes, the personal curve is
 * reloaded and the mode is sent over Bluetooth; a cancel without a usable curve switches the
 * parent tabs to index 1.
 */
package ch.regent.tunablewhite.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ch.regent.tunablewhite.R;
import ch.regent.tunablewhite.manager.DataManager;
import ch.regent.tunablewhite.manager.RegentBluetoothManager;
import ch.regent.tunablewhite.widget.LightCourseGraph;

import java.util.Calendar;

public class LightGraphFragment extends AbstractBaseFragment implements View.OnClickListener, LightCourseGraph.OnGraphChangedListener,
        AbstractDialogBaseFragment.OnDialogDismissListener {
    /**
     * Argument key and its two accepted values. Any other value leaves the graph, labels and
     * button as the layout defines them.
     */
    public static final String GRAPH_TYPE_KEY = "graph_type_key";
    public static final String GRAPH_TYPE_DAY = "graph_type_day";
    public static final String GRAPH_TYPE_PERSONAL = "graph_type_personal";

    private LightCourseGraph mGraphView;
    private TextView mCurrentKelvin;
    private TextView mCurrentTime;
    private Button mAdjustButton;
    private DataManager mDataManager;
    /**
     * Read lazily from the arguments, in onCreateView or onTabSelected, whichever comes first, and
     * kept from then on.
     */
    private String mType;

    public static LightGraphFragment newInstance() {
        return new LightGraphFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_light_graph, container, false);

        mGraphView = view.findViewById(R.id.daylight_graph);
        mCurrentKelvin = view.findViewById(R.id.current_kelvin);
        mCurrentTime = view.findViewById(R.id.current_time);
        mAdjustButton = view.findViewById(R.id.adjust_button);
        if (TextUtils.isEmpty(mType)) {
            Bundle bundle = getArguments();
            mType = bundle != null ? bundle.getString(GRAPH_TYPE_KEY):null;
        }
        // Personal mode hides the labels until initPersonalGraph finds a stored curve, and wires
        // the adjust button to open the wizard.
        if(GRAPH_TYPE_PERSONAL.equals(mType)) {
            hideLayoutElements();
            mAdjustButton.setOnClickListener(this);
            setButtonBackground(mAdjustButton, true, R.color.black, R.color.white);
        } else if(GRAPH_TYPE_DAY.equals(mType)) {
            // Daylight mode shows a fixed curve that cannot be adjusted, so the button is made
            // invisible but still takes up its space.
            mGraphView.setLightTime(DataManager.CONSTANT_DAY_LIGHT_TIME);
            mGraphView.setLightTemperature(DataManager.CONSTANT_DAY_LIGHT_TEMPERATURE);
            mAdjustButton.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    private void hideLayoutElements() {
        mCurrentKelvin.setVisibility(View.GONE);
        mCurrentTime.setVisibility(View.GONE);
        // Hiding also turns the blur mask off; showLayoutElements does not turn it back on.
        mGraphView.setShowBlurMask(false);
    }

    private void showLayoutElements() {
        mCurrentKelvin.setVisibility(View.VISIBLE);
        mCurrentTime.setVisibility(View.VISIBLE);
    }

    /**
     * Minutes since midnight, for example 14:35 gives 14 * 60 + 35 = 875.
     */
    private int getTime() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    /**
     * ACTION_TIME_TICK only arrives on minute boundaries, so the marker is set right away too;
     * without this it could lag by up to a minute after resuming.
     */
    protected void registerReceiver() {
        if(getActivity() != null) {
            getActivity().registerReceiver(mMinutesChangeReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        }
        onNextMinute(getTime());
    }

    /**
     * Paired with registerReceiver through onResume and onPause.
     */
    protected void unregisterReceiver() {
        if(getActivity() != null) {
            getActivity().unregisterReceiver(mMinutesChangeReceiver);
        }
    }

    @Override
    public void onClick(View v) {
        if(v == mAdjustButton) {
            showDialogFragment(DialogWizardFragment.newInstance(), this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();
        if(mGraphView != null) {
            mGraphView.setOnGraphChangedListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver();
        if(mGraphView != null) {
            mGraphView.setOnGraphChangedListener(null);
        }
    }

    /**
     * Returns true only when both stored arrays are non-null, non-empty and of equal length. Gets
     * DataManager lazily and returns false if no context is attached yet.
     */
    private boolean initPersonalGraph() {
        if(mDataManager == null) {
            if(getContext() != null) {
                mDataManager = DataManager.getDataManager(getContext());
            } else {
                return false;
            }
        }
        int[] timesArray = mDataManager.getPersonalTimeArray();
        int[] temperatureArray = mDataManager.getPersonalTemperatureArray();
        if(timesArray != null && timesArray.length > 0 && temperatureArray != null && temperatureArray.length > 0 &&
                timesArray.length == temperatureArray.length) {
            // Before onCreateView there are no views yet, and only the stored arrays are checked.
            if (mGraphView != null) {
                mGraphView.setLightTimeAndTemperature(timesArray, temperatureArray);
                showLayoutElements();
            }
            return true;
        } else {
            if (mGraphView != null) {
                hideLayoutElements();
            }
            return false;
        }
    }

    private void sendConfiguration() {
        RegentBluetoothManager bluetoothManager = getBluetoothManager();
        if(bluetoothManager != null && mType != null && bluetoothManager.isConnected()) {
            if (GRAPH_TYPE_PERSONAL.equals(mType)) {
                Log.i("Characteristic", "Personal");
                bluetoothManager.sendConfiguration(RegentBluetoothManager.TUNABLE_WHITE_MODE_PERSONAL);
            } else if (GRAPH_TYPE_DAY.equals(mType)) {
                Log.i("Characteristic", "Day");
                bluetoothManager.sendConfiguration(RegentBluetoothManager.TUNABLE_WHITE_MODE_DAYLIGHT);
            }
        }
    }

    @Override
    public void onTimeAndKelvinChanged(int currentMinutes, int currentKelvin, int color) {
        if(mCurrentKelvin!= null) {
            // Rounds to the nearest 50 K: 4520 / 50 = 90.4 gives 90 and so 4500 K, while 4530
            // gives 90.6, then 91, so 4550 K.
            mCurrentKelvin.setText(Math.round(currentKelvin / 50f) * 50  + " K");
            mCurrentKelvin.setTextColor(color);
        }
        if(mCurrentTime != null) {
            // Splits minutes into hours and minutes for the format string, for example 875 becomes
            // 14 and 35.
            mCurrentTime.setText(getString(R.string.graph_current_time, currentMinutes / 60, currentMinutes % 60));
        }
    }

    protected void onNextMinute(int currentTime) {
        if(mGraphView != null) {
            mGraphView.setCurrentTime(currentTime);
            Log.i("Graph", "MinuteChanged");
        }
    }

    @Override
    public void onDismiss() {
        // Called when the wizard closes after saving. The device is sent the mode only if a
        // complete personal curve now exists.
        if(initPersonalGraph()) {
            sendConfiguration();
        }
    }

    @Override
    public void onCancel() {
        // If the wizard was closed without any usable personal curve, the parent tabs are moved to
        // index 1.
        if(!initPersonalGraph()) {
            Fragment fragment = getParentFragment();
            if (fragment instanceof LightTabsFragment) {
                ((LightTabsFragment)fragment).selectTab(1, false);
            }
        }
    }

    @Override
    protected void onTabSelected(boolean selected, boolean sendDataToDevice) {
        super.onTabSelected(selected, sendDataToDevice);
        if(selected) {
            if (TextUtils.isEmpty(mType)) {
                Bundle bundle = getArguments();
                mType = bundle != null ? bundle.getString(GRAPH_TYPE_KEY) : null;
            }
            if (GRAPH_TYPE_PERSONAL.equals(mType) && !initPersonalGraph()) {
                showDialogFragment(DialogWizardFragment.newInstance(), this);
            }
            if (sendDataToDevice) {
                sendConfiguration();
            }
        }
    }

    private BroadcastReceiver mMinutesChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context,  Intent intent) {
            // Reacts only to the tick action; compareTo returning 0 means the action strings are
            // equal.
            if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                onNextMinute(getTime());
            }
        }
    };
}
