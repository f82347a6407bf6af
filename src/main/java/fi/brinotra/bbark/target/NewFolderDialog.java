/*
 * Dialog fragment that asks for a folder name and creates the folder through TargetManager. The
 * text field is built in code inside a padded horizontal layout. On OK, a non-empty name and the
 * optional team stored in the fragment arguments go to newFolder. The new folder is handed to the
 * hosting activity, which must implement FolderListener.
 */
package fi.brinotra.bbark.target;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.team.Team;
import fi.brinotra.bbark.team.TeamsManager;
import fi.brinotra.bbark.util.Util;

import java.util.UUID;

public class NewFolderDialog extends DialogFragment {
	public interface FolderListener {
		void onFolderCreated(TargetFolder folder);
	}

	EditText edit;
	FolderListener listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LinearLayout builderLayout = new LinearLayout(getActivity());
		builderLayout.setOrientation(LinearLayout.HORIZONTAL);
		builderLayout.setPadding((int) Util.dpToPx(10), 0, (int) Util.dpToPx(10), 0);

		edit = new EditText(getActivity());
		edit.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		edit.setMaxLines(1);
		edit.setInputType(InputType.TYPE_CLASS_TEXT);
		edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Showing the soft keyboard is posted so it runs after the focus change has been
				// handled. It is requested both when focus is gained and when it is lost.
				edit.post(new Runnable() {
					@Override
					public void run() {
						InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
					}
				});
			}
		});

		builderLayout.addView(edit);

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setMessage(R.string.name_for_new_folder)
				.setView(builderLayout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						String name = edit.getText().toString();
						// An empty name creates nothing, but the dialog still closes because
						// AlertDialog buttons dismiss it.
						if (name.isEmpty())
							return;
						Team team = null;
						Bundle args = getArguments();
						if (args != null) {
							String teamString = args.getString("team");
							// A team string that is not a valid UUID is ignored, and the folder is
							// then created with a null team.
							if (teamString != null) {
								try {
									team = TeamsManager.getInstance().getTeam(UUID.fromString(teamString));
								} catch (IllegalArgumentException ignored) {}
							}
						}
						listener.onFolderCreated(TargetManager.getInstance().newFolder(name, team));
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();

		// Focus is requested here and again in onResume, so the focus listener can bring up the
		// keyboard.
		edit.requestFocus();
		return dialog;
	}

	public static NewFolderDialog newInstance() {
		NewFolderDialog fragment = new NewFolderDialog();
		return fragment;
	}

	/**
	 * The team is kept in the arguments as its UUID string, which the framework restores with the
	 * fragment. A null team leaves the arguments unset, the same as newInstance().
	 */
	public static NewFolderDialog newInstance(Team team) {
		NewFolderDialog fragment = new NewFolderDialog();
		if (team != null) {
			Bundle args = new Bundle();
			args.putString("team", team.getUUID().toString());
			fragment.setArguments(args);
		}
		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (edit != null) {
			edit.requestFocus();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			listener = (FolderListener) context;
		}
		catch (ClassCastException e) {
			throw new RuntimeException("Activity must implement FolderListener!");
		}
	}

	/**
	 * Older platforms call only this overload and newer ones call the Context version, so listener
	 * is set either way. A host that is not a FolderListener fails at attach rather than when OK
	 * is pressed.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (FolderListener) activity;
		}
		catch (ClassCastException e) {
			throw new RuntimeException("Activity must implement FolderListener!");
		}
	}
}
