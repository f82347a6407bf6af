/*
 * Receives push messages and new registration tokens and runs all of their handling on the UI
 * thread. A message is routed to a team either by a team topic in its sender or, for data-only
 * messages, by a team key in its data. A team is only notified when its id parses as a UUID and
 * the teams manager knows it. Any other message is dropped without notice.
 */
package fi.brinotra.bbark.network.firebase;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.team.Team;
import fi.brinotra.bbark.team.TeamsManager;
import fi.brinotra.bbark.util.Settings;

import java.util.Map;
import java.util.UUID;

public class BarkFirebaseMessagingService extends FirebaseMessagingService
{
    private static final String TAG = "FirebaseMessage";

    /**
     * Keeps the token and hands it to the team server, on the UI thread like the messages.
     */
    @Override
    public void onNewToken(final String token)
    {
        App.runOnUiThread( new Runnable()
                           {
                               @Override
                               public void run()
                               {
                                   Settings.getInstance().firebaseToken.set(token);
                                   LicenseManager.getInstance().updateFirebaseToken();
                               }
                           });
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage )
    {
        // The parts are read here, outside the runnable, and captured as finals for use on the UI
        // thread.
        final String from = remoteMessage.getFrom();
        final Map<String, String> data = remoteMessage.getData();
        final RemoteMessage.Notification ntf = remoteMessage.getNotification();

        App.runOnUiThread( new Runnable()
                           {
                               @Override
                               public void run()
                               {
                                   UUID teamId;
                                   // Topic messages name the team in the sender, as /topics/team-
                                   // followed by the UUID; that prefix is 13 characters, so
                                   // substring(13) leaves just the UUID.
                                   if ( from != null && from.startsWith("/topics/team-"))
                                   {
                                       try
                                       {

                                           teamId = UUID.fromString(from.substring(13));
                                           Team team = TeamsManager.getInstance().getTeam(teamId);
                                           // Unknown teams are skipped, so messages for teams not
                                           // held locally are ignored.
                                           if ( team != null )
                                           {
                                               TeamsManager.getInstance().messageReceived(team, data, ntf );
                                           }
                                       }
                                       catch ( IllegalArgumentException ex )
                                       {
                                           // malformed team id, ignore message
                                       }
                                   }
                                   else if ( data != null && ntf == null && data.containsKey("team") )
                                   {
                                       // Only data messages without a notification part reach this
                                       // branch, and the team id comes from their team key.
                                       try
                                       {
                                           teamId = UUID.fromString(data.get("team"));

                                           // Same lookup as the topic path; a malformed key value
                                           // ends in the catch below and the message is ignored.
                                           Team team = TeamsManager.getInstance().getTeam(teamId);
                                           if (team != null)
                                           {
                                               TeamsManager.getInstance().messageReceived(team, data, ntf);
                                           }
                                       }
                                       catch ( IllegalArgumentException ex )
                                       {
                                           // malformed team id, ignore message
                                       }
                                   }
                               }
                           });
    }
}
