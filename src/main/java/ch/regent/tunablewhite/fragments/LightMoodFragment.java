/*
 * Lets the user set a light's colour temperature between 2700 and 6500 K on a vertical seek bar
 * (0..380) or with five preset buttons, and its brightness (0..100) on a horizontal seek bar, and
 * sends both through the Bluetooth manager. Seek-bar callbacks convert progress to Kelvin in
 * mColorTemperature, keep the matching preset button highlighted, and pass user drags through a
 * 300 ms throttle before sending. Brightness read back from the light arrives in onBrightnessRead
 * and moves the horizontal bar. The temperature is restored from DataManager in onResume and
 * stored again on pause or when the tab is left.
 */
package ch.regent.tunablewhite.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import ch.regent.tunablewhite.R;
import ch.regent.tunablewhite.manager.DataManager;
import ch.regent.tunablewhite.manager.RegentBluetoothManager;
import ch.regent.tunablewhite.widget.DottedSeekBar;

public class LightMoodFragment extends AbstractBaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, RegentBluetoothManager.OnLightConnectionChangedListener {
    /**
     * Vertical bar steps spanning the 3800 K range, so one step is 10 K.
     */
    private static final int SEEKBAR_MAX = 380;
    /**
     * Used when DataManager has no stored temperature and returns -1.
     */
    private static final int DEFAULT_TEMPERATURE = 4000;
    /**
     * Applied to the brightness bar on each resume as a programmatic change, so it is neither sent
     * to the light nor copied into mBrightness.
     */
    private static final int DEFAULT_BRIGHTNESS = 80;
    private static final int PROGRESS_RANGE = 100;
    private DottedSeekBar mVerticalSeekBar;
    private TextView mLabel6500;
    private TextView mLabel5000;
    private TextView mLabel4000;
    private TextView mLabel3200;
    private TextView mLabel2700;
    private Button mConcentrationButton;
    private Button mAttentionButton;
    private Button mNeutralButton;
    private Button mCalmButton;
    private Button mRelaxedButton;
    private DottedSeekBar mHorizontalSeekBar;
    private ImageView mBrighter;
    private DataManager mDataManager;
    /**
     * Kelvin value last derived from the vertical bar; this is what sendColorTemperature sends and
     * saveSettings stores.
     */
    private int mColorTemperature;
    /**
     * Shared by updateBrightness and updateColorTemperature together with mDelayHandlerRunning:
     * while a delayed send from either is pending, new requests from both are dropped.
     */
    private Handler mDelayHandler;
    private boolean mDelayHandlerRunning;
    private long mLastPress;
    private int mSendTestDataCounter = 0;
    /**
     * Last brightness set by the user or read from the light; it stays 0 until one of these
     * happens, and while it is 0 sendColorTemperature also queries the light.
     */
    private int mBrightness;

    public static LightMoodFragment newInstance() {
        return new LightMoodFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_light_mood, container, false);
        mVerticalSeekBar = view.findViewById(R.id.vertical_seekbar);
        mVerticalSeekBar.setOnSeekBarChangeListener(this);
        // Posted so it runs after layout, when the progress drawable has bounds to place the
        // labels against.
        mVerticalSeekBar.post(new Runnable() {
            @Override
            public void run() {
                setupSeekBarScala();
            }
        });

        mLabel6500 = view.findViewById(R.id._6500);
        mLabel5000 = view.findViewById(R.id._5000);
        mLabel4000 = view.findViewById(R.id._4000);
        mLabel3200 = view.findViewById(R.id._3200);
        mLabel2700 = view.findViewById(R.id._2700);
        mConcentrationButton = view.findViewById(R.id.concentration);
        mConcentrationButton.setOnClickListener(this);
        mAttentionButton = view.findViewById(R.id.attention);
        mAttentionButton.setOnClickListener(this);
        mNeutralButton = view.findViewById(R.id.neutral);
        mNeutralButton.setOnClickListener(this);
        mCalmButton = view.findViewById(R.id.calm);
        mCalmButton.setOnClickListener(this);
        mRelaxedButton = view.findViewById(R.id.relaxed);
        mRelaxedButton.setOnClickListener(this);
        mHorizontalSeekBar = view.findViewById(R.id.horizontal_seekbar);
        mHorizontalSeekBar.setOnSeekBarChangeListener(this);

        mVerticalSeekBar.setMax(SEEKBAR_MAX);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mDataManager = DataManager.getDataManager(getContext());
        if (mDataManager != null) {
            mColorTemperature = mDataManager.getIntValue(DataManager.LOCAL_COLOR_TEMPERATURE);
            mColorTemperature = mColorTemperature == -1 ? DEFAULT_TEMPERATURE : mColorTemperature;
            // setProgress reports fromUser=false, so onProgressChanged refreshes mColorTemperature
            // and the highlight but sends nothing.
            mVerticalSeekBar.setProgress(calculateSeekBarProgress(mColorTemperature));
        }
        // Called directly so the button highlight is refreshed even when no DataManager was
        // available.
        onStopTrackingTouch(mVerticalSeekBar);

        mHorizontalSeekBar.setProgress(DEFAULT_BRIGHTNESS);

        // Registered here and removed in onPause, so brightness readings reach this page only
        // while it is resumed.
        if (getBluetoothManager() != null) {
            getBluetoothManager().addOnLightConnectionChangedListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getBluetoothManager() != null) {
            getBluetoothManager().removeOnLightConnectionChangedListener(this);
        }
        saveSettings();
    }

    /**
     * Places the five temperature labels along the bar: 6500 K at the top coordinate, 2700 K at
     * the bottom one, and 5000, 4000 and 3200 K at their calculateProgress fraction of the bottom
     * coordinate, e.g. 5000 K at 1 - 2300/3800 ≈ 0.395 of it. The drawable's left and right bounds
     * serve as the vertical coordinates, each shifted by half the matching padding in integer
     * division.
     */
    private void setupSeekBarScala() {
        Drawable progressDrawable = mVerticalSeekBar.getProgressDrawable();
        if (progressDrawable == null) {
            return;
        }

        Rect bounds = progressDrawable.getBounds();
        if (bounds == null) {
            return;
        }

        float y = bounds.left + (mVerticalSeekBar.getPaddingLeft() / 2);
        float bottom = bounds.right + (mVerticalSeekBar.getPaddingRight() / 2);

        mLabel6500.setY(y);
        mLabel5000.setY(bottom * calculateProgress(5000));
        mLabel4000.setY(bottom * calculateProgress(4000));
        mLabel3200.setY(bottom * calculateProgress(3200));
        mLabel2700.setY(bottom);
    }

    /**
     * Converts Kelvin to bar progress: the fraction of the 2700..6500 range times 380, rounded up
     * to a half step and then truncated. Example: 4000 K gives 1300/3800 × 760 = 260, ceil 260, /2
     * = 130; values outside the range give progress outside 0..380.
     */
    private int calculateSeekBarProgress(int kelvin) {
        float diff = (kelvin - 2700) / 3800.0F;
        int result = (int) Math.ceil(diff * SEEKBAR_MAX * 2);
        return result / 2;
    }

    /**
     * Inverted fraction for label placement: 6500 K gives 0 (top) and 2700 K gives 1 (bottom).
     */
    private float calculateProgress(int kelvin) {
        return 1 - ((kelvin - 2700) / 3800.0F);
    }

    // Maps a 0..1 fraction linearly onto 2700..6500 K
    private int calculateKelvin(float progress) {
        return (int) (-progress * 2700.0F + progress * 6500.0F + 2700.0F);
    }

    private int getColorTemperature() {
        if (mVerticalSeekBar == null) {
            // -1 when the view has not been created yet.
            return -1;
        }
        return calculateKelvin(mVerticalSeekBar.getProgress());
    }

    @Override
    public void onClick(View view) {
        // Each preset highlights its own button, moves the bar and then sends at once, bypassing
        // the 300 ms throttle. If the progress actually changes, onProgressChanged runs inside
        // setProgress, recomputes mColorTemperature before the send and re-derives the highlight
        // from the bar value; the KELVIN_ constants are inherited.
        if (view == mConcentrationButton) {
            setButtonSelection(true, false, false, false, false);
            mVerticalSeekBar.setProgress(calculateSeekBarProgress(KELVIN_CONCENTRATION));
            sendColorTemperature();
        } else if (view == mAttentionButton) {
            setButtonSelection(false, true, false, false, false);
            mVerticalSeekBar.setProgress(calculateSeekBarProgress(KELVIN_ATTENTION));
            sendColorTemperature();
        } else if (view == mNeutralButton) {
            setButtonSelection(false, false, true, false, false);
            mVerticalSeekBar.setProgress(calculateSeekBarProgress(KELVIN_NEUTRAL));
            sendColorTemperature();
        } else if (view == mCalmButton) {
            setButtonSelection(false, false, false, true, false);
            mVerticalSeekBar.setProgress(calculateSeekBarProgress(KELVIN_CALM));
            sendColorTemperature();
        } else if (view == mRelaxedButton) {
            setButtonSelection(false, false, false, false, true);
            mVerticalSeekBar.setProgress(calculateSeekBarProgress(KELVIN_RELAXED));
            sendColorTemperature();
        } else if (view == mBrighter) {
            long time = System.currentTimeMillis();
            if (time - mLastPress > 1500) {
                mLastPress = time;
                mSendTestDataCounter = 0;
            } else if (mSendTestDataCounter == 4) {
                mSendTestDataCounter = 10;
                Toast.makeText(getContext(), "Sending Infinite Requests", Toast.LENGTH_LONG).show();
                sendConcentration();
            }
            mSendTestDataCounter++;
        }
    }

    /**
     * Passes each button's selection flag, its preset colour id and a text colour id (black when
     * selected) to the inherited setButtonBackground. Does nothing when the fragment has no
     * context or resources.
     */
    private void setButtonSelection(boolean concentration, boolean attention, boolean neutral, boolean calm, boolean relaxed) {
        Resources resources = getResources();
        Context context = getContext();
        if (resources == null || context == null) return;

        mConcentrationButton.setSelected(concentration);
        int textColor = concentration ? R.color.black : R.color.button_text_color;
        setButtonBackground(mConcentrationButton, concentration, R.color.kelvin_color_6500, textColor);

        mAttentionButton.setSelected(attention);
        textColor = attention ? R.color.black : R.color.button_text_color;
        setButtonBackground(mAttentionButton, attention, R.color.kelvin_color_5000, textColor);

        mNeutralButton.setSelected(neutral);
        textColor = neutral ? R.color.black : R.color.button_text_color;
        setButtonBackground(mNeutralButton, neutral, R.color.kelvin_color_4000, textColor);

        mCalmButton.setSelected(calm);
        textColor = calm ? R.color.black : R.color.button_text_color;
        setButtonBackground(mCalmButton, calm, R.color.kelvin_color_3200, textColor);

        mRelaxedButton.setSelected(relaxed);
        textColor = relaxed ? R.color.black : R.color.button_text_color;
        setButtonBackground(mRelaxedButton, relaxed, R.color.kelvin_color_2700, textColor);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // mColorTemperature follows every vertical change, but only user drags queue a send; moves
        // from presets and onResume only refresh the highlight.
        if (seekBar == mVerticalSeekBar) {
            mColorTemperature = calculateKelvin(progress / (float) SEEKBAR_MAX);
            if (fromUser) {
                updateColorTemperature();
            }
            checkIfButtonShouldBeActive(progress);
        } else if (seekBar == mHorizontalSeekBar) {
            // Only user changes touch mBrightness, so moves made by onResume and onBrightnessRead
            // neither resend nor overwrite it.
            if (fromUser) {
                mBrightness = progress;
                updateBrightness();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Nothing to do here
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar == mVerticalSeekBar) {
            checkIfButtonShouldBeActive(seekBar.getProgress());
        }
    }

    /**
     * Highlights the preset whose band holds the bar temperature: within 100 K of 5000, 4000 or
     * 3200, at least 6400 for concentration, at most 2800 for relaxed. Example: progress 130 gives
     * about 4000 K, so only neutral is selected; 4500 K selects none.
     */
    private void checkIfButtonShouldBeActive(int progress) {
        int temperature = calculateKelvin(progress / (float) SEEKBAR_MAX);
        Log.i("Progress", "= " + progress);
        setButtonSelection(6400 <= temperature,
                4900 <= temperature && 5100 >= temperature,
                3900 <= temperature && 4100 >= temperature,
                3100 <= temperature && 3300 >= temperature,
                2800 >= temperature);
    }

    /**
     * Throttle: the first call posts a send 300 ms later and further calls are ignored until it
     * runs; the runnable reads mBrightness when it fires, so the latest drag position is sent.
     * Values outside 0..100 are not sent.
     */
    private void updateBrightness() {
        if (mDelayHandler == null) {
            mDelayHandler = new Handler();
        }
        if (!mDelayHandlerRunning) {
            mDelayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getBluetoothManager() != null) {
                        if (mBrightness >= 0 && mBrightness <= 100) {
                            getBluetoothManager().sendBrightness(mBrightness);
                        }
                    }
                    mDelayHandlerRunning = false;
                    Log.i("SeekBarMoving", "Updating Brightness: " + mBrightness);
                }
            }, 300);
            mDelayHandlerRunning = true;
        }
    }

    /**
     * Same throttle as updateBrightness on the same flag, so a pending brightness send also
     * swallows colour requests made in that 300 ms window, and the reverse; mColorTemperature is
     * read when the runnable fires.
     */
    private void updateColorTemperature() {
        if (mDelayHandler == null) {
            mDelayHandler = new Handler();
        }
        if (!mDelayHandlerRunning) {
            mDelayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendColorTemperature();
                    mDelayHandlerRunning = false;
                    Log.i("SeekBarMoving", "Updating Color Temperature: " + mColorTemperature);
                }
            }, 300);
            mDelayHandlerRunning = true;
        }
    }

    /**
     * Sends only within 2700..6500 K. While mBrightness is still 0 it also asks the light for its
     * brightness 750 ms later, and the answer comes back through onBrightnessRead.
     */
    private void sendColorTemperature() {
        if (getBluetoothManager() != null && mColorTemperature >= 2700 && mColorTemperature <= 6500) {
            getBluetoothManager().sendColorTemperature(mColorTemperature);
            if (mBrightness == 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getBluetoothManager().askForBrightness();
                    }
                }, 750);
            }
        }
    }

    /**
     * Of the connection callbacks, this page acts only on brightness readings.
     */
    @Override
    public void onBluetoothDisabled() {
        // nothing to do here
    }

    @Override
    public void onSearching() {
        // nothing to do here
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        // nothing to do here
    }

    @Override
    public void onProtectedModeEnabled(boolean enabled) {
        // nothing to do here
    }

    @Override
    public void onConnectionStart() {
        // nothing to do here
    }

    @Override
    public void onConnecting() {
        // nothing to do here
    }

    @Override
    public void onConnectionFailed(boolean lightNotFound) {
        // nothing to do here
    }

    @Override
    public void onBrightnessRead(final int brightness) {
        Log.i("Brightness", ": " + brightness);
        // When both the local and the reported brightness are 0 it asks again instead of updating,
        // so the query repeats until the light reports a non-zero value.
        if (mBrightness == 0 && brightness == 0 && getBluetoothManager() != null) {
            getBluetoothManager().askForBrightness();
            return;
        }
        // Readings above 100 are clamped to the bar's range.
        mBrightness = brightness > 100 ? 100 : brightness;

        if (getActivity() == null) return;
        // The bar is changed on the UI thread, and the update is skipped once the fragment has no
        // activity.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mHorizontalSeekBar != null) {
                    // The animated setProgress overload exists only from API 24.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        mHorizontalSeekBar.setProgress(mBrightness, true);
                    } else {
                        mHorizontalSeekBar.setProgress(mBrightness);
                    }
                }
            }
        });
    }

    @Override
    protected void onTabSelected(boolean selected, boolean sendConfig) {
        super.onTabSelected(selected, sendConfig);

        if (selected) {
            // When the tab is shown on a connected light, the current bar temperature is sent in
            // manual mode.
            if (getBluetoothManager() != null && getBluetoothManager().isConnected() && mVerticalSeekBar != null) {
                int temperature = calculateKelvin(mVerticalSeekBar.getProgress() / (float) SEEKBAR_MAX);
                getBluetoothManager().sendConfiguration(RegentBluetoothManager.TUNABLE_WHITE_MODE_MANUAL, temperature);
            }
        } else {
            // Leaving the tab stores the current temperature.
            saveSettings();
        }
    }

    private void saveSettings() {
        // Fetches the DataManager itself when onResume has not set it; without a context nothing
        // is saved.
        if (mDataManager == null && getContext() != null) {
            mDataManager = DataManager.getDataManager(getContext());
        }
        if (mDataManager != null) {
            mDataManager.storeIntValue(DataManager.LOCAL_COLOR_TEMPERATURE, mColorTemperature);
        }
    }

    /**
     * With sendRelaxed, clicks the concentration and relaxed presets alternately once a second
     * without end; each runnable schedules the other, and the chain stops only when the button
     * field it checks is null.
     */
    private void sendConcentration() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mConcentrationButton != null) {
                    mConcentrationButton.performClick();
                    sendRelaxed();
                }
            }
        }, 1000);
    }

    /**
     * Second half of the alternating loop started by sendConcentration.
     */
    private void sendRelaxed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mRelaxedButton != null) {
                    mRelaxedButton.performClick();
                    sendConcentration();
                }
            }
        }, 1000);
    }
}
