/*
 * Shows a non-cancelable dialog holding a five-page swipeable wizard: two pages that compare a
 * pair of colour temperatures, then three time-picker pages. setUpViewPager first builds a
 * WizardConfigurationManager prefilled from DataManager, then puts that one object into every
 * page's argument Bundle. Pages call back through onNextPageEnabled and enabledScrolling, which
 * switch the go-on button and the allowed swipe directions. The page-change callbacks keep the dot
 * indicator, the back button and the go-on label in step with the current page. Pressing go-on on
 * the last page writes the manager to DataManager and dismisses the dialog.
 */
package ch.regent.tunablewhite.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import ch.regent.tunablewhite.R;
import ch.regent.tunablewhite.adapter.ViewPagerAdapter;
import ch.regent.tunablewhite.manager.DataManager;
import ch.regent.tunablewhite.manager.WizardConfigurationManager;
import ch.regent.tunablewhite.widget.ControlSwipeViewPager;
import ch.regent.tunablewhite.widget.ZoomOutPageTransformer;

/**
 * Registered as the click listener for all three buttons, as the pager's page-change listener, and
 * as the listener of every wizard page, so all navigation state is driven from here.
 */
public class DialogWizardFragment extends AbstractDialogBaseFragment implements View.OnClickListener, ViewPager.OnPageChangeListener,
        AbstractWizardFragment.OnNextPageEnabledListener, AbstractWizardFragment.OnScrollEnableListener {
    /**
     * Bundle keys under which createCompareArguments and createTimePickerArguments store each
     * page's settings.
     */
    public static final String WIZARD_TITLE = "title";
    public static final String WIZARD_LEFT_IMAGE = "left_image";
    public static final String WIZARD_RIGHT_IMAGE = "right_image";
    public static final String WIZARD_LEFT_CHECKBOX_TEXT = "left_checkbox";
    public static final String WIZARD_RIGHT_CHECKBOX_TEXT = "right_checkbox";
    public static final String WIZARD_LEFT_COLOR = "left_color";
    public static final String WIZARD_RIGHT_COLOR = "right_color";

    /**
     * Recreated by initConfigManager on each setUpViewPager run, which happens on every
     * onCreateView, so a recreated view starts from the stored values again.
     */
    private WizardConfigurationManager mConfigManager;
    private ControlSwipeViewPager mViewPager;
    private ViewPagerAdapter mViewPagerAdapter;
    private LinearLayout mDotsLayout;
    /**
     * One dot per adapter page, created in setUiPageViewController; index i belongs to page
     * position i.
     */
    private TextView[] mDotsArray;
    private Button mGoOnButton, mBackButton;
    private ImageView mCloseButton;

    public static DialogWizardFragment newInstance() {
        return new DialogWizardFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With cancelling off, the dialog closes only through the close button's onCancel or
        // through dismiss in saveSettings.
        setCancelable(false);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_wizard, container, false);

        mCloseButton = view.findViewById(R.id.close);
        mCloseButton.setOnClickListener(this);

        mViewPager = view.findViewById(R.id.viewpager);
        mDotsLayout = view.findViewById(R.id.viewPagerCountDots);
        mViewPager.addOnPageChangeListener(this);

        // Must run after mDotsLayout is looked up, because setUiPageViewController adds the dots
        // into it.
        setUpViewPager(mViewPager);
        mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());

        mBackButton = view.findViewById(R.id.back_button);
        // Hidden at start because the first page is 0; onPageSelected shows it for any later
        // position.
        mBackButton.setVisibility(View.GONE);
        mBackButton.setOnClickListener(this);

        mGoOnButton = view.findViewById(R.id.go_on_button);
        // Stays disabled until a page reports onNextPageEnabled(true).
        mGoOnButton.setEnabled(false);
        mGoOnButton.setOnClickListener(this);
        return view;
    }

    private void setUpViewPager(final ViewPager viewPager) {
        // Has to come before the argument bundles are built, since each bundle stores the current
        // mConfigManager reference.
        initConfigManager();

        mViewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());

        // Page 0 compares the concentration and attention temperatures; page 1 below compares calm
        // and relaxed in the same way.
        Bundle args = createCompareArguments(R.string.wizard_concentration, R.drawable.kelvin_6500, R.drawable.kelvin_5000,
                AbstractBaseFragment.KELVIN_CONCENTRATION, AbstractBaseFragment.KELVIN_ATTENTION, R.color.kelvin_color_6500, R.color.kelvin_color_5000, AbstractWizardFragment.TYPE_CONCENTRATION);
        AbstractWizardFragment imageChooseFragment = WizardImageChoiceFragment.newInstance();
        if(args != null) {
            imageChooseFragment.setArguments(args);
        }
        imageChooseFragment.setOnNextPageEnabledListener(this);
        mViewPagerAdapter.addFragment(imageChooseFragment);

        args = createCompareArguments(R.string.wizard_break_color, R.drawable.kelvin_3200, R.drawable.kelvin_2700,
                AbstractBaseFragment.KELVIN_CALM, AbstractBaseFragment.KELVIN_RELAXED, R.color.kelvin_color_3200, R.color.kelvin_color_2700, AbstractWizardFragment.TYPE_RELAX);
        imageChooseFragment = WizardImageChoiceFragment.newInstance();

        if(args != null) {
            imageChooseFragment.setArguments(args);
        }
        imageChooseFragment.setOnNextPageEnabledListener(this);
        mViewPagerAdapter.addFragment(imageChooseFragment);

        // Time-picker pages also get the scroll listener, so they can block swiping completely
        // through enabledScrolling.
        args = createTimePickerArguments(R.string.wizard_working_day, AbstractWizardFragment.TYPE_WORK_PICKER);
        AbstractWizardFragment timePickerFragment = WizardTimePickerFragment.newInstance();
        if(args != null) {
            timePickerFragment.setArguments(args);
        }
        timePickerFragment.setOnNextPageEnabledListener(this);
        timePickerFragment.setOnScrollEnableListener(this);
        mViewPagerAdapter.addFragment(timePickerFragment);

        args = createTimePickerArguments(R.string.wizard_break, AbstractWizardFragment.TYPE_BREAK_PICKER);
        timePickerFragment = WizardTimePickerFragment.newInstance();
        timePickerFragment.setOnNextPageEnabledListener(this);
        timePickerFragment.setOnScrollEnableListener(this);
        if(args != null) {
            timePickerFragment.setArguments(args);
        }
        mViewPagerAdapter.addFragment(timePickerFragment);

        args = createTimePickerArguments(R.string.wizard_best_time, AbstractWizardFragment.TYPE_BEST_TIME_PICKER);
        timePickerFragment = WizardTimePickerFragment.newInstance();
        timePickerFragment.setOnNextPageEnabledListener(this);
        timePickerFragment.setOnScrollEnableListener(this);
        if(args != null) {
            timePickerFragment.setArguments(args);
        }
        mViewPagerAdapter.addFragment(timePickerFragment);

        // With five pages, a limit of 4 keeps every page alive from any position; from page 0,
        // pages 1 to 4 are all retained.
        mViewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(mViewPagerAdapter);
        // The dot count follows the adapter, so five dots for the pages added above.
        setUiPageViewController(mViewPagerAdapter.getCount());
    }

    /**
     * Reads eight stored ints and copies only those that are not -1, which is the "nothing stored"
     * marker here; without a context or a DataManager the manager keeps its own defaults.
     */
    private void initConfigManager() {
        mConfigManager = new WizardConfigurationManager();
        if(getContext() != null) {
            DataManager manager = DataManager.getDataManager(getContext());
            if(manager != null) {
                final int kelvinConcentration = manager.getIntValue(DataManager.WIZARD_KELVIN_CONCENTRATION);
                if(kelvinConcentration != -1) {
                    mConfigManager.setKelvinConcentration(kelvinConcentration);
                }
                final int kelvinRelax = manager.getIntValue(DataManager.WIZARD_KELVIN_RELAX);
                if(kelvinRelax != -1) {
                    mConfigManager.setKelvinRelax(kelvinRelax);
                }
                final int workDayStart = manager.getIntValue(DataManager.WIZARD_WORK_DAY_START);
                if(workDayStart != -1) {
                    mConfigManager.setWorkDayStart(workDayStart);
                }
                final int workDayEnds = manager.getIntValue(DataManager.WIZARD_WORK_DAY_END);
                if(workDayEnds != -1) {
                    mConfigManager.setWorkDayEnd(workDayEnds);
                }
                final int breakStart = manager.getIntValue(DataManager.WIZARD_WORK_BREAK_START);
                if(breakStart != -1) {
                    mConfigManager.setBreakStart(breakStart);
                }
                final int breakEnd = manager.getIntValue(DataManager.WIZARD_WORK_BREAK_END);
                if(breakEnd != -1) {
                    mConfigManager.setBreakEnd(breakEnd);
                }
                final int bestTimeAm = manager.getIntValue(DataManager.WIZARD_BEST_TIME_AM);
                if(bestTimeAm != -1) {
                    mConfigManager.setStartConcentration(bestTimeAm);
                }
                final int bestTimePm = manager.getIntValue(DataManager.WIZARD_BEST_TIME_PM);
                if(bestTimePm != -1) {
                    mConfigManager.setEndConcentration(bestTimePm);
                }
            }
        }
    }

    /**
     * Builds a comparison page's Bundle: title, two images, two kelvin values, two colours, the
     * page type string and the shared manager.
     */
    private Bundle createCompareArguments(int title, int leftImageId, int rightImageId, int leftKelvinValue, int rightKelvinValue,
                                          int colorIdLeft, int colorIdRight, String name) {
        Bundle args = new Bundle();
        args.putInt(WIZARD_TITLE, title);
        args.putInt(WIZARD_LEFT_IMAGE, leftImageId);
        args.putInt(WIZARD_RIGHT_IMAGE, rightImageId);
        args.putInt(WIZARD_LEFT_CHECKBOX_TEXT, leftKelvinValue);
        args.putInt(WIZARD_RIGHT_CHECKBOX_TEXT, rightKelvinValue);
        args.putInt(WIZARD_LEFT_COLOR, colorIdLeft);
        args.putInt(WIZARD_RIGHT_COLOR, colorIdRight);
        args.putString(AbstractWizardFragment.WIZARD_TYPE, name);
        args.putSerializable(AbstractWizardFragment.WIZARD_CONFIG_MANAGER, mConfigManager);
        return args;
    }

    /**
     * Time-picker pages only need a title, their type string and the manager.
     */
    private Bundle createTimePickerArguments(int title, String name) {
        Bundle args = new Bundle();
        args.putInt(WIZARD_TITLE, title);
        args.putString(AbstractWizardFragment.WIZARD_TYPE, name);
        args.putSerializable(AbstractWizardFragment.WIZARD_CONFIG_MANAGER, mConfigManager);
        return args;
    }

    /**
     * Expects count of at least 1, since the first dot is styled right after the loop. All dots
     * get the unselected glyph and gray colour, then dot 0 gets the selected glyph and white,
     * matching what onPageSelected applies.
     */
    private void setUiPageViewController(int count) {
        mDotsArray = new TextView[count];
        for (int i = 0; i < count; i++) {
            mDotsArray[i] = new TextView(getContext());
            mDotsArray[i].setText(Html.fromHtml("&#x25CB;"));
            mDotsArray[i].setTextSize(20f);
            mDotsArray[i].setTextColor(getResources().getColor(android.R.color.darker_gray));
            mDotsLayout.addView(mDotsArray[i]);
        }

        mDotsArray[0].setText(Html.fromHtml("&#x25CF;"));
        mDotsArray[0].setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Buttons are told apart by object identity against the stored fields.
     */
    @Override
    public void onClick(View view) {
        if(view == mCloseButton) {
            onCancel();
        } else if(view == mGoOnButton) {
            if(mViewPager != null && mViewPagerAdapter != null) {
                // Index of the next page. When it equals the page count, the current page is the
                // last one and the wizard finishes; for example 4 + 1 = 5 with five pages saves
                // instead of moving.
                final int currentItem = mViewPager.getCurrentItem() + 1;
                if(currentItem == mViewPagerAdapter.getCount()) {
                    saveSettings();
                } else {
                    mViewPager.setCurrentItem(currentItem);
                }
            }
        } else if(view == mBackButton) {
            if(mViewPager != null) {
                // The back button is only visible from position 1 on, so this normally moves to
                // page 0 at the lowest.
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
            }
        }
    }

    /**
     * Dismisses even when no context or manager was available to save with.
     */
    private void saveSettings() {
        if(getContext() != null && mConfigManager != null) {
            mConfigManager.save(DataManager.getDataManager(getContext()));
        }
        dismiss();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Log.i("ViewPager", "Position: " + position + ", PositionOffset: " + positionOffset + ", PositionOffsetPixels: " + positionOffsetPixels);
        // While dragging towards the next page, with an offset between 0.1 and 0.3, the next page
        // is marked user-visible early. For example, position 1 at offset 0.2 flags page 2.
        if(positionOffset > 0.1 && positionOffset < 0.3) {
            Fragment fragment = mViewPagerAdapter.getItem(position + 1);
            if(fragment instanceof AbstractWizardFragment) {
                fragment.setUserVisibleHint(true);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Back appears from the second page on.
        mBackButton.setVisibility(position > 0 ? View.VISIBLE : View.GONE);

        if(mDotsArray != null) {
            for (int i = 0; i < mDotsArray.length; i++) {
                mDotsArray[i].setText(Html.fromHtml("&#x25CB;"));
                mDotsArray[i].setTextColor(ContextCompat.getColor(getContext(), android.R.color.darker_gray));
            }
            // Only the selected page's dot gets the filled glyph and white colour.
            mDotsArray[position].setText(Html.fromHtml("&#x25CF;"));
            mDotsArray[position].setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            // On the last page the go-on label becomes the completion text, matching onClick,
            // which saves there instead of paging.
            if(position == mDotsArray.length -1) {
                mGoOnButton.setText(getString(R.string.wizard_complete));
            } else {
                mGoOnButton.setText(getString(R.string.go_on));
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onNextPageEnabled(boolean enabled) {
        if(mViewPager != null && mGoOnButton != null) {
            final ControlSwipeViewPager.SwipeDirection direction = enabled ? ControlSwipeViewPager.SwipeDirection.all : ControlSwipeViewPager.SwipeDirection.left;
            mViewPager.setAllowedSwipeDirection(direction);
            mGoOnButton.setEnabled(enabled);
        }
    }

    @Override
    public void enabledScrolling(boolean enabled) {
        if(mViewPager != null && mGoOnButton != null) {
            final ControlSwipeViewPager.SwipeDirection direction = enabled ? ControlSwipeViewPager.SwipeDirection.all : ControlSwipeViewPager.SwipeDirection.none;
            mViewPager.setAllowedSwipeDirection(direction);
        }
    }

    @Override
    protected int getAnimation() {
        return ANIMATION_FADE_IN_AND_OUT;
    }
}
