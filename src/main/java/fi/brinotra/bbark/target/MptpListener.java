/*
 * Feeds MPTP position messages into mobile targets from incoming SMS broadcasts and from clipboard
 * changes. Each message is parsed with MptpMessage. Work that needs targets is queued as a
 * TargetManager initialization-done listener, so it runs once the target list is ready. SMS
 * messages are matched to a collar by the sender's phone number. Clipboard messages go to the
 * target last passed to setupClipboardListener, held in the static mptpTarget.
 */
package fi.brinotra.bbark.target;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.util.MptpMessage;
import fi.brinotra.bbark.util.WakeUpActivity;

import java.util.UUID;

public class MptpListener extends BroadcastReceiver {
	/**
	 * Static so that only one clipboard listener is ever registered; it stays null until the first
	 * setup reaches a clipboard service.
	 */
	static ClipboardManager.OnPrimaryClipChangedListener clipListener;
	static UUID mptpTarget;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
			Bundle bundle = intent.getExtras();
			if (bundle == null)
				return;
			String format = bundle.getString("format");
			Object[] pdus = (Object[]) bundle.get("pdus");
			if (pdus == null)
				return;
			// Each PDU is decoded and handled on its own, so a message split across several PDUs
			// is parsed piece by piece. On API 23 and later the format extra is passed to the
			// decoder.
			for (Object pdu : pdus) {
				SmsMessage message;
				if (Build.VERSION.SDK_INT >= 23)
					message = SmsMessage.createFromPdu((byte[]) pdu, format);
				else
					//noinspection deprecation
					message = SmsMessage.createFromPdu((byte[]) pdu);

				final String from = message.getOriginatingAddress();
				final String body = message.getMessageBody();

				if (from == null || body == null)
					continue;

				final MptpMessage mptp = MptpMessage.parse(body);
				if (mptp != null) {
					final TargetManager mgr = TargetManager.getInstance();
					mgr.addOnInitializationDoneListener(new TargetManager.OnInitializationDoneListener() {
						@Override
						public void onInitializationDone() {
							MobileTarget mobile = mgr.getCollarForPhone(from, 3);
							if (mobile != null)
								mobile.addMptpTrackData(mptp);
						}

						@Override
						public void onInitialTargetCloudSyncDone() {
						}
					});
				} else if (body.startsWith("b-bark ")) {
					final TargetManager mgr = TargetManager.getInstance();
					mgr.addOnInitializationDoneListener(new TargetManager.OnInitializationDoneListener() {
						@Override
						public void onInitializationDone() {
							CollarTarget mobile = mgr.getCollarForPhone(from, 2);
							if (mobile == null || !(mobile instanceof ControlledCollarTarget))
								return;

							App.getInstance().playAlarm(mobile, body.substring(7));
						}

						@Override
						public void onInitialTargetCloudSyncDone() {
						}
					});
				}
			}
		}
	}

	/**
	 * Each call points incoming clips at the newest selected target. The listener is registered
	 * only once and starts screens from the application context.
	 */
	public static synchronized void setupClipboardListener(final Activity activity, TargetBase selectedTarget) {
		mptpTarget = selectedTarget.getUUID();
		if (clipListener != null)
			return;

		final ClipboardManager clipboard = (ClipboardManager) App.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard == null)
			return;

		clipboard.addPrimaryClipChangedListener(clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
			@Override
			public void onPrimaryClipChanged() {
				ClipData data = clipboard.getPrimaryClip();
				if (data == null || data.getItemCount() <= 0)
					return;

				CharSequence text = data.getItemAt(0).coerceToText(App.getInstance());
				final MptpMessage mptp = MptpMessage.parse(text.toString());
				if (mptp == null)
					return;

				// mptpTarget is read when the clip changes, not when the listener was registered,
				// so the selection from the latest setupClipboardListener call receives the data.
				if (mptpTarget == null)
					return;

				// The rest runs on the UI thread. WakeUpActivity is started from the application
				// context, which needs FLAG_ACTIVITY_NEW_TASK because that context is not an
				// activity.
				App.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						final TargetManager mgr = TargetManager.getInstance();
						mgr.addOnInitializationDoneListener(new TargetManager.OnInitializationDoneListener() {
							@Override
							public void onInitializationDone() {
								TargetBase mtb = mgr.getTarget(mptpTarget);
								if (!(mtb instanceof MobileTarget))
									return;
								MobileTarget mobile = (MobileTarget) mtb;
								mobile.addMptpTrackData(mptp);

								Intent intent = new Intent(App.getInstance(), WakeUpActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								App.getInstance().startActivity(intent);
							}

							@Override
							public void onInitialTargetCloudSyncDone() {
							}
						});
					}
				});
			}
		});
	}
}
