/*
 * Hosts AboutBBarkFragment in a plain Activity and checks two preferences. The logo entry's title
 * shows the version text. Clicking the feedback entry starts a chooser that wraps a send intent
 * whose stream is a provider URI for a file that exists in FileStorage's info directory.
 */
package fi.brinotra.bbark.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.widget.FrameLayout;
import android.widget.TextView;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.util.FileStorage;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutBBarkFragmentTest {

    @Test
    public void showsVersionAndSendsFeedbackWithLog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AboutBBarkFragment about = new AboutBBarkFragment();
        // commitNow attaches the fragment at once, so its preferences can be found on the next
        // line.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, about).commitNow();

        // getView with no recycled view inflates the preference's row into a FrameLayout parent,
        // so its title can be read.
        TextView version = about.findPreference("about.logo").getView(null, new FrameLayout(activity)).findViewById(R.id.title);
        assertEquals("Version: 3.5.2", version.getText().toString());

        Preference feedback = about.findPreference("about.feedback");
        // The click listener is called directly rather than through a view click.
        feedback.getOnPreferenceClickListener().onPreferenceClick(feedback);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the send intent as its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.b-bark.fileprovider", log.getAuthority());
        // The URI's last path segment must name an existing file in the info directory.
        assertTrue(new File(FileStorage.getInfoDirectory(activity), log.getLastPathSegment()).isFile());
    }
}
