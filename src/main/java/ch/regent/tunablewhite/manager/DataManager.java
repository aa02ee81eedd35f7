/*
 * Persists app settings in one private SharedPreferences file and turns the stored setup-wizard
 * answers into a personal lighting schedule. Each typed store method commits synchronously. The
 * getters fall back to a default when a key is absent: null for strings and byte arrays, -1 for
 * ints and longs, and false or true for booleans. getPersonalTimeArray and
 * getPersonalTemperatureArray build index-aligned 11-entry arrays from the wizard keys.
 * getPersonalArray reshapes either one into 16 entries, the length of the constant daylight
 * tables.
 */
package ch.regent.tunablewhite.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

public class DataManager {

    public static final String PREFERENCES = "regent_tunable_white";

    //Keys
    public static final String WIZARD_KELVIN_CONCENTRATION = "kelvin_concentration";
    public static final String WIZARD_KELVIN_RELAX = "kelvin_relax";
    public static final String WIZARD_WORK_DAY_START = "working_day_start";
    public static final String WIZARD_WORK_DAY_END = "working_day_end";
    public static final String WIZARD_WORK_BREAK_START = "break_start";
    public static final String WIZARD_WORK_BREAK_END = "break_end";
    public static final String WIZARD_BEST_TIME_AM = "best_time_am";
    public static final String WIZARD_BEST_TIME_PM = "best_time_pm";
    public static final String PERIPHERAL_ADDRESS = "peripheral_address";
    public static final String PERIPHERAL_DATA = "peripheral_data";
    public static final String LOCAL_COLOR_TEMPERATURE = "local_color_temp";
    public static final String LAST_SELECTED_TAB = "last_selected_tab";

    /**
     * Index-aligned with CONSTANT_DAY_LIGHT_TEMPERATURE: both hold 16 entries, the same length
     * getPersonalArray returns, and the times ascend.
     */
    public static final int[] CONSTANT_DAY_LIGHT_TIME = { 360, 420, 480, 540, 600, 660, 720, 780, 840, 900, 960, 1020, 1080, 1140, 1170, 1260 };
    public static final int[] CONSTANT_DAY_LIGHT_TEMPERATURE = { 2700, 2700, 3300, 3840, 4300, 4650, 4900, 5000, 4960, 4800, 4500, 4070, 3570, 3000, 2700, 2700 };

    private SharedPreferences mPreferences;
    private Context mContext;

    /**
     * Returns a new instance on every call; the instances see the same data because each opens the
     * same named preferences file.
     */
    public static DataManager getDataManager(Context context) {
        return new DataManager(context);
    }

    private DataManager(Context context) {
        mContext = context;
    }

    void storeStringValue(String key, String value) {
        SharedPreferences.Editor preferenceEditor = getSharedPreferences().edit();
        preferenceEditor.putString(key, value);
        // commit() writes before returning, like every store method here, so each call blocks the
        // calling thread.
        preferenceEditor.commit();
    }

    void storeByteArray(String key, byte[] data) {
        SharedPreferences.Editor preferenceEditor = getSharedPreferences().edit();
        // Byte arrays are kept as Base64 text because SharedPreferences has no byte-array type;
        // getByteArray decodes it again and gives null for an absent key.
        preferenceEditor.putString(key, Base64.encodeToString(data, Base64.DEFAULT));
        preferenceEditor.commit();
    }

    byte[] getByteArray(String key) {
        String data = getSharedPreferences().getString(key, null);
        return data != null ? Base64.decode(data, Base64.DEFAULT) : null;
    }

    public String getStringValue(String key) {
        return getStringValue(key, null);
    }

    private String getStringValue(String key, String defaultValue) {
        return getSharedPreferences().getString(key, defaultValue);
    }

    public void storeIntValue(String key, int value) {
        SharedPreferences.Editor preferenceEditor = getSharedPreferences().edit();
        preferenceEditor.putInt(key, value);
        preferenceEditor.commit();
    }

    public void storeLongValue(String key, long value) {
        SharedPreferences.Editor preferenceEditor = getSharedPreferences().edit();
        preferenceEditor.putLong(key, value);
        preferenceEditor.commit();
    }

    public boolean getBooleanValue(String key) {
        return getSharedPreferences().getBoolean(key, false);
    }

    public boolean getNearbyBooleanValue(String key) {
        // Same lookup as getBooleanValue, but an absent key reads as true.
        return getSharedPreferences().getBoolean(key, true);
    }

    public void storeBooleanValue(String key, boolean set) {
        SharedPreferences.Editor preferenceEditor = getSharedPreferences().edit();
        preferenceEditor.putBoolean(key, set);
        preferenceEditor.commit();
    }

    public int getIntValue(String key) {
        // -1 marks an absent key. The personal schedule methods rely on this, so a stored -1 is
        // treated the same as a missing value.
        return getSharedPreferences().getInt(key, -1);
    }

    public long getLongValue(String key) {
        return getSharedPreferences().getLong(key, -1l);
    }


    private SharedPreferences getSharedPreferences() {
        // Opened on first use, so the constructor only keeps the Context.
        if (mPreferences == null)
            mPreferences = mContext.getSharedPreferences(PREFERENCES,
                    Context.MODE_PRIVATE);

        return mPreferences;
    }

    public void resetSettings() {
        SharedPreferences.Editor preferenceEditor = getSharedPreferences().edit();
        preferenceEditor.clear().commit();
    }

    public void removeKey(String key) {
        SharedPreferences.Editor preferenceEditor = getSharedPreferences().edit();
        preferenceEditor.remove(key).commit();
    }

    public int[] getPersonalTimeArray() {
        // Each stored value counts half hours, so multiplying by 60 and dividing by 2 gives
        // minutes; for example, 18 becomes 540.
        int startHour = getIntValue(WIZARD_WORK_DAY_START) * 60 / 2;
        int endHour = getIntValue(WIZARD_WORK_DAY_END) * 60 / 2;
        int breakStartHour = getIntValue(WIZARD_WORK_BREAK_START) * 60 / 2;
        int breakEndHour = getIntValue(WIZARD_WORK_BREAK_END) * 60 / 2;
        int startMorningHour = getIntValue(WIZARD_BEST_TIME_AM) * 60 / 2;
        int startAfternoonHour = getIntValue(WIZARD_BEST_TIME_PM) * 60 / 2;

        int startSecondHour = startHour + 30;
        // The morning concentration step starts at least 90 minutes after the day start and 30
        // minutes after the chosen morning time, but no later than 60 minutes before the break.
        // With start 540, morning 600 and break 720, this is min(max(630, 630), 660) = 630.
        int morningStartMinute30Hour = Math.max(startHour + 60 + 30, startMorningHour + 30);
        int morningStartMinute30HourEnd = Math.min(morningStartMinute30Hour, breakStartHour - 60);

        int afterNoonStartMinute30Hour = breakEndHour + 30;
        // The afternoon uses the same clamping: break end 780, afternoon 840 and day end 1050 give
        // min(max(870, 870), 990) = 870.
        int afterNoonStartMinute30HourEnd = Math.max(breakEndHour + 60 + 30, startAfternoonHour + 30);
        afterNoonStartMinute30HourEnd = Math.min(afterNoonStartMinute30HourEnd, endHour - 60);

        // a missing value (-1) after the conversion to minutes
        int notSet = -1 * 60 / 2;
        // The derived values are computed before this check but are dropped if any input is
        // missing, so callers get null instead of a partial schedule.
        if (startHour == notSet || endHour == notSet || breakStartHour == notSet || breakEndHour == notSet || startMorningHour == notSet || startAfternoonHour == notSet) {
            return null;
        } else {
            // Eleven entries. With the numbers above, this is 540, 540, 570, 630, 720, 780, 810,
            // 870, 1050, 1051, 1052.
            return new int[]{startHour, startHour, startSecondHour, morningStartMinute30HourEnd,
                    breakStartHour, breakEndHour, afterNoonStartMinute30Hour, afterNoonStartMinute30HourEnd,
                    endHour, endHour + 1, endHour + 2};
        }
    }

    public int[] getPersonalTemperatureArray() {
        int temperatureRelax = getIntValue(DataManager.WIZARD_KELVIN_RELAX);
        int temperatureConcentration = getIntValue(DataManager.WIZARD_KELVIN_CONCENTRATION);
        if (temperatureRelax == -1 || temperatureConcentration == -1) {
            return null;
        } else {
            // Index-aligned with getPersonalTimeArray: relax at the day start, concentration over
            // the morning window, relax across the break, concentration over the afternoon window,
            // and relax from the end onward.
            return new int[]{temperatureRelax, temperatureRelax, temperatureConcentration,
                    temperatureConcentration, temperatureRelax, temperatureRelax,
                    temperatureConcentration, temperatureConcentration, temperatureRelax,
                    temperatureRelax, temperatureRelax};
        }
    }

    /**
     * Skips the first source entry and copies entries 1 to 9 into slots 0 to 8. Slots 9 to 15 take
     * the last entry, and for times the loop adds 0, 1, 2 and so on, so the values keep rising.
     * With the example times the tail runs from 1052 to 1058, while temperatures repeat the relax
     * value. A null source gives null.
     */
    int[] getPersonalArray(boolean isTime) {
        int[] personalArray = new int[16];
        int[] sourceArray;
        if (isTime) {
            sourceArray = getPersonalTimeArray();
        } else {
            sourceArray = getPersonalTemperatureArray();
        }
        if (sourceArray == null) {
            return null;
        }
        int counter = 0;
        for (int i = 0; i < personalArray.length; i++) {
            if (i < sourceArray.length - 2) {
                personalArray[i] = sourceArray[i + 1];
            } else if (isTime) {
                personalArray[i] = sourceArray[sourceArray.length - 1] + (counter);
                counter++;
            } else {
                personalArray[i] = sourceArray[sourceArray.length - 1];
            }
        }
        return personalArray;
    }
}
