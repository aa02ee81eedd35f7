/*
 * Robolectric tests that start MainActivity through Phone and drive it with the Screen helpers
 * while StandInLight objects come into and leave range. They check what the Bluetooth dialog, the
 * alerts, the toolbar and the saved preferences show as a light is searched for, connected, lost,
 * forgotten and set up. Time is moved on between steps with idleFor and Phone.idle: 5 s until the
 * dialog closes itself, 10 s for a known light to fail and 30 s for a search. The remembered
 * address lives in the shared preferences, which is how a second Phone.start in the same test
 * finds the light of the first.
 */
package ch.regent.tunablewhite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ch.regent.tunablewhite.Screen.click;
import static ch.regent.tunablewhite.Screen.dialog;
import static ch.regent.tunablewhite.Screen.idleFor;
import static ch.regent.tunablewhite.Screen.openMenu;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ch.regent.tunablewhite.activities.MainActivity;
import ch.regent.tunablewhite.fragments.DialogBluetoothFragment;
import ch.regent.tunablewhite.fragments.DialogMenuFragment;
import ch.regent.tunablewhite.manager.DataManager;
import ch.regent.tunablewhite.stubs.LightGattShadow;
import ch.regent.tunablewhite.stubs.Phone;
import ch.regent.tunablewhite.stubs.StandInLight;
import ch.regent.tunablewhite.stubs.TimeServer;

/** Jobs 2, 3 and 9: find and connect a light, set its clock, protected mode. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    /**
     * Address of the main light. Tests expect exactly this string in the saved PERIPHERAL_ADDRESS
     * preference and look up its device shadow by it.
     */
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    /**
     * Register that the protected mode dialog writes. The menu test expects 1 in it after the
     * positive button and 0 after the negative one.
     */
    private static final int PROTECTED_MODE = 0x2047;

    @Before
    public void setUp() {
        Phone.setUp(true);
    }

    /**
     * JUnit runs this even when a test fails, so StandInLight.reset() is always called before the
     * next test's Phone.setUp(true).
     */
    @After
    public void tearDown() {
        StandInLight.reset();
    }

    /**
     * Lists the visible texts of the fragment's dialog window in the order Phone.visibleTexts
     * gives them; index 0 is read as the title and index 1 as the message. The fragment must still
     * hold its dialog, because getDialog() is dereferenced directly.
     */
    private static List<String> dialogTexts(DialogFragment dialog) {
        return Phone.visibleTexts(dialog.getDialog().getWindow().getDecorView());
    }

    /**
     * Joins the dropdown title and the connection status with " | ". One string such as "Double
     * light | Connected - Protected mode" then checks the kind of light, the link and the mode
     * together.
     */
    private static String toolbar(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.dropdown)).getText() + " | "
                + ((TextView) activity.findViewById(R.id.connection_status)).getText();
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE. Reading this file shows which light address the app has
     * remembered or forgotten.
     */
    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(DataManager.PREFERENCES, 0);
    }

    /**
     * Casts whatever dialog was shown last, so use it only right after an alert is expected.
     */
    private static AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void searchConnectAndShowTheLight() {
        MainActivity activity = Phone.start().get();
        DialogBluetoothFragment dialog = dialog(activity, DialogBluetoothFragment.class);
        assertEquals("Searching for a light…", dialogTexts(dialog).get(0));

        // In the three-argument StandInLight, a second argument of 1 is shown as "Single light"
        // and 2 as "Double light". The third argument is the head, shown here as "Head 2
        // connected".
        StandInLight light = new StandInLight(ADDRESS, 1, 2).comeInRange();
        // Runs a single main-looper task instead of idling, so the dialog is caught in its
        // "Connecting…" state before the connection completes.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(List.of("Connecting…", "Connecting to the light, please wait.", "Skip"), dialogTexts(dialog));

        Phone.idle();
        assertTrue(light.isConnected());
        assertEquals(List.of("Single light", "Head 2 connected", "Disconnect"), dialogTexts(dialog));
        // The image is compared through the resource it was created from, because a drawable
        // object cannot be compared to an id.
        ImageView image = dialog.getView().findViewById(R.id.disconnect_image);
        assertEquals(R.drawable.lightpad_l, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals("Single light | Connected", toolbar(activity));
        // The saved address is what lets a later start connect this light directly.
        assertEquals(ADDRESS, preferences().getString(DataManager.PERIPHERAL_ADDRESS, null));

        // closes itself 5 s after the connection; the toolbar title opens it again
        idleFor(5000);
        assertFalse(dialog.isAdded());
        // Clicking the dropdown inside the toolbar shows a new DialogBluetoothFragment. It is
        // looked up again because the old instance was removed.
        click(activity.findViewById(R.id.toolbar), R.id.dropdown);
        assertEquals("Single light", dialogTexts(dialog(activity, DialogBluetoothFragment.class)).get(0));
    }

    @Test
    public void scanTakesOnlyCloseLightsOfTheRightTypeWithAHead() {
        // Each light differs from the accepted one in a single argument. far has -80 where close
        // has -79, noSignal has 127, otherType has 0xfe instead of 0xff, and noHead has head 0.
        StandInLight far = new StandInLight("C0:FF:EE:00:00:02", 0xff, 2, 1, -80).comeInRange();
        StandInLight noSignal = new StandInLight("C0:FF:EE:00:00:03", 0xff, 2, 1, 127).comeInRange();
        StandInLight otherType = new StandInLight("C0:FF:EE:00:00:04", 0xfe, 2, 1, -50).comeInRange();
        StandInLight noHead = new StandInLight("C0:FF:EE:00:00:05", 0xff, 2, 0, -50).comeInRange();
        // The activity starts only after all four are in range, so its first search sees each of
        // them.
        MainActivity activity = Phone.start().get();
        for (StandInLight light : List.of(far, noSignal, otherType, noHead)) {
            // The address is the failure message, so a wrong connection names the light that was
            // taken.
            assertFalse(light.getAddress(), light.isConnected());
        }

        // it advertises twice before the link is up, and gets one link
        StandInLight close = new StandInLight(ADDRESS, 0xff, 2, 2, -79).comeInRange().comeInRange();
        Phone.idle();
        assertTrue(close.isConnected());
        // The device shadow holds a single BluetoothGatt, so the second advertisement did not open
        // another link.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().size());
        // The app picked the head given as the fourth constructor argument, 2.
        assertEquals(2, activity.getBluetoothManager().getPeripheralData().getLampHeadToConnectTo());
    }

    @Test
    public void nextStartConnectsTheKnownLightOnly() {
        StandInLight known = new StandInLight(ADDRESS, 2, 1).comeInRange();
        // Ends the first run after it has saved the known light; the address survives in the
        // preferences.
        Phone.start().pause().stop().destroy();

        // This light appears only for the second start, which must ignore it and connect the saved
        // one. The known light's (2, 1) gives "Double light".
        StandInLight other = new StandInLight("C0:FF:EE:00:00:02", 1, 1).comeInRange();
        MainActivity activity = Phone.start().get();
        assertEquals(ADDRESS, activity.getBluetoothManager().getPeripheralData().getDeviceAddress());
        assertFalse(other.isConnected());
        assertEquals("Double light | Connected", toolbar(activity));
    }

    @Test
    public void searchThatFindsNothingAlertsAndOkSearchesAgain() {
        MainActivity activity = Phone.start().get();
        // With no light in range, 30 s of idling ends the search and shows the no-light alert.
        idleFor(30000);
        AlertDialog alert = alert();
        assertTrue(alert.isShowing());
        assertEquals(List.of("No light found", "Make sure the light is switched on and near your phone.", "OK"),
                Phone.visibleTexts(alert.getWindow().getDecorView()));

        // The light comes into range only now, so it can only be found by the search that the OK
        // button starts.
        StandInLight light = new StandInLight(ADDRESS, 2, 1).comeInRange();
        click(alert.getWindow().getDecorView(), R.id.ok_button);
        assertFalse(alert.isShowing());
        assertTrue(light.isConnected());
        // Head 1 of the (2, 1) light is reported as "Head 1 connected".
        assertEquals("Head 1 connected", dialogTexts(dialog(activity, DialogBluetoothFragment.class)).get(1));
    }

    @Test
    public void knownLightMissingOffersRetryAndNewSearch() {
        StandInLight known = new StandInLight(ADDRESS, 2, 1).comeInRange();
        Phone.start().pause().stop().destroy();
        // The light leaves range between the two starts, so the second start tries the saved light
        // and cannot reach it.
        known.leaveRange();
        MainActivity activity = Phone.start().get();
        // With an address saved, the dialog opens in "Connecting…" rather than searching.
        assertEquals("Connecting…", dialogTexts(dialog(activity, DialogBluetoothFragment.class)).get(0));
        // After 10 s without the known light, the "Connection failed" alert appears with its two
        // choices.
        idleFor(10000);
        AlertDialog alert = alert();
        assertEquals(List.of("Connection failed", "Your light was not found.", "Retry", "New search"),
                Phone.visibleTexts(alert.getWindow().getDecorView()));

        // retry looks for the known light again
        known.comeInRange();
        // Retry, with the light back in range, connects the same saved light.
        click(alert.getWindow().getDecorView(), R.id.retry_button);
        assertEquals("Double light | Connected", toolbar(activity));

        // a new search forgets it and takes another light
        known.leaveRange();
        // The light is away and the link is dropped through the manager. The next 10 s bring the
        // failure alert again, now the latest dialog.
        activity.getBluetoothManager().disconnect();
        Phone.idle();
        idleFor(10000);
        StandInLight other = new StandInLight("C0:FF:EE:00:00:02", 1, 1).comeInRange();
        // ok_button starts the new search, which finds only the other light and replaces the saved
        // address with its address.
        click(alert().getWindow().getDecorView(), R.id.ok_button);
        assertEquals("Single light | Connected", toolbar(activity));
        assertEquals(other.getAddress(), preferences().getString(DataManager.PERIPHERAL_ADDRESS, null));
    }

    @Test
    public void disconnectForgetsTheLightAndSearchesAgain() {
        StandInLight light = new StandInLight(ADDRESS, 2, 1).comeInRange();
        MainActivity activity = Phone.start().get();
        // The light leaves range before the click, so the search that follows cannot find it
        // again.
        light.leaveRange();
        DialogBluetoothFragment dialog = dialog(activity, DialogBluetoothFragment.class);
        click(dialog.getView(), R.id.disconnect_button);

        assertFalse(light.isConnected());
        // Disconnecting removes the saved address, and the dialog goes back to searching until a
        // new light appears.
        assertNull(preferences().getString(DataManager.PERIPHERAL_ADDRESS, null));
        assertEquals("Searching for a light…", dialogTexts(dialog).get(0));
        new StandInLight("C0:FF:EE:00:00:02", 1, 1).comeInRange();
        Phone.idle();
        assertEquals("Single light | Connected", toolbar(activity));
    }

    @Test
    public void lostLinkIsClosedAndItsSearchRunsItsOwnTime() {
        StandInLight light = new StandInLight(ADDRESS, 2, 1).comeInRange();
        MainActivity activity = Phone.start().get();
        // the link drops 25 s into the first search's 30 s, and the light is away for a while
        idleFor(25000);
        // The device shadow keeps every BluetoothGatt that was opened for this address; index 0 is
        // the link of the first connection.
        ShadowBluetoothDevice device = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
        BluetoothGatt lost = device.getBluetoothGatts().get(0);
        light.leaveRange();
        // The shadow reports a drop with status 8. The app must close that BluetoothGatt in
        // response, which is checked through LightGattShadow.
        device.simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(((LightGattShadow) Shadow.extract(lost)).isClosed());

        // 7 s more bring the clock to 32 s, past the first search's 30 s. The light still connects
        // when it returns, so the search started by the drop keeps its own time.
        idleFor(7000);
        light.comeInRange();
        Phone.idle();
        assertEquals("Double light | Connected", toolbar(activity));
    }

    @Test
    public void bluetoothOffShowsActivateAndOnReconnects() {
        StandInLight light = new StandInLight(ADDRESS, 2, 1).comeInRange();
        MainActivity activity = Phone.start().get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The shadow adapter is switched off, and the state change is then sent to the activity as
        // an ACTION_STATE_CHANGED broadcast carrying STATE_OFF.
        shadowOf(adapter).setEnabled(false);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Phone.idle();
        DialogBluetoothFragment dialog = dialog(activity, DialogBluetoothFragment.class);
        assertFalse(light.isConnected());
        // The dialog then holds only the switched-off message and the activate button.
        assertEquals(List.of("Bluetooth is switched off.", "Activate Bluetooth"), dialogTexts(dialog));

        // The activate button turns the adapter back on; the STATE_ON broadcast that follows leads
        // to the saved light connecting again.
        click(dialog.getView(), R.id.activate_bluetooth_button);
        assertTrue(adapter.isEnabled());
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Phone.idle();
        assertEquals("Double light | Connected", toolbar(activity));
        assertEquals("Double light", dialogTexts(dialog).get(0));
    }

    @Test
    public void connectionSetsTheLightsClock() throws Exception {
        TimeServer.start();
        StandInLight light = new StandInLight(ADDRESS, 2, 1).comeInRange();
        Phone.start();
        // Idles until register 0x1114 has a value, so the read below never meets null while
        // unboxing.
        assertTrue(Phone.runUntil(() -> light.register(21, 0x1114) != null));
        // The two registers form one count of seconds, with 0x1115 as the upper 16 bits and 0x1114
        // as the lower; for example, 1 and 2 give 65538. The cast to long comes before the shift,
        // so an upper part above 0x7fff does not turn negative as an int.
        long seconds = ((long) light.register(21, 0x1115) << 16) | light.register(21, 0x1114);
        // The count must lie within 5 s of the current time in seconds since the epoch.
        assertEquals(System.currentTimeMillis() / 1000, seconds, 5);
    }

    /**
     * Remembers the newest dialog, taps the menu logo the given number of times, idles, and
     * returns the new AlertDialog. It returns null when the taps opened no new dialog.
     */
    private static AlertDialog tapLogo(DialogMenuFragment menu, int times) {
        Dialog before = ShadowDialog.getLatestDialog();
        for (int i = 0; i < times; i++) {
            menu.getView().findViewById(R.id.logo).performClick();
        }
        Phone.idle();
        // Compares by identity, so only a dialog created by these taps counts.
        return ShadowDialog.getLatestDialog() == before ? null : (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void protectedModeIsSetThroughTheMenu() {
        StandInLight light = new StandInLight(ADDRESS, 2, 1).comeInRange();
        MainActivity activity = Phone.start().get();
        // 5 s let the Bluetooth dialog close itself after the connection.
        idleFor(5000);

        // five quick taps open nothing, the sixth opens the dialog
        DialogMenuFragment menu = openMenu(activity);
        // Taps on the same menu add up: five open nothing, and the next one makes six.
        assertNull(tapLogo(menu, 5));
        AlertDialog alert = tapLogo(menu, 1);
        assertNotNull(alert);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        // The positive button writes 1 and adds " - Protected mode" to the toolbar status.
        assertEquals(Integer.valueOf(1), light.register(8, PROTECTED_MODE));
        assertEquals("Double light | Connected - Protected mode", toolbar(activity));
        click(activity.findViewById(R.id.toolbar), R.id.dropdown);
        assertTrue(dialogTexts(dialog(activity, DialogBluetoothFragment.class)).contains("Protected mode"));

        // A fresh menu needs all six taps again. Its negative button writes 0 and removes the mode
        // from the toolbar and from the Bluetooth dialog.
        alert = tapLogo(openMenu(activity), 6);
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        assertEquals(Integer.valueOf(0), light.register(8, PROTECTED_MODE));
        assertEquals("Double light | Connected", toolbar(activity));
        assertFalse(dialogTexts(dialog(activity, DialogBluetoothFragment.class)).contains("Protected mode"));
    }

    @Test
    public void logoTapsOpenNothingWithoutALight() {
        MainActivity activity = Phone.start().get();
        // With no light connected, even six taps open no dialog.
        assertNull(tapLogo(openMenu(activity), 6));
    }
}
