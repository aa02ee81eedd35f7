/*
 * Web-view screen whose only customisation is the imprint menu title.
 */
package ch.regent.tunablewhite.fragments;

import ch.regent.tunablewhite.R;

public class ImprintFragment extends WebViewFragment {

    public static ImprintFragment newInstance() {
        return new ImprintFragment();
    }

    @Override
    public int getTitle() {
        return R.string.menu_imprint;
    }
}
