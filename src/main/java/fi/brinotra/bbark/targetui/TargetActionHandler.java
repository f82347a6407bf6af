/*
 * Builds the per-target menu on a detail screen and carries out each menu action: calling,
 * editing, sharing, deleting, resetting tracks and odometers, opening archives and messages, and
 * MPTP requests. createMenu inflates the menu and sets which items are visible and enabled from
 * the target's runtime type. menuItemSelected then dispatches on the item id to dialogs,
 * activities or background transactions, whose onPostExecute callbacks update the target or show a
 * snack. Phone calls run through ConfirmCallDialog, and the host must pass permission results back
 * to onRequestPermissionsResult so a call can start after CALL_PHONE is granted.
 */
package fi.brinotra.bbark.targetui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.network.ResultWithUrl;
import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.network.cloud.FetchFollowerToken;
import fi.brinotra.bbark.network.cloud.MarkerData;
import fi.brinotra.bbark.network.cloud.ResetOdometerTransaction;
import fi.brinotra.bbark.network.cloud.ResetTrackTransaction;
import fi.brinotra.bbark.network.cloud.ShareMarkerTransaction;
import fi.brinotra.bbark.network.tanger.CreateMapLinkTransaction;
import fi.brinotra.bbark.network.wahi.PublishMarkerToTeamTransaction;
import fi.brinotra.bbark.network.wahi.RecallMarkerFromTeamTransaction;
import fi.brinotra.bbark.target.CollarTarget;
import fi.brinotra.bbark.target.ControlledCollarTarget;
import fi.brinotra.bbark.target.MarkerTarget;
import fi.brinotra.bbark.target.MobileTarget;
import fi.brinotra.bbark.target.MptpListener;
import fi.brinotra.bbark.target.MptpTarget;
import fi.brinotra.bbark.target.TargetBase;
import fi.brinotra.bbark.target.TargetFolder;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.target.TrackDataPoint;
import fi.brinotra.bbark.target.TrackerTarget;
import fi.brinotra.bbark.target.UserTarget;
import fi.brinotra.bbark.team.Team;
import fi.brinotra.bbark.team.TeamsManager;
import fi.brinotra.bbark.util.BBarkActivity;
import fi.brinotra.bbark.util.FileStorage;
import fi.brinotra.bbark.util.MptpMessage;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Snacker;
import fi.brinotra.bbark.util.UndoTicket;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.mapview.GeoCoordinate;
import fi.brinotra.mapview.GeoCoordinateCollection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Each instance serves one target and one host screen. When a fragment is given, activities are
 * started through it so that their results come back to the fragment; otherwise they go through
 * the activity.
 */
class TargetActionHandler {

	/**
	 * Request code that ConfirmCallDialog uses for the CALL_PHONE request;
	 * onRequestPermissionsResult only acts on this code.
	 */
	private static final int PERMISSION_QUERY_CALL = 101;
	private static final int PERMISSION_QUERY_RECEIVE_SMS = 102;

	/**
	 * Result codes for activities started with startActivityForResult, so the host can tell the
	 * archives screen apart from the new-marker editor.
	 */
	static final int REQUEST_ARCHIVES = 21;
	static final int REQUEST_NEW_TARGET = 22;

	private final Activity activity;
	private final Fragment fragment;
	private final TargetBase target;
	/**
	 * When true, the edit (settings) item is hidden in createMenu.
	 */
	private final boolean hideSettings;

	TargetActionHandler(Activity activity, TargetBase target) {
		this.activity = activity;
		this.fragment = null;
		this.target = target;
		this.hideSettings = false;
	}

	TargetActionHandler(Activity activity, TargetBase target, boolean hideSettings) {
		this.activity = activity;
		this.fragment = null;
		this.target = target;
		this.hideSettings = hideSettings;
	}

	/**
	 * The activity is read from the fragment once, here, so the fragment must already be attached;
	 * a detached fragment yields a null activity for every later call.
	 */
	TargetActionHandler(Fragment fragment, TargetBase target) {
		this.activity = fragment.getActivity();
		this.fragment = fragment;
		this.target = target;
		this.hideSettings = false;
	}

	TargetActionHandler(Fragment fragment, TargetBase target, boolean hideSettings) {
		this.activity = fragment.getActivity();
		this.fragment = fragment;
		this.target = target;
		this.hideSettings = hideSettings;
	}

	/**
	 * The target may be null. Every visibility and enabled rule below checks for null first, so a
	 * null target leaves the type-specific items hidden and the remaining ones disabled. The item
	 * count n is taken right after inflating so that the icon loop covers every inflated item.
	 */
	void createMenu(Menu menu) {
		activity.getMenuInflater().inflate(R.menu.target_details, menu);
		int n = menu.size();
		menu.findItem(R.id.action_mptp).setVisible(target != null && target instanceof MptpTarget);
		// Calling needs a MobileTarget with a phone number that is not the user's own target.
		menu.findItem(R.id.action_call).setEnabled(target != null && target instanceof MobileTarget && !(target instanceof UserTarget) && ((MobileTarget) target).getPhoneNumber() != null);
		menu.findItem(R.id.action_edit).setVisible(!hideSettings);
		menu.findItem(R.id.action_edit).setEnabled(target != null && !(target instanceof MarkerTarget && ((MarkerTarget) target).isReadOnly()));
		// Sharing needs a known position, except for folders, which are allowed without one.
		menu.findItem(R.id.action_share).setEnabled(target != null && ((target.getPosition() != null && !target.getPosition().isUnknown()) || target instanceof TargetFolder));
		menu.findItem(R.id.action_delete).setEnabled(target != null && !(target instanceof UserTarget) && !(target instanceof MarkerTarget && ((MarkerTarget) target).isReadOnly()));
		menu.findItem(R.id.action_messages).setVisible(target != null && target instanceof CollarTarget && !(target instanceof MptpTarget));
		menu.findItem(R.id.action_archives).setVisible(target != null && target instanceof MobileTarget && !(target instanceof MptpTarget) && !(target instanceof TrackerTarget));
		menu.findItem(R.id.action_aux_mptp).setVisible(target != null && target instanceof CollarTarget && !(target instanceof MptpTarget));
		menu.findItem(R.id.action_reset_odo).setVisible(target != null && (target instanceof UserTarget || target instanceof ControlledCollarTarget));
		menu.findItem(R.id.action_reset_track).setVisible(target != null && (target instanceof UserTarget || target instanceof ControlledCollarTarget || target instanceof MptpTarget || target instanceof TrackerTarget));

		// Enabled and disabled items get different tints, so an item's enabled state must be set
		// before this loop reads it.
		int enabledColor = ContextCompat.getColor(activity, R.color.colorForeground);
		int disabledColor = ContextCompat.getColor(activity, R.color.colorDisabled);

		for (int i = 0; i < n; ++i) {
			MenuItem mi = menu.getItem(i);
			// Only ids listed in menuIcons get a tinted icon; the value 0 means no entry, and that
			// item's icon is left as inflated.
			int iconResource = menuIcons.get(mi.getItemId(), 0);

			if (iconResource != 0) {
				Drawable d = AppCompatDrawableManager.get().getDrawable(activity, iconResource);
				// mutate() gives this drawable its own state, so the color filter does not tint
				// other uses of the same resource.
				d.mutate().setColorFilter(menu.getItem(i).isEnabled() ? enabledColor : disabledColor, PorterDuff.Mode.SRC_ATOP);
				mi.setIcon(d);
			}
		}
	}

	/**
	 * The call is started on the UI thread and uses the target's own phone number. An empty
	 * grantResults array means the request was cancelled, and then nothing happens.
	 */
	void onRequestPermissionsResult(int requestCode, String permissions[], final int[] grantResults) {
		if (requestCode == PERMISSION_QUERY_CALL) {
			App.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						if (target instanceof MobileTarget) {
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ((MobileTarget) target).getPhoneNumber()));
							try {
								if (fragment != null) {
									fragment.startActivity(intent);
								} else {
									activity.startActivity(intent);
								}
							} catch (ActivityNotFoundException e) {
								Snacker.shortSnack(R.string.call_failed);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Sends plain text through the system chooser. The share-position and view-link callbacks use
	 * it once their transactions return a URL.
	 */
	private void shareText(String text) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.setType("text/plain");
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_to)));
	}

	/**
	 * Returns true only for the call, edit, share, delete, archives and messages cases. The MPTP
	 * and reset cases do their work but leave ret false.
	 */
	boolean menuItemSelected(MenuItem item) {
		boolean ret = false;

		switch (item.getItemId()) {
			case R.id.action_mptp:
			case R.id.action_aux_mptp:
				// MPTP needs a BBarkActivity to send the SMS. The clipboard listener is set up
				// before the request SMS goes out, so the reply can be caught.
				if (activity instanceof BBarkActivity) {
					if (target instanceof MobileTarget) {
						new AlertDialog.Builder(activity).setMessage(R.string.mptp_instructions).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MptpListener.setupClipboardListener(activity, target);
								((BBarkActivity) activity).sendSms(((MobileTarget) target).getPhoneNumber(), MptpMessage.REQUEST);
							}
						}).create().show();
					}
				}
				break;
			case R.id.action_call:
				if (target instanceof MobileTarget) {
					// Only the number goes into the dialog. Permission handling and the actual
					// call happen inside ConfirmCallDialog.
					ConfirmCallDialog.newInstance(((MobileTarget) target).getPhoneNumber()).show(activity.getFragmentManager(), "dialogCall");
				}
				ret = true;
				break;
			case R.id.action_edit: {
				Intent intent = new Intent(activity, EditTargetActivity.class);
				intent.putExtra("target", target.getUUID().toString());

				if (fragment != null) {
					fragment.startActivity(intent);
				} else {
					activity.startActivity(intent);
				}

				ret = true;
			}
			break;
			case R.id.action_share:
				// Builds the list of share choices that apply to this target, in display order.
				// For example, a marker from the cloud source, with the user as author in two
				// teams, gets server, team, team, position (if known) and GPX.
				ArrayList<ShareOption> options = new ArrayList<>();

				if (target instanceof ControlledCollarTarget) {
					options.add(new ShareOption(R.string.share_view));
				}

				// Server and team publishing are offered only for cloud markers, and only for
				// teams where the user is an author.
				if (target instanceof MarkerTarget && Util.equal(target.getSource(), "CLOUD")) {
					options.add(new ShareOption(R.string.share_to_server));

					for (Team t : TeamsManager.getInstance().getTeams()) {
						if (t.amAuthor()) {
							options.add(new ShareOption(R.string.share_to_team, t));
						}
					}
				}

				// Unsharing is offered for the marker's current team, whatever the marker's
				// source.
				if (target instanceof MarkerTarget) {
					Team targetTeam = ((MarkerTarget) target).getTeam();

					if (targetTeam != null && targetTeam.amAuthor()) {
						options.add(new ShareOption(R.string.unshare_from_team, targetTeam));
					}
				}

				if (target.getPosition() != null && !target.getPosition().isUnknown()) {
					options.add(new ShareOption(R.string.share_position));
				}

				if (target instanceof MobileTarget) {
					options.add(new ShareOption(R.string.share_position_mptp));
				}

				if (target instanceof MarkerTarget) {
					options.add(new ShareOption(R.string.share_as_gpx));
				}

				if (target instanceof MobileTarget) {
					options.add(new ShareOption(R.string.share_track_as_gpx));
					options.add(new ShareOption(R.string.share_track_as_marker));
				}

				// Nothing applies, so no dialog is shown, but the item still counts as handled.
				if (options.isEmpty()) {
					ret = true;
					break;
				}

				// One listener serves both paths: a direct call with a null dialog when there is a
				// single option, and the choice dialog's click otherwise. which indexes into
				// options.
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The string resource id works both as the label and as the key for this
						// switch.
						switch (options.get(which).rid) {
							case R.string.unshare_from_team: {
								if (target instanceof MarkerTarget) {
									final MarkerTarget markerTarget = (MarkerTarget) target;
									final Team targetTeam = options.get(which).team;
									// Recalls the marker on the server first. Only after success
									// is the marker detached locally by moving it to a null team.
									new RecallMarkerFromTeamTransaction(targetTeam, markerTarget) {
										@Override
										protected void onPostExecute(SimpleResult simpleResult) {
											if (simpleResult != null && simpleResult.isSuccessful()) {
												markerTarget.moveToTeam(null);
												Snacker.longSnack(String.format(activity.getString(R.string.marker_unshared_team), targetTeam.getName()));
											} else {
												Snacker.shortSnack(R.string.marker_share_failed);
											}
										}
									}.execute();
								}
							}
							break;
							case R.string.share_to_server: {
								if (target instanceof MarkerTarget) {
									MarkerTarget markerTarget = (MarkerTarget) target;
									String shareToken = markerTarget.getShareToken();

									// A marker that already has a share token just shows it again,
									// with no new transaction.
									if (shareToken != null && !shareToken.isEmpty()) {
										Snacker.shortSnack(String.format(App.getInstance().getString(R.string.marker_shared), shareToken));
									} else {
										new ShareMarkerTransaction(markerTarget) {
											@Override
											protected void onPostExecute(MarkerData markerData) {
												// The returned token is stored on the marker, so the
												// next share shows it without a server call.
												if (markerData != null && markerData.shareToken != null && !markerData.shareToken.isEmpty()) {
													((MarkerTarget) target).setShareToken(markerData.shareToken);
													Snacker.longSnack(String.format(App.getInstance().getString(R.string.marker_shared), markerData.shareToken));
												} else {
													Snacker.shortSnack(R.string.marker_share_failed);
												}
											}
										}.execute();
									}
								}
							}
							break;
							case R.string.share_to_team: {
								if (target instanceof MarkerTarget) {
									final MarkerTarget markerTarget = (MarkerTarget) target;
									final Team targetTeam = options.get(which).team;
									// Publishes to the chosen team, then moves the marker into
									// that team locally only if the server reports success.
									new PublishMarkerToTeamTransaction(targetTeam, markerTarget) {
										@Override
										protected void onPostExecute(SimpleResult simpleResult) {
											if (simpleResult != null && simpleResult.isSuccessful()) {
												markerTarget.moveToTeam(targetTeam);
												Snacker.longSnack(String.format(activity.getString(R.string.marker_shared_team), targetTeam.getName()));
											} else {
												Snacker.shortSnack(R.string.marker_share_failed);
											}
										}
									}.execute();
								}
							}
							break;
							case R.string.share_position: {
								CreateMapLinkTransaction task = new CreateMapLinkTransaction(target.getPosition(), target.getName(), null) {
									@Override
									protected void onPostExecute(ResultWithUrl s) {
										// Sharing happens only if the map-link transaction
										// returned a URL; failure is silent.
										if (s != null && s.url != null) {
											shareText(target.getName() + " – " + s.url);
										}
									}
								};
								task.execute();
							}
							break;
							case R.string.share_position_mptp: {
								// The message is built from the latest track point for mobile
								// targets, and from the plain position otherwise.
								MptpMessage mptp = target instanceof MobileTarget ? new MptpMessage(((MobileTarget) target).getLatest()) : new MptpMessage((GeoCoordinate) target.getPosition());
								shareText(mptp.toString());
							}
							break;
							case R.string.share_as_gpx:
							case R.string.share_track_as_gpx:
								// Both GPX options write to the same fixed file name in the
								// sharing directory, so each export overwrites the last one.
								File f = new File(FileStorage.getSharingDirectory(activity), "bbark.gpx");
								OutputStreamWriter writer = null;
								boolean saved = false;
								try {
									writer = new OutputStreamWriter(new FileOutputStream(f), Util.UTF_8.newEncoder());
									target.writeGpx(writer);
									saved = true;
								} catch (IOException e) {
									// The file is not shared if it could not be written
								} finally {
									try {
										if (writer != null) {
											writer.close();
										}
									} catch (IOException e) {
										// A failed close may leave the file incomplete, so it
										// counts as not saved and is not shared.
										saved = false;
									}
								}

								if (saved) {
									Intent intent = new Intent();
									intent.setAction(Intent.ACTION_SEND);

									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
										intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "com.b-bark.fileprovider", f));
									} else {
										intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
									}

									intent.putExtra(Intent.EXTRA_SUBJECT, target.getName() + ".gpx");
									intent.putExtra(Intent.EXTRA_TEXT, String.format(activity.getString(R.string.share_saved_from_bbark), target.getName()));
									intent.setType("application/gpx+xml");
									activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.save_gpx_to)));
								}
								break;
							case R.string.share_track_as_marker:
								if (target instanceof MobileTarget) {
									Intent trackMarkerIntent = new Intent(activity, EditTargetActivity.class);
									trackMarkerIntent.putExtra("newTarget", "LINE");
									int k = 0;
									GeoCoordinateCollection track = ((MobileTarget) target).getTrack();
									// Flattens the track into alternating latitude and longitude
									// values. A 3-point track gives 6 values: lat0, lon0, lat1,
									// lon1, lat2, lon2. The editor opens as a new LINE marker with
									// these points.
									double[] points = new double[track.size() * 2];

									for (GeoCoordinate point : track) {
										points[k++] = point.getLatitude();
										points[k++] = point.getLongitude();
									}

									trackMarkerIntent.putExtra("points", points);

									if (fragment != null) {
										fragment.startActivityForResult(trackMarkerIntent, REQUEST_NEW_TARGET);
									} else {
										activity.startActivityForResult(trackMarkerIntent, REQUEST_NEW_TARGET);
									}
								}
								break;
							case R.string.share_view:
								if (target instanceof ControlledCollarTarget) {
									// SHARE_VIEW_EXPIRY holds triples, so n counts the choices.
									// Each label is the count followed by the plural unit for that
									// count, for example 3 with the days plural.
									int n = SHARE_VIEW_EXPIRY.length / 3;
									String[] options = new String[n];

									for (int i = 0; i < n; ++i) {
										options[i] = String.valueOf(SHARE_VIEW_EXPIRY[3 * i] + " " + activity.getResources().getQuantityString(SHARE_VIEW_EXPIRY[3 * i + 2], SHARE_VIEW_EXPIRY[3 * i]));
									}

									new AlertDialog.Builder(activity).setTitle(R.string.share_view_expiry).setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if (which >= 0) {
												// offset points at the hours-per-unit field of the
												// chosen triple, and offset - 1 at its count.
												int offset = which * 3 + 1;

												if (offset < SHARE_VIEW_EXPIRY.length) {
													// Count times hours-per-unit, converted to
													// milliseconds. The 1000L keeps the last step in
													// long arithmetic. Choice 4 gives 1 * 24 * 60 * 60 *
													// 1000 = 86,400,000 ms; 4 weeks gives 4 * 168 * 3600
													// * 1000 = 2,419,200,000 ms.
													long expiry = SHARE_VIEW_EXPIRY[offset - 1] * SHARE_VIEW_EXPIRY[offset] * 60 * 60 * 1000L;

													new FetchFollowerToken((ControlledCollarTarget) target, expiry) {
														@Override
														protected void onPostExecute(ResultWithUrl s) {
															if (s != null && s.url != null) {
																shareText(target.getName() + " – " + s.url);
															}
														}
													}.execute();
												}
											}

											dialog.dismiss();
										}
									}).setNegativeButton(android.R.string.cancel, null).create().show();
								}
								break;
							default:
								break;
						}

						// dialog is null when a single option was run directly with no dialog
						// shown.
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				};

				// A single option skips the choice dialog. Team options format the team name into
				// their label.
				if (options.size() == 1) {
					listener.onClick(null, 0);
				} else {
					int n = options.size();
					String[] names = new String[n];

					for (int i = 0; i < n; ++i) {
						if (options.get(i).team != null) {
							names[i] = String.format(activity.getString(options.get(i).rid), options.get(i).team.getName());
						} else {
							names[i] = activity.getString(options.get(i).rid);
						}
					}

					new AlertDialog.Builder(activity).setTitle(R.string.share_what).setSingleChoiceItems(names, -1, listener).setNegativeButton(android.R.string.cancel, null).create().show();
				}

				ret = true;
				break;
			case R.id.action_delete:
				DialogInterface.OnClickListener confirmAction = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// removeTarget returns an undo ticket, which the snack's undo action uses.
						// A null ticket means no snack is shown.
						final UndoTicket undo = TargetManager.getInstance().removeTarget(target, true);

						if (undo != null) {
							// The snack is posted 100 ms later through a Handler on the current
							// thread's looper, not shown at once.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									Snacker.shortSnack(String.format(Locale.getDefault(), App.getInstance().getString(R.string.message_target_deleted), target.getName()), App.getInstance().getString(R.string.action_undo), new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											undo.undo();
										}
									});
								}
							}, 100L);
						}
					}
				};

				// Confirmation is asked when either the easy-UI or the confirm-delete setting is
				// on. Otherwise the delete runs at once with a null dialog.
				if (Settings.getInstance().easyUi.get() || Settings.getInstance().confirmDeleteTarget.get()) {
					new AlertDialog.Builder(activity).setMessage(R.string.confirm_delete_target).setNegativeButton(android.R.string.cancel, null).setPositiveButton(R.string.action_delete, confirmAction).create().show();
				} else {
					confirmAction.onClick(null, 0);
				}

				ret = true;
				break;
			case R.id.action_reset_track:
				new AlertDialog.Builder(activity).setMessage(R.string.target_details_reset_confirm).setNegativeButton(android.R.string.cancel, null).setPositiveButton(R.string.action_reset, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cloud targets, and the user's own target when the license is valid and
						// the phone is verified, reset on the server first. The local track is
						// cleared only when the server returns SUCCESS. Any other target is
						// cleared locally right away.
						if (target.getSource().equals("CLOUD") || (target instanceof UserTarget && LicenseManager.getInstance().isLicenseValid() && !LicenseManager.getInstance().isPhoneVerificationNeeded())) {
							new ResetTrackTransaction((MobileTarget) target) {
								@Override
								protected void onPostExecute(SimpleResult simpleResult) {
									if (simpleResult != null && Util.equal(simpleResult.getStatus(), "SUCCESS")) {
										((MobileTarget) target).resetTrack();
									}
								}
							}.execute();
						} else {
							((MobileTarget) target).resetTrack();
						}
					}
				}).create().show();
				break;
			case R.id.action_reset_odo:
				if (target instanceof MobileTarget) {
					final TrackDataPoint latestPoint = ((MobileTarget) target).getLatest();

					if (latestPoint != null) {
						// The current odometer reading becomes the new zero, so the displayed
						// distance restarts from there. A target with no latest point is left
						// unchanged.
						final double reset = latestPoint.getOdometer();

						// The user's own target without a valid license or phone verification
						// resets only locally.
						if (target instanceof UserTarget && (!LicenseManager.getInstance().isLicenseValid() || LicenseManager.getInstance().isPhoneVerificationNeeded())) {
							((MobileTarget) target).setOdometerZero(reset);
						} else {
							new ResetOdometerTransaction((MobileTarget) target, reset) {
								@Override
								protected void onPostExecute(SimpleResult simpleResult) {
									// Because && binds before ||, the local zero is applied when
									// the server succeeds, and for the user's own target in every
									// case.
									if (simpleResult != null && simpleResult.isSuccessful() || target instanceof UserTarget) {
										((MobileTarget) target).setOdometerZero(reset);
									}
								}
							}.execute();
						}
					}
				}
				break;
			case R.id.action_archives: {
				Intent intent = new Intent(activity, TargetArchivesActivity.class);
				intent.putExtra("target", target.getUUID().toString());

				if (fragment != null) {
					fragment.startActivityForResult(intent, REQUEST_ARCHIVES);
				} else {
					activity.startActivityForResult(intent, REQUEST_ARCHIVES);
				}

				ret = true;
			}
			break;
			case R.id.action_messages: {
				Intent intent = new Intent(activity, ConversationActivity.class);
				intent.putExtra("target", target.getUUID().toString());

				if (fragment != null) {
					fragment.startActivity(intent);
				} else {
					activity.startActivity(intent);
				}

				ret = true;
			}
			break;
			default:
				break;
		}

		return ret;
	}

	/**
	 * One share choice. rid is the label's string resource and the dispatch key; team is set only
	 * for publish and unshare options and is formatted into the label.
	 */
	private static class ShareOption {
		int rid;
		Team team;

		ShareOption(int rid) {
			this.rid = rid;
			this.team = null;
		}

		ShareOption(int rid, Team team) {
			this.rid = rid;
			this.team = team;
		}
	}

	/**
	 * The number goes through the arguments Bundle so it survives the framework recreating the
	 * dialog. Recreation needs a public static class.
	 */
	public static class ConfirmCallDialog extends DialogFragment {
		static ConfirmCallDialog newInstance(String tel) {
			ConfirmCallDialog ccd = new ConfirmCallDialog();
			Bundle args = new Bundle();

			args.putString("tel", tel);
			ccd.setArguments(args);

			return ccd;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final String tel = getArguments().getString("tel");

			return new AlertDialog.Builder(getActivity()).setMessage(String.format(Locale.getDefault(), getString(R.string.confirm_call), tel)).setPositiveButton(R.string.action_call, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE);

					// With the permission already held, the call starts at once. Otherwise the
					// request goes to the activity, and the call is then made in the handler's
					// onRequestPermissionsResult.
					if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Snacker.shortSnack(R.string.call_failed);
						}
					} else {
						ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_QUERY_CALL);
					}
				}
			}).setNegativeButton(android.R.string.cancel, null).create();
		}
	}

	/**
	 * Triples of count, hours per unit and plural resource for the follower-link expiry choices:
	 * hours, days and weeks in nine steps from 1 hour to 4 weeks.
	 */
	private static final int[] SHARE_VIEW_EXPIRY = {1, 1, R.plurals.unit_hours_full,
			2, 1, R.plurals.unit_hours_full,
			6, 1, R.plurals.unit_hours_full,
			12, 1, R.plurals.unit_hours_full,
			1, 24, R.plurals.unit_days,
			3, 24, R.plurals.unit_days,
			1, 168, R.plurals.unit_weeks,
			2, 168, R.plurals.unit_weeks,
			4, 168, R.plurals.unit_weeks};

	/**
	 * Maps menu item ids to icons tinted in createMenu. Items with no entry keep their inflated
	 * icon.
	 */
	private static final SparseIntArray menuIcons = new SparseIntArray();

	static {
		menuIcons.append(R.id.action_mptp, R.drawable.ic_add_location_black_24dp);
		menuIcons.append(R.id.action_call, R.drawable.ic_call_black_24dp);
		menuIcons.append(R.id.action_edit, R.drawable.ic_settings_black_24dp);
		menuIcons.append(R.id.action_share, R.drawable.ic_share_black_24dp);
		menuIcons.append(R.id.action_delete, R.drawable.ic_delete_black_24dp);
	}
}
