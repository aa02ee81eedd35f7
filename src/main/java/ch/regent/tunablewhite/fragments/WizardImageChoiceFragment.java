/*
 * Builds a wizard page offering two pictured options, each tied to a colour temperature, and
 * stores the chosen one in the shared WizardConfigurationManager. onCreateView fills the title,
 * backgrounds, images and checkbox labels from the fragment arguments. onResume re-checks the box
 * that matches the kelvin already saved for this page type (concentration or relax). A tap on
 * either half, or a user press on a checkbox, goes through check, which sets both boxes, bolds the
 * winner, enables the next page and writes the matching kelvin constant.
 */
package ch.regent.tunablewhite.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ch.regent.tunablewhite.R;
import ch.regent.tunablewhite.manager.WizardConfigurationManager;

public class WizardImageChoiceFragment extends AbstractWizardFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	private TextView mTitle;
	
	private LinearLayout mLeftLayout;
	private LinearLayout mRightLayout;
	
	private ImageView mLeftImageView;
	private ImageView mRightImageView;
	
	private CheckBox mLeftCheckBox;
	private CheckBox mRightCheckBox;
	
	public WizardImageChoiceFragment() {}
	
	public static WizardImageChoiceFragment newInstance() {
		return new WizardImageChoiceFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.wizard_image_choice, container, false);
		
		// When there is no arguments bundle, title stays -1 and the layout's own title text is
		// kept.
		int title = -1;
		int leftImage = -1;
		int rightImage = -1;
		int leftNumber = -1;
		int rightNumber = -1;
		int leftBackground = -1;
		int rightBackground = -1;

		Bundle arguments = getArguments();
		if(arguments != null){
			title = arguments.getInt(DialogWizardFragment.WIZARD_TITLE);
			leftImage = arguments.getInt(DialogWizardFragment.WIZARD_LEFT_IMAGE);
			rightImage = arguments.getInt(DialogWizardFragment.WIZARD_RIGHT_IMAGE);
			leftNumber = arguments.getInt(DialogWizardFragment.WIZARD_LEFT_CHECKBOX_TEXT);
			rightNumber = arguments.getInt(DialogWizardFragment.WIZARD_RIGHT_CHECKBOX_TEXT);
			leftBackground = arguments.getInt(DialogWizardFragment.WIZARD_LEFT_COLOR);
			rightBackground = arguments.getInt(DialogWizardFragment.WIZARD_RIGHT_COLOR);
		}

		mTitle = view.findViewById(R.id.title);
		if(title != -1){
			mTitle.setText(title);
		}
		
		mLeftLayout = view.findViewById(R.id.layout_left);
        mLeftLayout.setBackgroundResource(leftBackground);
        mLeftLayout.setOnClickListener(this);
        
        mRightLayout = view.findViewById(R.id.layout_right);
        mRightLayout.setBackgroundResource(rightBackground);
        mRightLayout.setOnClickListener(this);
        
        mLeftImageView = view.findViewById(R.id.image_left);
        mLeftImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), leftImage));
        
        mRightImageView = view.findViewById(R.id.image_right);
        mRightImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), rightImage));

        mLeftCheckBox = view.findViewById(R.id.checkbox_left);
        // The label is the integer argument followed by " K", so an argument of 4000 shows "4000
        // K".
        mLeftCheckBox.setText("" + leftNumber + " K");
		mLeftCheckBox.setOnCheckedChangeListener(this);
		
		mRightCheckBox = view.findViewById(R.id.checkbox_right);
		mRightCheckBox.setText("" + rightNumber + " K");
		mRightCheckBox.setOnCheckedChangeListener(this);
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		WizardConfigurationManager configManager = getConfigManager();
        if(configManager == null) return;
        
		// The page type decides which saved kelvin is read and which constant stands for the left
		// option.
		if(TYPE_CONCENTRATION.equals(getType())){
			int kelvin = configManager.getKelvinConcentration();
			// A saved value of 0 or less means nothing was chosen yet, so no box is touched. Any
			// other value that is not the left constant checks the right box.
			if(kelvin > 0){
				check((kelvin == KELVIN_CONCENTRATION), (kelvin != KELVIN_CONCENTRATION));
			}
		} else if(TYPE_RELAX.equals(getType())){
			int kelvin = configManager.getKelvinRelax();
			if(kelvin > 0){
				check((kelvin == KELVIN_CALM), (kelvin != KELVIN_CALM));
			}
		}
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		// When the page becomes visible, Next stays disabled until one of the two boxes is
		// checked.
		if(isVisibleToUser){
			if(mLeftCheckBox != null && mRightCheckBox != null){
				if(!mLeftCheckBox.isChecked() && !mRightCheckBox.isChecked()){
					nextPageEnabled(false);
				} else {
					nextPageEnabled(true);
				}
			}
		}
	}
	
	/**
	 * Selects exactly one side, and callers always pass one true and one false. The choice is
	 * mirrored into the manager as a kelvin constant for the current page type.
	 */
	private void check(boolean left, boolean right) {
		WizardConfigurationManager configManager = getConfigManager();
		// Before the views exist, or without a manager, nothing is shown or saved.
		if(mLeftCheckBox == null || mRightCheckBox == null || configManager == null) return;
		
		// These programmatic setChecked calls do not re-enter check, because onCheckedChanged only
		// acts when the box is pressed.
		mLeftCheckBox.setChecked(left);
		mLeftCheckBox.setTypeface(left ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		mRightCheckBox.setChecked(right);
		mRightCheckBox.setTypeface(right ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		
		nextPageEnabled(true);

		// If both flags were true, the left option would win.
		if(left){
			if(TYPE_CONCENTRATION.equals(getType())){
				configManager.setKelvinConcentration(KELVIN_CONCENTRATION);
			} else if(TYPE_RELAX.equals(getType())){
				configManager.setKelvinRelax(KELVIN_CALM);	
			}
		} else if(right){
			if(TYPE_CONCENTRATION.equals(getType())){
				configManager.setKelvinConcentration(KELVIN_ATTENTION);
			} else if(TYPE_RELAX.equals(getType())){
				configManager.setKelvinRelax(KELVIN_RELAXED);
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// isPressed separates a real user touch from the programmatic changes made in check and
		// onResume.
		if(buttonView == mLeftCheckBox){
			if(buttonView.isPressed()) check(true, false);
		} else if(buttonView == mRightCheckBox){
			if(buttonView.isPressed()) check(false, true);
		}
	}

	@Override
	public void onClick(View v) {
		// A tap anywhere on a half selects that side, the same as pressing its checkbox.
		if(v == mLeftLayout){
			check(true, false);
		} else if(v == mRightLayout){
			check(false, true);
		}
	}

}
