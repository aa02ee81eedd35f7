/*
 * Web-view screen whose only customisation is the info menu title.
 */
package ch.regent.tunablewhite.fragments;

import ch.regent.tunablewhite.R;

public class InfoFragment extends WebViewFragment {

    public static InfoFragment newInstance() {
       return new InfoFragment();
    }

    @Override
    public int getTitle() {
        return R.string.menu_info;
    }
}
