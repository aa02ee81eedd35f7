package ch.regent.tunablewhite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

import ch.regent.tunablewhite.adapter.ViewPagerAdapter;
import ch.regent.tunablewhite.fragments.DialogMenuFragment;
import ch.regent.tunablewhite.stubs.Phone;

/** What the tests do on the screen, as a user does it. */
final class Screen {

    private Screen() {
    }

    static void click(View root, int id) {
        // Asserting performClick fails the test when the view has no click listener. idle then
        // runs what the click posted.
        assertTrue(root.findViewById(id).performClick());
        Phone.idle();
    }

    static void touch(View view, int action, float x, float y) {
        // Down and event time are the same instant, with no meta keys; the event goes back to the
        // pool and must not be used afterwards.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Advances the looper's clock only, not the wall clock.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Draws a laid-out view, as the next frame would. */
    static void draw(View view) {
        // A view that has not been laid out has width or height 0, and createBitmap throws
        // IllegalArgumentException on that.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The dialog fragment of the given class that is shown, or null; dialogs go by their class name. */
    static <T extends Fragment> T dialog(FragmentActivity activity, Class<T> type) {
        // Gives null when no fragment has that tag, since Class.cast passes null through.
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag(type.getName()));
    }

    /** A page of a pager that the ViewPagerAdapter fills. */
    static Fragment page(View root, int position) {
        ViewPager pager = root.findViewById(R.id.viewpager);
        return ((ViewPagerAdapter) pager.getAdapter()).getItem(position);
    }

    /** Taps a light tab. */
    static void selectTab(FragmentActivity activity, int position) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(position).select();
        Phone.idle();
    }

    /** Taps the toolbar's menu icon. */
    static DialogMenuFragment openMenu(FragmentActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Clicks every ImageView child of the toolbar; the navigation button is an ImageButton,
        // which is an ImageView.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageView) {
                toolbar.getChildAt(i).performClick();
            }
        }
        Phone.idle();
        return dialog(activity, DialogMenuFragment.class);
    }
}
