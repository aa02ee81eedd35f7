/*
 * The start: runs the app on Robolectric, the phone, with the stand-in light in range and the
 * stand-in time server running. It does the phone's part and no more (see Phone), then prints what
 * the screen shows and saves it as target/screen.png. Not part of the normal test run; the README
 * gives its command.
 */
package ch.regent.tunablewhite.stubs;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Date;
import java.util.List;

import ch.regent.tunablewhite.R;
import ch.regent.tunablewhite.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @After
    public void tearDown() {
        StandInLight.reset();
    }

    @Test
    public void start() throws Exception {
        TimeServer.start();
        Phone.setUp(true);
        StandInLight light = new StandInLight("C0:FF:EE:00:00:01", 2, 1).comeInRange();

        MainActivity activity = Phone.start().get();
        Phone.runUntil(() -> light.register(21, 0x1114) != null);

        System.out.println("== screen ==");
        System.out.println("Toolbar: " + text(activity, R.id.dropdown) + " | " + text(activity, R.id.connection_status));
        List<View> windows = Phone.windows(activity);
        for (int i = 0; i < windows.size(); i++) {
            System.out.println((i == 0 ? "Screen" : "Dialog") + ": " + String.join(" | ", Phone.visibleTexts(windows.get(i))));
        }
        // Registers 0x1115 and 0x1114 hold the high and low 16 bits of a count of seconds since
        // 1970.
        Integer low = light.register(21, 0x1114);
        Integer high = light.register(21, 0x1115);
        System.out.println("Light " + light.getAddress() + (light.isConnected() ? " connected" : " not connected")
                + ", clock: " + (low == null ? "not set" : new Date(((long) high << 16 | low) * 1000L)));
        File png = new File("target/screen.png");
        Phone.screenshot(activity, windows, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static String text(MainActivity activity, int id) {
        TextView view = activity.findViewById(id);
        return view.isShown() ? view.getText().toString() : "";
    }
}
