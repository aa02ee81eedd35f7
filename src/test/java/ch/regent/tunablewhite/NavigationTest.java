/*
 * Drives MainActivity on Robolectric through its menu dialog and the back button, checking which
 * page fills the fragment container, the toolbar title, the info button and which menu entry is
 * highlighted. Each test starts from setUp, which gives the phone Bluetooth LE, starts the app
 * with its permission request granted and closes the Bluetooth dialog that opens on start. The
 * helpers read state back through the fragment manager and view ids, and the Screen click helper
 * idles the main looper, so fragment changes have finished before each check.
 */
package ch.regent.tunablewhite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ch.regent.tunablewhite.Screen.click;
import static ch.regent.tunablewhite.Screen.dialog;
import static ch.regent.tunablewhite.Screen.openMenu;
import static ch.regent.tunablewhite.Screen.text;

import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

import ch.regent.tunablewhite.activities.MainActivity;
import ch.regent.tunablewhite.fragments.DialogBluetoothFragment;
import ch.regent.tunablewhite.fragments.DialogMenuFragment;
import ch.regent.tunablewhite.fragments.ImprintFragment;
import ch.regent.tunablewhite.fragments.InfoFragment;
import ch.regent.tunablewhite.fragments.LightTabsFragment;
import ch.regent.tunablewhite.stubs.Phone;

/** Jobs 8 and 10: the menu with the info and imprint pages, and leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private MainActivity mActivity;

    @Before
    public void setUp() {
        Phone.setUp(true);
        mActivity = Phone.start().get();
        // The Bluetooth dialog is shown on every start, so it is closed here so that each test
        // begins with only the activity showing.
        click(dialog(mActivity, DialogBluetoothFragment.class).getView(), R.id.close);
        assertNull(dialog(mActivity, DialogBluetoothFragment.class));
    }

    /**
     * The menu entry drawn in white is the one for the page on screen, so the tests use this color
     * as the selection mark.
     */
    private static boolean white(View menu, int id) {
        return ((TextView) menu.findViewById(id)).getCurrentTextColor() == Color.WHITE;
    }

    private Fragment screen() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private String title() {
        return text(mActivity.getWindow().getDecorView(), R.id.dropdown);
    }

    /**
     * Checks a page opened from the menu. The WebView must have loaded the asset's file URL, and
     * the asset must exist with a non-zero first byte, since read returns -1 on an empty stream.
     * The menu must also have closed itself.
     */
    private void assertPage(Class<?> page, String title, String asset) throws Exception {
        assertTrue(page.isInstance(screen()));
        assertEquals(title, title());
        assertFalse(mActivity.findViewById(R.id.button_info).isShown());
        WebView web = screen().getView().findViewById(R.id.webview);
        assertEquals("file:///android_asset/" + asset, shadowOf(web).getLastLoadedUrl());
        try (InputStream page1 = mActivity.getAssets().open(asset)) {
            assertTrue(page1.read() > 0);
        }
        assertNull(dialog(mActivity, DialogMenuFragment.class));
    }

    @Test
    public void menuOpensInfoImprintAndHome() throws Exception {
        View menu = openMenu(mActivity).getView();
        assertTrue(white(menu, R.id.home));
        assertFalse(white(menu, R.id.info));
        assertEquals("Version: 1.0.108928", text(menu, R.id.versionNumber));

        click(menu, R.id.info);
        assertPage(InfoFragment.class, "Info", "info.html");
        // Reopening the menu after a page switch shows the highlight moved from home to the new
        // page's entry.
        menu = openMenu(mActivity).getView();
        assertTrue(white(menu, R.id.info));
        assertFalse(white(menu, R.id.home));
        click(menu, R.id.close);
        assertNull(dialog(mActivity, DialogMenuFragment.class));

        // back returns to the light tabs, with the Bluetooth state in the toolbar
        mActivity.onBackPressed();
        // Runs the queued main-looper work so the page change from the back press has happened
        // before the checks.
        Phone.idle();
        assertTrue(screen() instanceof LightTabsFragment);
        assertEquals("Not connected", title());
        assertTrue(mActivity.findViewById(R.id.button_info).isShown());

        click(openMenu(mActivity).getView(), R.id.imprint);
        assertPage(ImprintFragment.class, "Imprint", "imprint.html");
        assertTrue(white(openMenu(mActivity).getView(), R.id.imprint));

        // The menu opened on the line above is still showing, so it is fetched by class instead of
        // opened again.
        click(dialog(mActivity, DialogMenuFragment.class).getView(), R.id.home);
        assertTrue(screen() instanceof LightTabsFragment);
        assertEquals("Not connected", title());
    }

    @Test
    public void secondBackWithinThreeAndAHalfSecondsCloses() throws Exception {
        mActivity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(mActivity.isFinishing());

        // the clock of the back presses is the phone's wall clock
        Thread.sleep(3600);
        // 3.6 s is past the 3.5 s window, so this press counts as a first press again: a second
        // toast is shown and the app stays open.
        mActivity.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(mActivity.isFinishing());

        // A press right after the toast falls inside the window and finishes the activity.
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }
}
