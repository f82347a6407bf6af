/*
 * Shows the map license page in a WebView built in code. The URL comes from MapManager and goes
 * through a text substitution before loading; with no URL, the view stays blank.
 */
package fi.brinotra.bbark.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import fi.brinotra.bbark.map.MapManager;

public class AboutMapsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(inflater.getContext());

        String url = MapManager.getInstance().getLicenseUrl();
        if (url != null && !url.isEmpty()) {
            // Turn the "m=yes" parameter of the license URL into "nom=yes".
            url = url.replace("m=yes", "nom=yes");
            webView.loadUrl(url);
        }

        return webView;
    }

}
