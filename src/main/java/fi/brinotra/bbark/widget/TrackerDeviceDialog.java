/*
 * Asks for a share name and a password in an alert dialog and passes both strings to the host,
 * which must implement TrackerDetailsListener. newInstance stores the string resource ids for the
 * message and both buttons as arguments, and onCreateDialog reads them back. onAttach casts the
 * host to the listener before the dialog is built, so the positive button can call it.
 */
package fi.brinotra.bbark.widget;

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
import fi.brinotra.bbark.util.Util;

public class TrackerDeviceDialog extends DialogFragment {

  private EditText editShareName;
  private EditText editPassword;
  private TrackerDetailsListener listener;

  /**
   * All three parameters are string resource ids; storing them as arguments lets onCreateDialog
   * read them again when the fragment is recreated.
   */
  public static TrackerDeviceDialog newInstance(int msg, int pos, int neg) {
    Bundle args = new Bundle();
    args.putInt("message", msg);
    args.putInt("positive", pos);
    args.putInt("negative", neg);
    TrackerDeviceDialog dlg = new TrackerDeviceDialog();
    dlg.setArguments(args);
    return dlg;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    LinearLayout contents = new LinearLayout(getActivity());
    contents.setOrientation(LinearLayout.VERTICAL);
    contents.setPadding((int)Util.dpToPx(10), 0, (int)Util.dpToPx(10), 0);
    editShareName = new EditText(getActivity());
    LinearLayout.LayoutParams fillParams =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    editShareName.setLayoutParams(fillParams);
    editShareName.setMaxLines(1);
    editShareName.setInputType(InputType.TYPE_CLASS_TEXT);
    editShareName.setHint(R.string.hint_tracker_sharename);
    editShareName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        // Showing the keyboard is posted so it runs after the focus change completes; the null
        // check skips it if the fragment has already been detached by then.
        editShareName.post(new Runnable() {
          @Override
          public void run() {
            Activity act =getActivity();
            if (act != null) {
              InputMethodManager imm = (InputMethodManager) act.getSystemService(
                  Activity.INPUT_METHOD_SERVICE);
              imm.showSoftInput(editShareName, InputMethodManager.SHOW_IMPLICIT);
            }
          }
        });
      }
    });
    editPassword = new EditText(getActivity());
    editPassword.setLayoutParams(fillParams);
    editPassword.setMaxLines(1);
    editPassword.setInputType(InputType.TYPE_CLASS_TEXT);
    editPassword.setHint(R.string.hint_tracker_password);
    contents.addView(editShareName);
    contents.addView(editPassword);
    LinearLayout test = new LinearLayout(getActivity());
    test.setOrientation(LinearLayout.HORIZONTAL);
    AlertDialog dlg = new AlertDialog.Builder(getActivity())
        .setMessage(getArguments().getInt("message"))
        .setView(contents)
        .setPositiveButton(getArguments().getInt("positive"), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Pressing the positive button forwards both fields as typed, including empty strings.
            listener.onDetailsEntered(editShareName.getText().toString(), editPassword.getText().toString());
          }
        })
        .setNegativeButton(getArguments().getInt("negative"), null)
        .create();
    // Focus goes to the share-name field first, and its focus listener brings up the keyboard.
    editShareName.requestFocus();
    return dlg;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // A host that does not implement TrackerDetailsListener fails here with a RuntimeException,
    // when the fragment is attached rather than when the button is pressed.
    try {
      listener = (TrackerDetailsListener)context;
    } catch (ClassCastException e) {
      throw new RuntimeException("Activity must implement TrackerDetailsListener!");
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      listener = (TrackerDetailsListener)activity;
    } catch (ClassCastException e) {
      throw new RuntimeException("Activity must implement TrackerDetailsListener!");
    }
  }

  public interface TrackerDetailsListener {
    public void onDetailsEntered(String shareName, String password);
  }

}
