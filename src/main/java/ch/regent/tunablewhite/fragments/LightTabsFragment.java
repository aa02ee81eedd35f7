/*
 * Hosts three pages in a swipe-disabled ViewPager with icon tabs: the light-mood page and two
 * LightGraphFragment instances for the daily and the personal course, told apart by a graph-type
 * argument. Each tab selection and unselection is forwarded to the page's onTabSelected together
 * with mSendConfig. When a connection comes up, the page shown is reported as selected again so it
 * can resend its settings. The current tab is stored in DataManager on pause and restored on
 * resume, and onInfoButtonClicked maps the page shown to its help-text resource.
 */
package ch.regent.tunablewhite.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ch.regent.tunablewhite.R;
import ch.regent.tunablewhite.activities.MainActivity;
import ch.regent.tunablewhite.adapter.ViewPagerAdapter;
import ch.regent.tunablewhite.manager.DataManager;
import ch.regent.tunablewhite.manager.RegentBluetoothManager;
import ch.regent.tunablewhite.widget.ControlSwipeViewPager;

import com.google.android.material.tabs.TabLayout;

public class LightTabsFragment extends AbstractBaseFragment implements TabLayout.OnTabSelectedListener,
        RegentBluetoothManager.OnLightConnectionChangedListener, MainActivity.OnInfoButtonCLickListener {
    private TabLayout mTabLayout;
    private ControlSwipeViewPager mViewPager;
    /**
     * Top icons for tabs 0..2, in the order the adapter receives the pages.
     */
    private int[] tabIcons = {
            R.drawable.light_mood_selector,
            R.drawable.light_course_day_selector,
            R.drawable.light_course_personal_selector
    };
    /**
     * Passed along with the next tab (un)selection; selectTab may set it to false, and tabSelected
     * resets it to true after a selection.
     */
    private boolean mSendConfig = true;

    public static LightTabsFragment newInstance() {
        return new LightTabsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_light_tabs, container, false);
        mViewPager = view.findViewById(R.id.viewpager);
        // With swiping off, pages change only through the tabs or setCurrentItem.
        mViewPager.setAllowedSwipeDirection(ControlSwipeViewPager.SwipeDirection.none);
        setUpViewPager(mViewPager);
        mTabLayout = view.findViewById(R.id.tabs);
        mTabLayout.setupWithViewPager(mViewPager);
        // With three pages a limit of 2 keeps every page alive, so each keeps its state while
        // others are shown.
        mViewPager.setOffscreenPageLimit(2);
        setupTabIcons();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mTabLayout != null) {
            mTabLayout.addOnTabSelectedListener(this);
        }

        DataManager dataManager = DataManager.getDataManager(getContext());

        if (dataManager != null && mViewPager != null) {
            final int position = dataManager.getIntValue(DataManager.LAST_SELECTED_TAB);
            // Posted so the stored tab is restored after the pager has been laid out.
            mViewPager.post(new Runnable() {
                @Override
                public void run() {
                    mViewPager.setCurrentItem(position);
                }
            });
        }

        // Registers as the info-button handler each time this fragment resumes.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setOnInfoClickListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        DataManager dataManager = DataManager.getDataManager(getContext());
        if (dataManager != null && mViewPager != null) {
            dataManager.storeIntValue(DataManager.LAST_SELECTED_TAB, mViewPager.getCurrentItem());
        }
    }

    private void setUpViewPager(ViewPager viewPager) {
        // Pages are added in tab order and owned by the child fragment manager; the two graph
        // pages differ only in GRAPH_TYPE_KEY, which onInfoButtonClicked reads back.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.addFragment(LightMoodFragment.newInstance());

        Bundle arguments = new Bundle();
        LightGraphFragment lightDayCourseFragment = LightGraphFragment.newInstance();
        arguments.putString(LightGraphFragment.GRAPH_TYPE_KEY, LightGraphFragment.GRAPH_TYPE_DAY);
        lightDayCourseFragment.setArguments(arguments);
        adapter.addFragment(lightDayCourseFragment);

        // A new Bundle for the second graph, so the first keeps its day type.
        arguments = new Bundle();
        LightGraphFragment lightPersonalCourseFragment = LightGraphFragment.newInstance();
        arguments.putString(LightGraphFragment.GRAPH_TYPE_KEY, LightGraphFragment.GRAPH_TYPE_PERSONAL);
        lightPersonalCourseFragment.setArguments(arguments);
        adapter.addFragment(lightPersonalCourseFragment);

        viewPager.setAdapter(adapter);
    }

    /**
     * Replaces each tab created by setupWithViewPager with a text view carrying the title and top
     * icon, so it must run after that call. Titles wrap to two lines, ellipsized in the middle for
     * the first two tabs and at the end for the third.
     */
    private void setupTabIcons() {
        TextView tabOne = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.light_tab, null);
        tabOne.setText(R.string.light_mood);
        tabOne.setMaxLines(2);
        tabOne.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        tabOne.setCompoundDrawablesWithIntrinsicBounds(0, tabIcons[0], 0, 0);
        TabLayout.Tab tab = mTabLayout.getTabAt(0);
        if (tab != null) {
            tab.setCustomView(tabOne);
        }

        TextView tabTwo = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.light_tab, null);
        tabTwo.setText(R.string.light_course_daily);
        tabTwo.setMaxLines(2);
        tabTwo.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        tabTwo.setCompoundDrawablesWithIntrinsicBounds(0, tabIcons[1], 0, 0);
        tab = mTabLayout.getTabAt(1);
        if (tab != null) {
            tab.setCustomView(tabTwo);
        }

        TextView tabThree = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.light_tab, null);
        tabThree.setText(R.string.light_course_personal);
        tabThree.setMaxLines(2);
        tabThree.setEllipsize(TextUtils.TruncateAt.END);
        tabThree.setCompoundDrawablesWithIntrinsicBounds(0, tabIcons[2], 0, 0);
        tab = mTabLayout.getTabAt(2);
        if (tab != null) {
            tab.setCustomView(tabThree);
        }
    }

    /**
     * Moves to tabIndex; passing false lets that one selection reach the page as sendConfig=false.
     * If the pager already shows tabIndex no selection event follows, and the flag stays until the
     * next one.
     */
    protected void selectTab(int tabIndex, boolean sendConfiguration) {
        if (mViewPager != null) {
            mSendConfig = sendConfiguration;
            mViewPager.setCurrentItem(tabIndex);
        }
    }

    /**
     * Forwards the (un)selection to the page at position when it is an AbstractBaseFragment. Only
     * a selection resets mSendConfig to true, so the unselection of the previous tab, which
     * TabLayout reports first, sees the caller's value as well.
     */
    private void tabSelected(int position, boolean selected) {
        if (mViewPager != null) {
            PagerAdapter adapter = mViewPager.getAdapter();
            if (adapter instanceof ViewPagerAdapter) {
                Fragment fragment = ((ViewPagerAdapter) adapter).getItem(position);
                if (fragment instanceof AbstractBaseFragment) {
                    ((AbstractBaseFragment) fragment).onTabSelected(selected, mSendConfig);
                    if (selected) {
                        mSendConfig = true;
                    }
                    Log.i("TabChanged", "TabSelected: " + position + "Selected: " + selected);
                }
            }
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (tab != null) {
            tabSelected(tab.getPosition(), true);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        if (tab != null) {
            tabSelected(tab.getPosition(), false);
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        Log.i("TabChanged", "TabReSelected: " + tab.getPosition());
    }

    /**
     * When a connection comes up, reports the page shown as selected again, so a page such as
     * LightMoodFragment sends its configuration to the light; posted to run on the UI thread.
     */
    @Override
    public void onConnectionChanged(boolean connected) {
        if (mViewPager != null && connected) {
            mViewPager.post(new Runnable() {
                @Override
                public void run() {
                    Log.i("ConnectionChanged", "Tab: " + mViewPager.getCurrentItem());
                    tabSelected(mViewPager.getCurrentItem(), true);
                }
            });
        }
    }

    /**
     * Returns the help string resource for the page shown, or -1 when none matches, e.g. a graph
     * page without arguments or with an unknown type.
     */
    @Override
    public int onInfoButtonClicked() {
        if (mViewPager != null) {
            PagerAdapter adapter = mViewPager.getAdapter();
            if (adapter instanceof ViewPagerAdapter) {
                Fragment fragment = ((ViewPagerAdapter) adapter).getItem(mViewPager.getCurrentItem());
                if (fragment instanceof LightMoodFragment) {
                    return R.string.info_light_mood;
                } else if (fragment instanceof LightGraphFragment) {
                    Bundle arguments = fragment.getArguments();
                    if (arguments != null) {
                        String graphType = arguments.getString(LightGraphFragment.GRAPH_TYPE_KEY);
                        if (LightGraphFragment.GRAPH_TYPE_DAY.equals(graphType)) {
                            return R.string.info_day_light;
                        } else if (LightGraphFragment.GRAPH_TYPE_PERSONAL.equals(graphType)) {
                            return R.string.info_personal_light;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Of the connection callbacks, this fragment acts only on onConnectionChanged.
     */
    @Override
    public void onBluetoothDisabled() {
        // nothing to do
    }

    @Override
    public void onSearching() {
        // nothing to do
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
    public void onBrightnessRead(int brightness) {
        // nothing to do here
    }
}
