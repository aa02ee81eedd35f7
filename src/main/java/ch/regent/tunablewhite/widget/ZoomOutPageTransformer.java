/*
 * Fades ViewPager pages by their offset from the current page: fully opaque at 0, never below half
 * opacity within one page, and hidden beyond that.
 */
package ch.regent.tunablewhite.widget;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View view, float position) {
        if (position < -1f) {
            view.setAlpha(0f);
        } else if (position <= 1f) {
            // Example: position 0.3 gives alpha 0.7, while 0.8 gives 0.2, which is raised to 0.5.
            view.setAlpha(Math.max(MIN_ALPHA, 1 - Math.abs(position)));
        } else {
            view.setAlpha(0f);
        }
    }

}
