/*
 * Holds the setup wizard's answers as a Serializable bean, and save writes them to DataManager.
 * Times are in the half-hour units that DataManager multiplies by 30, so the defaults 18 and 35
 * become 540 and 1050 minutes. The derived getters compute bounds and midpoints from the current
 * fields each time and store nothing.
 */
package ch.regent.tunablewhite.manager;

import java.io.Serializable;

public class WizardConfigurationManager implements Serializable {

    private int mKelvinConcentration;
    private int mKelvinRelax;
    private int mWorkDayStart = DEFAULT_WORK_DAY_START;
    private int mWorkDayEnd = DEFAULT_WORK_DAY_END;
    private int mBreakStart;
    private int mBreakEnd;
    private int mStartConcentration;
    private int mEndConcentration;

    private static final int DEFAULT_WORK_DAY_START = 18;
    private static final int DEFAULT_WORK_DAY_END = 35;

    public int getKelvinConcentration() {
        return mKelvinConcentration;
    }

    public void setKelvinConcentration(int kelvinConcentration) {
        mKelvinConcentration = kelvinConcentration;
    }

    public int getKelvinRelax() {
        return mKelvinRelax;
    }

    public void setKelvinRelax(int kelvinRelax) {
        mKelvinRelax = kelvinRelax;
    }

    public int getWorkDayStart() {
        return mWorkDayStart;
    }

    public void setWorkDayStart(int workDayStart) {
        mWorkDayStart = workDayStart;
    }

    public int getWorkDayEnd() {
        return mWorkDayEnd;
    }

    public void setWorkDayEnd(int workDayEnd) {
        mWorkDayEnd = workDayEnd;
    }

    public int getBreakStart() {
        return mBreakStart;
    }

    public void setBreakStart(int breakStart) {
        mBreakStart = breakStart;
    }

    public int getBreakEnd() {
        return mBreakEnd;
    }

    public void setBreakEnd(int breakEnd) {
        mBreakEnd = breakEnd;
    }

    public int getStartConcentration() {
        return mStartConcentration;
    }

    public void setStartConcentration(int startConcentration) {
        mStartConcentration = startConcentration;
    }

    public int getEndConcentration() {
        return mEndConcentration;
    }

    public void setEndConcentration(int endConcentration) {
        mEndConcentration = endConcentration;
    }

    public int getMinTime() {
        // Five units, or 150 minutes, inside the work day: the default start 18 gives 23, and
        // getMaxTime turns the default end 35 into 30.
        return mWorkDayStart + 5;
    }

    public int getMaxTime() {
        return mWorkDayEnd - 5;
    }

    public int getBestTimeAMStart() {
        return mWorkDayStart;
    }

    public int getBestTimeAMEnd() {
        return mBreakStart;
    }

    public int getBestTimePMStart() {
        return mBreakEnd;
    }

    public int getBestTimePMEnd() {
        return mWorkDayEnd;
    }

    public int getConcentrationStartTime() {
        // Integer midpoint of the day start and the break start: 18 and 24 give 21.
        return (getBestTimeAMStart() + getBestTimeAMEnd()) / 2;
    }


    public int getConcentrationEndTime() {
        // Midpoint of the break end and the day end, truncated: 26 and 35 give 30.
        return (getBestTimePMEnd() + getBestTimePMStart()) / 2;
    }

    public void save(DataManager dataManager) {
        // A null DataManager makes save do nothing.
        if(dataManager != null) {
            dataManager.storeIntValue(DataManager.WIZARD_KELVIN_CONCENTRATION, mKelvinConcentration);
            dataManager.storeIntValue(DataManager.WIZARD_KELVIN_RELAX, mKelvinRelax);
            dataManager.storeIntValue(DataManager.WIZARD_WORK_DAY_START, mWorkDayStart);
            dataManager.storeIntValue(DataManager.WIZARD_WORK_DAY_END, mWorkDayEnd);
            dataManager.storeIntValue(DataManager.WIZARD_WORK_BREAK_START, mBreakStart);
            dataManager.storeIntValue(DataManager.WIZARD_WORK_BREAK_END, mBreakEnd);
            // The concentration start and end go under the best-time keys, which
            // getPersonalTimeArray reads as the morning and afternoon times.
            dataManager.storeIntValue(DataManager.WIZARD_BEST_TIME_AM, mStartConcentration);
            dataManager.storeIntValue(DataManager.WIZARD_BEST_TIME_PM, mEndConcentration);
        }
    }
}
