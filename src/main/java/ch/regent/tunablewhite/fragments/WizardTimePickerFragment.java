/*
 * Builds a wizard page where the user picks a start and end slot on a TimePicker for one of three
 * page types: working day, break, or best concentration time. When the page becomes visible,
 * setUpTimePicker loads saved values or defaults from WizardConfigurationManager, constrains the
 * picker, then shows and saves the current range. The picker listener is registered in onResume
 * and cleared in onPause. While registered, every change repeats the show-and-save step, and pager
 * scrolling is blocked while the user drags. Times are half-hour slot indices, turned into hours
 * and minutes only for display.
 */
package ch.regent.tunablewhite.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.regent.tunablewhite.R;
import ch.regent.tunablewhite.manager.WizardConfigurationManager;
import ch.regent.tunablewhite.widget.TimePicker;

public class WizardTimePickerFragment extends AbstractWizardFragment implements TimePicker.OnTimePickedListener {

	private TextView mTitle;
	private TimePicker mTimePicker;
	private TextView mCurrentTime;
	
	public static WizardTimePickerFragment newInstance() {
		return new WizardTimePickerFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.wizard_time_picker, container, false);
        
        // If there are no arguments, -1 keeps the layout's own title text.
        int title = -1;
        
        Bundle arguments = getArguments();
		if(arguments != null){
			title = arguments.getInt(DialogWizardFragment.WIZARD_TITLE);
		}
		
		mTitle = view.findViewById(R.id.title);
		if(title != -1){
			mTitle.setText(title);
		}
        
		// The picker is not configured here. setUpTimePicker runs when the page becomes visible,
		// because the break and best-time pages read working-day values that an earlier page
		// saves.
		mTimePicker = view.findViewById(R.id.timePicker);
        mCurrentTime = view.findViewById(R.id.currentTime);
        
        return view;
	}
	
	private void setUpTimePicker() {
		String type = getType();
		WizardConfigurationManager configManager = getConfigManager();
        if(configManager == null) return;
		
		if(TYPE_WORK_PICKER.equals(type)){
	        int workDayStart = configManager.getWorkDayStart();
	        int workDayEnd = configManager.getWorkDayEnd();
	        
	        // The defaults are in slots: 16 is 08:00 and 34 is 17:00. The minimum period of 12
	        // slots forces a working day of at least six hours.
	        if(workDayStart == -1) workDayStart = 16;
	        if(workDayEnd == -1) workDayEnd = 34;
	        
	        mTimePicker.setStartTime(workDayStart);
	        mTimePicker.setEndTime(workDayEnd);
	        mTimePicker.setMinPeriod(12);
		} else if(TYPE_BREAK_PICKER.equals(type)){
			int workDayStart = configManager.getWorkDayStart();
			int workDayEnd = configManager.getWorkDayEnd();
			int breakStart = configManager.getBreakStart();
			int breakEnd = configManager.getBreakEnd();
			
			// Limits are only applied for a working day that lies within the picker bounds.
			// Otherwise the picker keeps its earlier settings, yet the current range below is
			// still shown and saved.
			if(workDayStart >= TimePicker.MIN_TIME && workDayEnd > workDayStart && workDayEnd <= TimePicker.MAX_TIME){
				int minTime = configManager.getMinTime();
				int maxTime = configManager.getMaxTime();
				
				mTimePicker.setWorkDayStartTime(workDayStart);
				mTimePicker.setWorkDayEndTime(workDayEnd);
				mTimePicker.setMinTimes(minTime);
		        mTimePicker.setMaxTimes(maxTime);
		        
		        // Out-of-window values fall back to the window edges. With minTime 20 and maxTime
		        // 30, a stored break of -1 to -1 becomes 20 to 30: the start is at most minTime,
		        // and the end is then at most the new start.
		        if(breakStart >= maxTime || breakStart >= breakEnd || breakStart <= minTime) breakStart = minTime;
		        if(breakEnd >= maxTime || breakEnd <= breakStart) breakEnd = maxTime;

		        mTimePicker.setStartTime(breakStart);
		        mTimePicker.setEndTime(breakEnd);
		        mTimePicker.setMinPeriod(0);
			}
		} else if(TYPE_BEST_TIME_PICKER.equals(type)){
			int workDayStart = configManager.getWorkDayStart();
			int workDayEnd = configManager.getWorkDayEnd();
			
			if(workDayStart >= TimePicker.MIN_TIME && workDayEnd > workDayStart && workDayEnd <= TimePicker.MAX_TIME){
				int minStartBestTime = configManager.getBestTimeAMStart();
				int maxStartBestTime = configManager.getBestTimeAMEnd();
				int minEndBestTime = configManager.getBestTimePMStart();
				int maxEndBestTime = configManager.getBestTimePMEnd();
				
				int startConcentrationTime = configManager.getStartConcentration();
				int endConcentrationTime = configManager.getEndConcentration();
				
				mTimePicker.setWorkDayStartTime(workDayStart);
				mTimePicker.setWorkDayEndTime(workDayEnd);
				mTimePicker.setMinTimeStartPicker(minStartBestTime);
		        mTimePicker.setMaxTimeStartPicker(maxStartBestTime);
		        mTimePicker.setMinTimeEndPicker(minEndBestTime);
		        mTimePicker.setMaxTimeEndPicker(maxEndBestTime);
		        
		        // A saved best time outside its allowed window is replaced by the manager's
		        // default concentration time for that end.
		        if(startConcentrationTime < minStartBestTime || startConcentrationTime > maxStartBestTime){
		        	startConcentrationTime = configManager.getConcentrationStartTime();
		        }
		        
		        if(endConcentrationTime < minEndBestTime || endConcentrationTime > maxEndBestTime){
		        	endConcentrationTime = configManager.getConcentrationEndTime();
		        }
		        
		        mTimePicker.setStartTime(startConcentrationTime);
		        mTimePicker.setEndTime(endConcentrationTime);
		        mTimePicker.setMinPeriod(0);
			}
		}
		
        // This runs for every page type, so whatever range the picker holds is written back to the
        // manager.
        setCurrentTime(mTimePicker.getStartTime(), mTimePicker.getEndTime());
        
        // Forces a redraw so the new limits and handles appear at once.
        mTimePicker.invalidate();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The listener is set only while the page is resumed, so picker callbacks never save
		// values for a paused page.
		if(mTimePicker != null) mTimePicker.setOnTimePickedListener(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(mTimePicker != null) mTimePicker.setOnTimePickedListener(null);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		if(isVisibleToUser){
			if(mTimePicker != null){
				// Any range the picker allows is valid, so Next is always enabled on this page.
				nextPageEnabled(true);
				setUpTimePicker();
			}
		}
	}
	
	/**
	 * Display and persistence go together, so every range shown has also been saved.
	 */
	private void setCurrentTime(int start, int end) {
		if(mCurrentTime != null) mCurrentTime.setText(getCurrentTime(start, end));
		saveTime(start, end);
	}
	
	private String getCurrentTime(int start, int end){
		int message = R.string.wizard_current_time;
		
		if(TYPE_BEST_TIME_PICKER.equals(getType())){
			message = R.string.wizard_current_best_time;
		} 
		
		start = getTimeInMinutes(start);
		end = getTimeInMinutes(end);
		
		// Slot 17 becomes 510 minutes, which formats as hour 8, minute 30. The string resource
		// receives four arguments: start hour, start minute, end hour, end minute.
		return getString(message, start / 60, start % 60, end /60, end % 60);
	}
	
	/**
	 * The page type selects which pair of manager fields receives the slot values. Unknown types
	 * save nothing.
	 */
	private void saveTime(int start, int end) {
		WizardConfigurationManager configManager = getConfigManager();
        if(configManager == null) return;
        
        String type = getType();
		if(TYPE_WORK_PICKER.equals(type)){
			configManager.setWorkDayStart(start);
			configManager.setWorkDayEnd(end);
		} else if(TYPE_BREAK_PICKER.equals(type)){
			configManager.setBreakStart(start);
			configManager.setBreakEnd(end);
		} else if(TYPE_BEST_TIME_PICKER.equals(type)){
			configManager.setStartConcentration(start);
			configManager.setEndConcentration(end);
		}
	}

	@Override
	public void onTimeChanged(int start, int end) {
		setCurrentTime(start, end);
	}

	@Override
	public void isChangingTime(boolean changing) {
		// Pager swiping is switched off while a handle is being dragged and switched back on when
		// the drag ends.
		if(getOnScrollEnableListener() != null) getOnScrollEnableListener().enabledScrolling(!changing);
	}
	
	// Time slots are half hours
	private int getTimeInMinutes(int time) {
		// Slot 35, for example, gives 1050 minutes, which is 17:30.
		return time * 30;
	}
}
