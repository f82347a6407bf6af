/*
 * Shows a login form for the Reviiri account, or the account's status when logged in. Connect and
 * disconnect write the credentials to Settings, ask MapManager to refresh the maps and show a wait
 * view. When the refresh calls back, updateContents picks the visible panel from getReviiriStatus.
 * The detached flag stops that callback from touching views after the fragment has left its
 * activity.
 */
package fi.brinotra.bbark.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.map.MapManager;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Util;

import java.util.List;

public class ReviiriPreferencesFragment extends Fragment {
    View view;
    View notLoggedIn;
    View loggedIn;
    View pleaseWait;
    EditText login;
    EditText password;
    /**
     * Set in onDetach, so a refresh that finishes after the fragment is gone changes no views.
     */
    boolean detached = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_reviiri, parent, false);
        TextView desc = (TextView) view.findViewById(R.id.description);
        // Turns the description text into HTML, and the movement method makes its links clickable.
        desc.setText(Util.stringToHtml(desc.getText().toString()));
        desc.setMovementMethod(LinkMovementMethod.getInstance());

        notLoggedIn = view.findViewById(R.id.not_logged_in);
        loggedIn = view.findViewById(R.id.logged_in);
        pleaseWait = view.findViewById(R.id.please_wait);
        login = (EditText) view.findViewById(R.id.login);
        password = (EditText) view.findViewById(R.id.password);
        view.findViewById(R.id.connect_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the wait view is visible until the refresh callback chooses a panel.
                pleaseWait.setVisibility(View.VISIBLE);
                notLoggedIn.setVisibility(View.GONE);
                // Login and password are stored before refreshMaps is called, and the team value
                // is cleared on each new connect.
                Settings.getInstance().reviiriLogin.set(login.getText().toString());
                Settings.getInstance().reviiriPassword.set(password.getText().toString());
                Settings.getInstance().reviiriFromTeam.set(null);
                MapManager.getInstance().refreshMaps(new MapManager.Listener() {
                    @Override
                    public void mapsUpdated() {
                        updateContents();
                    }
                });
            }
        });

        view.findViewById(R.id.disconnect_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pleaseWait.setVisibility(View.VISIBLE);
                loggedIn.setVisibility(View.GONE);
                // Clears all three stored values before the refresh, so the status shown
                // afterwards follows from empty credentials.
                Settings.getInstance().reviiriLogin.set(null);
                Settings.getInstance().reviiriPassword.set(null);
                Settings.getInstance().reviiriFromTeam.set(null);
                MapManager.getInstance().refreshMaps(new MapManager.Listener() {
                    @Override
                    public void mapsUpdated() {
                        updateContents();
                    }
                });
            }
        });

        // Sets the starting panel from the status already known, with no refresh.
        updateContents();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        detached = true;
    }

    /**
     * Hides the wait view, then shows a panel for status 0, 1 or 2; any other value leaves both
     * panels as they are.
     */
    private void updateContents() {
        if (detached)
            return;

        TextView mapsTxt = (TextView) view.findViewById(R.id.logged_in_maps);

        pleaseWait.setVisibility(View.GONE);
        switch (MapManager.getInstance().getReviiriStatus()) {
            case 0: // Not logged in
                notLoggedIn.setVisibility(View.VISIBLE);
                loggedIn.setVisibility(View.GONE);
                view.findViewById(R.id.login_failed).setVisibility(View.GONE);
                break;
            case 2: // Login failed
                notLoggedIn.setVisibility(View.VISIBLE);
                loggedIn.setVisibility(View.GONE);
                view.findViewById(R.id.login_failed).setVisibility(View.VISIBLE);
                // Clears the password field after a failed login, while the login name is kept.
                password.setText(null);
                break;
            case 1: // Logged in
                notLoggedIn.setVisibility(View.GONE);
                loggedIn.setVisibility(View.VISIBLE);
                TextView logged = (TextView) view.findViewById(R.id.logged_in_as);
                logged.setText(String.format(getString(R.string.reviiri_logged_in_as),
                        Settings.getInstance().reviiriLogin.get()));
                // Lists the maps under the "reviiri" key as a header line followed by one name per
                // line, and a null or empty list shows the no-maps text instead.
                List<String> available = MapManager.getInstance().getRestrictedMaps("reviiri");
                if (available != null && !available.isEmpty()) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(getString(R.string.reviiri_maps_list));
                    for (String map : available) {
                        builder.append("\n").append(map);
                    }
                    mapsTxt.setText(builder);

                } else {
                    mapsTxt.setText(R.string.reviiri_no_maps);
                }
                break;
        }
    }
}
