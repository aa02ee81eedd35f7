/*
 * Robolectric tests that connect MainActivity to a StandInLight and check, through that light's
 * registers and write log, what the mood screen, the daily course, the personal course wizard and
 * the info hints send and show. connect() fills the light, controller and activity fields that the
 * tests share, so it must come first wherever they are used. setLocalTime fixes the local time by
 * replacing the JVM's default time zone, and tearDown restores the zone saved when the test
 * instance was built.
 */
package ch.regent.tunablewhite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ch.regent.tunablewhite.Screen.click;
import static ch.regent.tunablewhite.Screen.dialog;
import static ch.regent.tunablewhite.Screen.draw;
import static ch.regent.tunablewhite.Screen.idleFor;
import static ch.regent.tunablewhite.Screen.openMenu;
import static ch.regent.tunablewhite.Screen.page;
import static ch.regent.tunablewhite.Screen.selectTab;
import static ch.regent.tunablewhite.Screen.text;
import static ch.regent.tunablewhite.Screen.touch;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import ch.regent.tunablewhite.activities.MainActivity;
import ch.regent.tunablewhite.fragments.DialogBluetoothFragment;
import ch.regent.tunablewhite.fragments.DialogWizardFragment;
import ch.regent.tunablewhite.manager.DataManager;
import ch.regent.tunablewhite.stubs.Phone;
import ch.regent.tunablewhite.stubs.StandInLight;

/** Jobs 4 to 7: mood, daily course, personal course with its wizard, info hints. */
@RunWith(RobolectricTestRunner.class)
public class LightTest {

    /**
     * Runs parallel to PRESET_KELVIN: the preset at index i must write the kelvin at the same
     * index, so calm writes 3200.
     */
    private static final int[] PRESETS = {R.id.concentration, R.id.attention, R.id.neutral, R.id.calm, R.id.relaxed};
    private static final int[] PRESET_KELVIN = {6500, 5000, 4000, 3200, 2700};

    /**
     * JUnit builds a new instance for each test, so this is the zone in force before the test.
     */
    private final TimeZone mZone = TimeZone.getDefault();
    private StandInLight mLight;
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void setUp() {
        Phone.setUp(true);
    }

    @After
    public void tearDown() {
        StandInLight.reset();
        TimeZone.setDefault(mZone);
    }

    /** A connected light with the given head, the Bluetooth dialog closed. */
    private void connect(int head) {
        // The second argument 2 makes a "Double light". Idling 5 s lets the Bluetooth dialog close
        // itself once the light is connected.
        mLight = new StandInLight("C0:FF:EE:00:00:01", 2, head).comeInRange();
        mController = Phone.start();
        mActivity = mController.get();
        idleFor(5000);
    }

    /**
     * Each logged write is an array {8, register, value}. This keeps the writes to one register in
     * the order they were sent, so their count and last value can be checked.
     */
    private List<int[]> writesTo(int register) {
        List<int[]> writes = new ArrayList<>();
        for (int[] write : mLight.writes()) {
            if (write[0] == 8 && write[1] == register) {
                writes.add(write);
            }
        }
        return writes;
    }

    @Test
    public void moodPresetsBarsAndBrightness() {
        connect(2);
        SeekBar brightness = mActivity.findViewById(R.id.horizontal_seekbar);
        // the light's own brightness, read back on connection
        assertEquals(60, brightness.getProgress());

        // Clicking each preset in turn writes its kelvin and selects that preset alone; with head
        // 2 the value lands in register 0x6304.
        for (int i = 0; i < PRESETS.length; i++) {
            mActivity.findViewById(PRESETS[i]).performClick();
            Phone.idle();
            assertEquals(Integer.valueOf(PRESET_KELVIN[i]), mLight.register(8, 0x6304));
            for (int j = 0; j < PRESETS.length; j++) {
                assertEquals(i == j, mActivity.findViewById(PRESETS[j]).isSelected());
            }
        }

        // a drag to the top of the bar writes 6500 K once, 300 ms later
        View bar = mActivity.findViewById(R.id.vertical_seekbar);
        // Counted before the drag, so only the writes the drag causes are compared.
        int before = writesTo(0x6304).size();
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, bar.getHeight() / 4f);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, 0);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, 0);
        Phone.idle();
        // Right after the drag nothing new has been written. 300 ms later exactly one write holds
        // the end value, so the moves in between do not each send.
        assertEquals(before, writesTo(0x6304).size());
        idleFor(300);
        assertEquals(before + 1, writesTo(0x6304).size());
        assertEquals(Integer.valueOf(6500), mLight.register(8, 0x6304));
        // The top of the bar is 6500 K, which selects concentration.
        assertTrue(mActivity.findViewById(R.id.concentration).isSelected());

        // a brightness of 1..9 goes as 10
        float x = brightness.getPaddingLeft() + (brightness.getWidth() - 2 * brightness.getPaddingLeft()) * 0.05f;
        touch(brightness, MotionEvent.ACTION_DOWN, brightness.getWidth() / 2f, 24);
        touch(brightness, MotionEvent.ACTION_MOVE, x, 24);
        touch(brightness, MotionEvent.ACTION_UP, x, 24);
        idleFor(300);
        // The bar keeps progress 5 while the light receives 10.
        assertEquals(5, brightness.getProgress());
        assertEquals(Integer.valueOf(10), mLight.register(8, 0x6303));
    }

    @Test
    public void moodTemperatureIsKeptAcrossStarts() {
        // With head 1 the temperature goes to register 0x6204, where head 2 used 0x6304.
        connect(1);
        mActivity.findViewById(R.id.calm).performClick();
        Phone.idle();
        mController.pause().stop().destroy();

        int before = writesTo(0x6204).size();
        MainActivity again = Phone.start().get();
        // Progress counts 10 K per step from 2700 K, so calm's 3200 K comes back as (3200 - 2700)
        // / 10 = 50.
        assertEquals(50, ((SeekBar) again.findViewById(R.id.vertical_seekbar)).getProgress());
        assertTrue(again.findViewById(R.id.calm).isSelected());
        // the restored temperature is written to the light on connection
        assertEquals(before + 1, writesTo(0x6204).size());
        assertEquals(Integer.valueOf(3200), mLight.register(8, 0x6204));
    }

    /** Sets the phone's time zone so that the local time is now the given minute of the day. */
    private static void setLocalTime(int minuteOfDay) {
        // The offset is the target minus now, wrapped by floorMod into the range from -12 h to
        // just under +12 h, so that now plus the offset falls exactly on the target minute. For
        // 12:30 at 00:00 UTC, the raw +12.5 h wraps to -11.5 h, which is 12:30 on the previous
        // day. The cast to int holds, since 12 h is 43,200,000 ms, and SimpleTimeZone has no
        // daylight saving.
        long now = System.currentTimeMillis();
        long day = 86400000L;
        long offset = Math.floorMod(minuteOfDay * 60000L - now + day / 2, day) - day / 2;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "local"));
    }

    @Test
    public void dailyCourseWritesTheDayTableAndShowsTheCurrentMinute() {
        // The local time is set to 12:30 before connecting.
        setLocalTime(12 * 60 + 30);
        connect(1);
        // Only the writes caused by opening the daily course tab stay in the log.
        mLight.writes().clear();
        selectTab(mActivity, 1);

        List<int[]> writes = mLight.writes();
        // Register 0x6202 gets 0 first and 1 last, with the tables written in between.
        assertArrayEquals(new int[]{8, 0x6202, 0}, writes.get(0));
        // The starting registers step by five: four writes cover the sixteen times from 0x6205,
        // and four more the sixteen temperatures from 0x6215, ten writes in all.
        int[] registers = {0x6205, 0x620a, 0x620f, 0x6214, 0x6215, 0x621a, 0x621f, 0x6224};
        for (int i = 0; i < registers.length; i++) {
            assertEquals(registers[i], writes.get(1 + i)[1]);
        }
        assertArrayEquals(new int[]{8, 0x6202, 1}, writes.get(9));
        assertEquals(10, writes.size());
        // Entry i of each DataManager constant must land in register 0x6205 + i or 0x6215 + i.
        for (int i = 0; i < 16; i++) {
            assertEquals(Integer.valueOf(DataManager.CONSTANT_DAY_LIGHT_TIME[i]), mLight.register(8, 0x6205 + i));
            assertEquals(Integer.valueOf(DataManager.CONSTANT_DAY_LIGHT_TEMPERATURE[i]), mLight.register(8, 0x6215 + i));
        }

        Fragment day = page(mActivity.getWindow().getDecorView(), 1);
        // The graph is drawn before the texts are read, and again after the time tick.
        draw(day.getView().findViewById(R.id.daylight_graph));
        // 12:30 lies halfway between the samples of 12:00 (4900 K) and 13:00 (5000 K)
        assertEquals("4950 K", text(day.getView(), R.id.current_kelvin));
        assertEquals("12:30", text(day.getView(), R.id.current_time));

        // One minute later, ACTION_TIME_TICK must move the shown time to 12:31.
        setLocalTime(12 * 60 + 31);
        mActivity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        Phone.idle();
        draw(day.getView().findViewById(R.id.daylight_graph));
        assertEquals("12:31", text(day.getView(), R.id.current_time));
    }

    @Test
    public void tabsShownByHomeResendTheirTableOnReconnect() {
        connect(1);
        selectTab(mActivity, 1);
        // Tab 1 is shown, then the menu's home item is clicked, before the link is renewed by
        // pause and resume.
        click(openMenu(mActivity).getView(), R.id.home);
        mLight.writes().clear();

        mController.pause().resume();
        idleFor(5000);
        // Two writes to 0x6202 ending at 1 mean the day table was sent again, framed by 0 and 1 as
        // in the daily course test.
        assertEquals(2, writesTo(0x6202).size());
        assertEquals(Integer.valueOf(1), mLight.register(8, 0x6202));
    }

    @Test
    public void recreatedScreenKeepsItsFragmentsAndResendsItsTable() {
        connect(1);
        selectTab(mActivity, 1);
        mLight.writes().clear();

        // Recreating the activity keeps one back stack entry and no Bluetooth dialog, and sends
        // the day table again with its two writes to 0x6202.
        mController.recreate();
        Phone.idle();
        FragmentManager fragments = mController.get().getSupportFragmentManager();
        assertEquals(1, fragments.getBackStackEntryCount());
        assertNull(fragments.findFragmentByTag(DialogBluetoothFragment.class.getName()));
        assertEquals(2, writesTo(0x6202).size());
    }

    @Test
    public void personalCourseWizardSavesAndWritesThePersonalTable() {
        connect(1);
        // With no answers saved, the personal tab opens the wizard by itself.
        selectTab(mActivity, 2);
        DialogWizardFragment wizard = dialog(mActivity, DialogWizardFragment.class);
        View wizardView = wizard.getView();
        Button goOn = wizardView.findViewById(R.id.go_on_button);
        // Go on stays disabled until a choice is clicked on page 0, and again on page 1; pages 2
        // to 4 let the user go on at once.
        assertFalse(goOn.isEnabled());
        click(page(wizardView, 0).getView(), R.id.layout_left);
        assertTrue(goOn.isEnabled());
        click(wizardView, R.id.go_on_button);
        assertFalse(goOn.isEnabled());
        click(page(wizardView, 1).getView(), R.id.layout_right);
        for (int page = 2; page <= 4; page++) {
            click(wizardView, R.id.go_on_button);
            assertTrue(goOn.isEnabled());
        }
        assertEquals("Complete", goOn.getText().toString());
        assertEquals("Morning 10:00, afternoon 16:00", text(page(wizardView, 4).getView(), R.id.currentTime));
        // Clearing the log before the final click leaves only the writes of the personal table.
        mLight.writes().clear();
        click(wizardView, R.id.go_on_button);
        assertFalse(wizard.isAdded());

        DataManager data = DataManager.getDataManager(mActivity);
        // The saved answers are 6500 K and 2700 K, a day from 9:00 to 17:30, a break from 11:30 to
        // 15:00, and best times of 10:00 and 16:00, counted in half hours.
        assertEquals(6500, data.getIntValue(DataManager.WIZARD_KELVIN_CONCENTRATION));
        assertEquals(2700, data.getIntValue(DataManager.WIZARD_KELVIN_RELAX));
        assertEquals(18, data.getIntValue(DataManager.WIZARD_WORK_DAY_START));
        assertEquals(35, data.getIntValue(DataManager.WIZARD_WORK_DAY_END));
        assertEquals(23, data.getIntValue(DataManager.WIZARD_WORK_BREAK_START));
        assertEquals(30, data.getIntValue(DataManager.WIZARD_WORK_BREAK_END));
        assertEquals(20, data.getIntValue(DataManager.WIZARD_BEST_TIME_AM));
        assertEquals(32, data.getIntValue(DataManager.WIZARD_BEST_TIME_PM));

        // the personal curve is drawn and written, between mode inactive and mode personal flow
        View personal = page(mActivity.getWindow().getDecorView(), 2).getView();
        assertEquals(View.VISIBLE, personal.findViewById(R.id.current_kelvin).getVisibility());
        // Read as minute and kelvin pairs: relax at 540 (9:00), concentration from 570 to 630,
        // relax over the break from 690 to 900, concentration from 930 to 990, and relax at 1050
        // (17:30). Then 1051 to 1058 follow a minute apart to fill all sixteen registers.
        int[] times = {540, 570, 630, 690, 900, 930, 990, 1050, 1051, 1052, 1053, 1054, 1055, 1056, 1057, 1058};
        int[] colours = {2700, 6500, 6500, 2700, 2700, 6500, 6500, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700};
        for (int i = 0; i < 16; i++) {
            assertEquals(Integer.valueOf(times[i]), mLight.register(8, 0x6205 + i));
            assertEquals(Integer.valueOf(colours[i]), mLight.register(8, 0x6215 + i));
        }
        // Register 0x6202 is 0 at the start of the personal write and 2 at its end.
        assertArrayEquals(new int[]{8, 0x6202, 0}, mLight.writes().get(0));
        assertArrayEquals(new int[]{8, 0x6202, 2}, mLight.writes().get(mLight.writes().size() - 1));

        // adjust opens the wizard again on the saved answers
        click(personal, R.id.adjust_button);
        // Reopened, the wizard shows the left choice of page 0 and the right choice of page 1
        // checked.
        assertTrue(((CheckBox) page(dialog(mActivity, DialogWizardFragment.class).getView(), 0).getView().findViewById(R.id.checkbox_left)).isChecked());
        assertTrue(((CheckBox) page(dialog(mActivity, DialogWizardFragment.class).getView(), 1).getView().findViewById(R.id.checkbox_right)).isChecked());
    }

    @Test
    public void closingTheWizardWithoutACurveShowsTheDailyCourse() {
        connect(1);
        selectTab(mActivity, 2);
        // Closing without saved answers removes the wizard and moves the pager to item 1, the
        // daily course.
        click(dialog(mActivity, DialogWizardFragment.class).getView(), R.id.close);
        Phone.idle();
        assertNull(dialog(mActivity, DialogWizardFragment.class));
        assertEquals(1, ((ViewPager) mActivity.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void infoButtonShowsTheHintOfTheVisibleTab() {
        connect(1);
        View info = mActivity.findViewById(R.id.info_layout);
        String[] hints = {mActivity.getString(R.string.info_light_mood), mActivity.getString(R.string.info_day_light),
                mActivity.getString(R.string.info_personal_light)};
        for (int tab = 0; tab < 3; tab++) {
            selectTab(mActivity, tab);
            // Tab 2 opens the wizard while no curve is saved, and closing it moves to tab 1, so
            // the tab is selected again.
            if (dialog(mActivity, DialogWizardFragment.class) != null) {
                click(dialog(mActivity, DialogWizardFragment.class).getView(), R.id.close);
                selectTab(mActivity, tab);
            }
            // The info button shows the layout with the current tab's hint, and a click on the
            // layout hides it again.
            click(mActivity.findViewById(R.id.toolbar), R.id.button_info);
            assertEquals(View.VISIBLE, info.getVisibility());
            assertEquals(hints[tab], text(mActivity.getWindow().getDecorView(), R.id.info_text));
            click(mActivity.getWindow().getDecorView(), R.id.info_layout);
            assertEquals(View.GONE, info.getVisibility());
        }
    }
}
