/*
 * Feeds collar text messages to the app in the form the platform delivers them. receiveSms builds
 * a 3GPP SMS-DELIVER PDU, broadcasts it as SMS_RECEIVED with "pdus" and "format" extras, and idles
 * the main looper so the receiver registered in the manifest handles it before any assertion.
 * restart resets the TargetManager singleton, reloads it from the target data directory and
 * asserts that it initialized. The alarm test calls restart again after writing a target file, so
 * the owned collar enters the manager through loading. The tests check that a position message
 * moves the matching collar, and that an alarm text marks its target, posts notification 2 and
 * starts WakeUpActivity.
 */
package fi.brinotra.bbark.target;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;

import com.android.internal.telephony.GsmAlphabet;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.network.cloud.SyncTrackingTargetsResponse;
import fi.brinotra.bbark.util.FileStorage;
import fi.brinotra.bbark.util.MptpMessage;
import fi.brinotra.bbark.util.WakeUpActivity;
import fi.brinotra.mapview.GeoCoordinate;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SMS from collars, received through the manifest's receiver as the system broadcasts them. */
@RunWith(RobolectricTestRunner.class)
public class MptpListenerTest {
	/**
	 * The sender number for every message; the collar under test is registered to it, so the
	 * incoming message is matched to that collar by this number.
	 */
	private static final String PHONE = "+358401234567";
	private TargetManager tm;

	@Before
	public void setUp() throws Exception {
		restart();
	}

	private void restart() throws Exception {
		Field instance = TargetManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		TargetManager.setup(FileStorage.getTargetDataDirectory(App.getInstance()));
		tm = TargetManager.getInstance();
		// Polls up to 500 rounds of 10 ms, running main looper tasks in each round, then fails the
		// setup if the manager never initialized.
		for (int i = 0; i < 500 && !tm.isInitialized(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(tm.isInitialized());
	}

	/** An SMS-DELIVER PDU (3GPP) from the number, the text in the GSM 7-bit alphabet. */
	private static void receiveSms(String from, String text) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// The address length counts digits only, so the leading "+" is left out: the 13 characters
		// of PHONE give 12.
		pdu.write(new byte[] {0, 4, (byte) (from.length() - 1)}); // no SMSC, SMS-DELIVER, digits
		pdu.write(PhoneNumberUtils.numberToCalledPartyBCD(from, PhoneNumberUtils.BCD_EXTENDED_TYPE_EF_ADN));
		pdu.write(new byte[] {0, 0, 0x62, 0x21, 0x61, 0x21, 0, 0, 0}); // protocol, alphabet, time
		pdu.write(GsmAlphabet.stringToGsm7BitPacked(text)); // length in septets, then the text
		App.getInstance().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp"));
		// Idling runs the receiver's work queued on the main looper, so the tests can assert right
		// after this method returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mptpPositionMovesItsCollar() throws Exception {
		MptpTarget collar = tm.newMptpCollar(PHONE);
		// The text is MptpMessage's own string form, so the message uses the same encoding the
		// receiver parses.
		receiveSms(PHONE, new MptpMessage(new GeoCoordinate(61.5, 23.75)).toString());
		// The position goes through a text message and back, so it is compared within 1e-4 degrees
		// instead of exactly.
		assertEquals(61.5, collar.getPosition().getLatitude(), 1e-4);
		assertEquals(23.75, collar.getPosition().getLongitude(), 1e-4);
	}

	@Test
	public void alarmSmsPlaysTheAlarmAndPostsItsNotification() throws Exception {
		// Built by hand the way a sync answer would give it; the phone number ties the target to
		// the sender, and "OWNER" makes it a collar this phone owns.
		SyncTrackingTargetsResponse.Tracked owned = new SyncTrackingTargetsResponse.Tracked();
		owned.uuid = UUID.randomUUID();
		owned.type = "COLLAR";
		owned.collarId = 7L;
		owned.reset = 0.0;
		owned.ownership = "OWNER";
		owned.phoneNumber = PHONE;
		// Written straight to storage; the restart that follows makes the manager pick it up by
		// loading files.
		tm.writeTargetFile(MobileTarget.createFromSync(owned)); // owned from an earlier sync
		restart();

		receiveSms(PHONE, "b-bark Escaped"); // the siren stays silent: Robolectric opens no ringtone
		// assertSame requires the app's alarm target to be the object the reloaded manager holds,
		// not merely an equal copy.
		assertSame(tm.getTarget(owned.uuid), App.getInstance().getAlarmTarget());
		Notification alarm = shadowOf((NotificationManager) App.getInstance()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
		// The notification text is what follows the "b-bark " prefix of the message.
		assertEquals("Escaped", alarm.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(WakeUpActivity.class.getName(),
				shadowOf(App.getInstance()).getNextStartedActivity().getComponent().getClassName());
	}
}
