package ch.regent.tunablewhite.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import ch.regent.tunablewhite.R;

/**
 * Shows the asset page named by the "filename" argument.
 */
public class WebViewFragment extends AbstractBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        WebView webView = view.findViewById(R.id.webview);
        Bundle arguments = getArguments();
        // Without arguments the page stays blank. Without a "filename" key the value reads as
        // null, so the URL ends in "null".
        if (arguments != null) {
            webView.loadUrl("file:///android_asset/" + arguments.getString("filename"));
        }
        return view;
    }
}
