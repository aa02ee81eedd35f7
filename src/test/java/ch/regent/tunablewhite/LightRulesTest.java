/*
 * Robolectric tests of the rules beneath the light screens. They cover how DataManager turns saved
 * wizard answers into the personal time and temperature arrays, the ranges
 * WizardConfigurationManager allows, and how the wizard's pickers treat saved times outside those
 * ranges. Further tests check which mood preset a bar position selects and how LightCourseGraph,
 * DottedSeekBar and ControlSwipeViewPager handle edge cases of drawing and touch. Wizard times
 * count half hours, so 16 is 8:00 and 35 is 17:30. Most tests build the views or managers
 * directly; those that need screens start MainActivity through Phone.
 */
package ch.regent.tunablewhite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ch.regent.tunablewhite.Screen.click;
import static ch.regent.tunablewhite.Screen.dialog;
import static ch.regent.tunablewhite.Screen.draw;
import static ch.regent.tunablewhite.Screen.page;
import static ch.regent.tunablewhite.Screen.selectTab;
import static ch.regent.tunablewhite.Screen.text;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ch.regent.tunablewhite.activities.MainActivity;
import ch.regent.tunablewhite.fragments.DialogWizardFragment;
import ch.regent.tunablewhite.manager.DataManager;
import ch.regent.tunablewhite.manager.WizardConfigurationManager;
import ch.regent.tunablewhite.stubs.Phone;
import ch.regent.tunablewhite.widget.ControlSwipeViewPager;
import ch.regent.tunablewhite.widget.DottedSeekBar;
import ch.regent.tunablewhite.widget.LightCourseGraph;

/** The rules the light control jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class LightRulesTest {

    /**
     * Builds the answers through the setters only, without saving them. bestAm and bestPm go to
     * the concentration start and end.
     */
    private static WizardConfigurationManager answers(int concentration, int relax, int start, int end,
                                                      int breakStart, int breakEnd, int bestAm, int bestPm) {
        WizardConfigurationManager answers = new WizardConfigurationManager();
        answers.setKelvinConcentration(concentration);
        answers.setKelvinRelax(relax);
        answers.setWorkDayStart(start);
        answers.setWorkDayEnd(end);
        answers.setBreakStart(breakStart);
        answers.setBreakEnd(breakEnd);
        answers.setStartConcentration(bestAm);
        answers.setEndConcentration(bestPm);
        return answers;
    }

    @Test
    public void personalCurveFollowsTheWorkingDay() {
        DataManager data = DataManager.getDataManager(RuntimeEnvironment.getApplication());
        // There is no personal curve before any answers are saved.
        assertNull(data.getPersonalTimeArray());
        // 8:00 to 18:00, break 12:00 to 13:00, best at 11:00 and 17:00: both concentration
        // points are capped an hour before the break and the end
        answers(5000, 3200, 16, 36, 24, 26, 22, 34).save(data);
        // Read the arrays pairwise as minute and kelvin: 480 (8:00) relax twice, 510 and 660
        // concentration, and the break from 720 to 780 relax. Then come 810 and 1020 concentration
        // and 1080 (18:00) relax, with 1081 and 1082 relax a minute apart. Concentration begins 30
        // minutes after the day starts and after the break ends.
        assertArrayEquals(new int[]{480, 480, 510, 660, 720, 780, 810, 1020, 1080, 1081, 1082},
                data.getPersonalTimeArray());
        assertArrayEquals(new int[]{3200, 3200, 5000, 5000, 3200, 3200, 5000, 5000, 3200, 3200, 3200},
                data.getPersonalTemperatureArray());

        // Each array needs its own answers: without the afternoon best time there are no times,
        // and without the relax kelvin no temperatures.
        data.removeKey(DataManager.WIZARD_BEST_TIME_PM);
        assertNull(data.getPersonalTimeArray());
        data.removeKey(DataManager.WIZARD_KELVIN_RELAX);
        assertNull(data.getPersonalTemperatureArray());
    }

    @Test
    public void wizardRangesFollowTheWorkingDayAndBreak() {
        // A day from 9:00 (18) to 17:30 (35) with a break from 12:00 (24) to 14:00 (28).
        WizardConfigurationManager answers = answers(6500, 2700, 18, 35, 24, 28, 0, 0);
        // The break may lie between 23 (11:30) and 30 (15:00).
        assertEquals(23, answers.getMinTime());
        assertEquals(30, answers.getMaxTime());
        // The morning best time runs from the day start to the break start, and the afternoon one
        // from the break end to the day end.
        assertEquals(18, answers.getBestTimeAMStart());
        assertEquals(24, answers.getBestTimeAMEnd());
        assertEquals(28, answers.getBestTimePMStart());
        assertEquals(35, answers.getBestTimePMEnd());
        // 21 is 10:30 and 31 is 15:30.
        assertEquals(21, answers.getConcentrationStartTime());
        assertEquals(31, answers.getConcentrationEndTime());
    }

    @Test
    public void timePickersFallBackForSavedTimesOutsideTheirWindows() {
        Phone.setUp(true);
        // a break from 10:00 to 16:30 and best times at 5:00 and 20:00 lie outside the windows
        answers(6500, 2700, 18, 35, 20, 33, 10, 40).save(DataManager.getDataManager(RuntimeEnvironment.getApplication()));
        MainActivity activity = Phone.start().get();
        // Tab 2 is the personal course; with the answers saved, the wizard is opened through its
        // adjust button.
        selectTab(activity, 2);
        click(page(activity.getWindow().getDecorView(), 2).getView(), R.id.adjust_button);

        View wizard = dialog(activity, DialogWizardFragment.class).getView();
        // Four go-on clicks move through to the last page, index 4.
        for (int page = 1; page <= 4; page++) {
            click(wizard, R.id.go_on_button);
        }
        // Both fall back inside their windows. The break shows 23 to 30 of this working day, and
        // the best times show 10:00 and 16:00, the same values the wizard shows on a first run in
        // LightTest.
        assertEquals("11:30 – 15:00", text(page(wizard, 3).getView(), R.id.currentTime));
        assertEquals("Morning 10:00, afternoon 16:00", text(page(wizard, 4).getView(), R.id.currentTime));
    }

    @Test
    public void moodBarBandsSelectThePresets() {
        Phone.setUp(true);
        MainActivity activity = Phone.start().get();
        SeekBar bar = activity.findViewById(R.id.vertical_seekbar);
        // Ordered from the top of the bar down, 6500 K to 2700 K.
        int[] presets = {R.id.concentration, R.id.attention, R.id.neutral, R.id.calm, R.id.relaxed};
        // progress (10 K a step from 2700 K) and the preset it selects, -1 for none
        int[][] bands = {{380, 0}, {370, 0}, {369, -1}, {240, 1}, {220, 1}, {219, -1}, {241, -1},
                {140, 2}, {120, 2}, {119, -1}, {60, 3}, {40, 3}, {61, -1}, {10, 4}, {0, 4}, {11, -1}};
        // Each preset owns the progress within 10 steps (100 K) of its value, both ends included.
        // Neutral at 4000 K is progress 130 and is selected from 120 to 140, while 119 selects
        // nothing. Concentration's band is cut at the top (370 and above), and relaxed's at 0 (up
        // to 10).
        for (int[] band : bands) {
            bar.setProgress(band[0]);
            for (int i = 0; i < presets.length; i++) {
                // Exactly the expected preset is selected, or none when the expected index is -1;
                // the progress in the message names the failing band.
                assertEquals("progress " + band[0], band[1] == i, activity.findViewById(presets[i]).isSelected());
            }
        }
    }

    @Test
    public void courseGraphWithFewerThanThreeSamplesDrawsNothing() {
        LightCourseGraph graph = new LightCourseGraph(RuntimeEnvironment.getApplication(), null);
        // Two samples are fewer than the three that drawing needs.
        graph.setLightTimeAndTemperature(new int[]{360, 1080}, new int[]{3000, 5000});
        List<Integer> reported = new ArrayList<>();
        graph.setOnGraphChangedListener((time, kelvin, color) -> reported.add(kelvin));
        // Laying the graph out at 300 by 200 gives it an area, so drawing is really tried and the
        // empty list means the listener was never called.
        graph.layout(0, 0, 300, 200);
        draw(graph);
        assertEquals(List.of(), reported);
    }

    /**
     * Each bar gets a context themed with R.style.AppTheme and an attribute set holding only the
     * one attribute under test.
     */
    private static DottedSeekBar dottedBar(int attribute, String value) {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        return new DottedSeekBar(context, Robolectric.buildAttributeSet().addAttribute(attribute, value).build());
    }

    @Test
    public void dottedBarDrawsWhenShortAndKeepsItsOnlyThumb() {
        DottedSeekBar bar = dottedBar(R.attr.thumbStatic, "@drawable/ic_close");
        // A bar of 30 by 30 must draw without error. With thumbStatic set, a touch must leave the
        // very same thumb object in place.
        bar.layout(0, 0, 30, 30);
        draw(bar);
        Drawable thumb = bar.getThumb();
        Screen.touch(bar, MotionEvent.ACTION_DOWN, 10, 10);
        assertSame(thumb, bar.getThumb());
    }

    @Test
    public void verticalBarReportsTheTouchHeightOnly() {
        DottedSeekBar bar = dottedBar(R.attr.vertical, "true");
        bar.setMax(100);
        // 400 pixels tall with a maximum of 100, so y = 100 is a quarter of the way down.
        bar.layout(0, 0, 60, 400);
        List<String> reports = new ArrayList<>();
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                reports.add("progress " + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                reports.add("start");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                reports.add("stop");
            }
        });
        // a quarter down the bar is 75
        Screen.touch(bar, MotionEvent.ACTION_DOWN, 30, 100);
        Screen.touch(bar, MotionEvent.ACTION_UP, 30, 100);
        // Only the height counts, so each report is 75, and the first progress report comes before
        // onStartTrackingTouch.
        assertEquals(List.of("progress 75", "start", "progress 75", "progress 75", "stop"), reports);
    }

    /**
     * Calls onTouchEvent directly with the event at (x, 10), so only the pager's swipe check and
     * ViewPager's own handling decide the result. The event is recycled after use.
     */
    private static boolean touch(ViewPager pager, int action, float x) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 10, 0);
        boolean handled = pager.onTouchEvent(event);
        event.recycle();
        return handled;
    }

    @Test
    public void swipeDirectionsLimitThePager() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ControlSwipeViewPager pager = new ControlSwipeViewPager(activity, null);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }
        });
        // Setting the pager as content and idling lays it out before any touch.
        activity.setContentView(pager);
        Phone.idle();

        // With the default all, a move of -50 is handled like any other.
        assertTrue(touch(pager, MotionEvent.ACTION_DOWN, 100));
        assertTrue(touch(pager, MotionEvent.ACTION_MOVE, 50));

        pager.setAllowedSwipeDirection(ControlSwipeViewPager.SwipeDirection.left);
        // In left mode the down at x = 100 is stored and passed on. A move to 50 gives 50 - 100 =
        // -50, which is not above 0, so it is refused; a move to 150 gives +50 and reaches
        // ViewPager.
        assertTrue(touch(pager, MotionEvent.ACTION_DOWN, 100));
        assertFalse("towards the next page", touch(pager, MotionEvent.ACTION_MOVE, 50));
        assertTrue("back to the previous page", touch(pager, MotionEvent.ACTION_MOVE, 150));

        pager.setAllowedSwipeDirection(ControlSwipeViewPager.SwipeDirection.none);
        // In none mode even the down is refused.
        assertFalse(touch(pager, MotionEvent.ACTION_DOWN, 100));
        assertFalse(touch(pager, MotionEvent.ACTION_MOVE, 150));
    }
}
