/*
 * Checks MainActivity's first screen on Robolectric: the location request, the toolbar, the three
 * light tabs and the dialog shown over them, on phones with and without Bluetooth LE. Most tests
 * start the app through Phone, which grants whatever the app asks for. The permission test builds
 * the activity directly, so its request stays unanswered. A chosen tab is checked to survive
 * destroying one activity and starting another.
 */
package ch.regent.tunablewhite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import ch.regent.tunablewhite.activities.MainActivity;
import ch.regent.tunablewhite.fragments.DialogBluetoothFragment;
import ch.regent.tunablewhite.stubs.Phone;
import ch.regent.tunablewhite.stubs.StandInLight;

/** Job 1: the start screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        // StandInLight is reached through static calls, so its state is reset after every test.
        StandInLight.reset();
    }

    @Test
    public void startShowsToolbarTabsAndBluetoothDialog() {
        Phone.setUp(true);
        MainActivity activity = Phone.start().get();

        // Fine location is the only permission asked for at start.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getNavigationIcon());
        TextView title = activity.findViewById(R.id.dropdown);
        assertEquals("Not connected", title.getText().toString());
        // getCompoundDrawables returns left, top, right, bottom, so index 2 is the arrow after the
        // title.
        assertNotNull("dropdown arrow", title.getCompoundDrawables()[2]);
        assertTrue(activity.findViewById(R.id.button_info).isShown());

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        String[] labels = {"Mood", "Daily course", "Personal course"};
        for (int i = 0; i < 3; i++) {
            assertEquals(labels[i], ((TextView) tabs.getTabAt(i).getCustomView()).getText().toString());
        }

        // One window for the activity and one for the dialog over it; index 1 is the Bluetooth
        // dialog, whose first visible text is the search message.
        List<View> windows = Phone.windows(activity);
        assertEquals(2, windows.size());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(DialogBluetoothFragment.class.getName()).isVisible());
        assertEquals("Searching for a light…", Phone.visibleTexts(windows.get(1)).get(0));
    }

    @Test
    public void deniedLocationIsNotAskedForOnEveryResume() {
        Phone.setUp(true);
        // Built without Phone.start, so the location request is never granted, as after a denial.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        // the user denies it, and the system dialog closing resumes the app
        controller.pause().resume();
        // Getting the same request object back means resuming asked for nothing new.
        assertSame(asked, shadowOf(controller.get()).getLastRequestedPermission());
    }

    @Test
    public void phoneWithoutBluetoothLeIsToldSo() {
        Phone.setUp(false);
        MainActivity activity = Phone.start().get();

        List<String> dialog = Phone.visibleTexts(Phone.windows(activity).get(1));
        // Without Bluetooth LE, the dialog holds this one message and nothing else.
        assertEquals(List.of("This phone does not support Bluetooth Low Energy."), dialog);
    }

    @Test
    public void lastShownTabIsShownAgain() {
        Phone.setUp(true);
        ActivityController<MainActivity> first = Phone.start();
        Screen.selectTab(first.get(), 1);
        // The first activity is fully destroyed, so the tab shown next must come from state kept
        // outside that activity.
        first.pause().stop().destroy();

        MainActivity again = Phone.start().get();
        assertEquals(1, ((ViewPager) again.findViewById(R.id.viewpager)).getCurrentItem());
    }
}
