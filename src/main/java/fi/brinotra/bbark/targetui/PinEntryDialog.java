/*
 * Asks for a PIN in a dialog fragment and reports the result to the hosting activity, which must
 * implement PinListener. newInstance stores the message resource and the allowNonNumeric flag in
 * the arguments, and onCreateDialog reads them back to build a masked single-line input inside an
 * OK/Cancel dialog. OK passes the typed text to onPinEntered, while the Cancel button or
 * cancelling the dialog calls onPinNotEntered.
 */
package fi.brinotra.bbark.targetui;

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

public class PinEntryDialog extends DialogFragment {
    /**
     * A message of 0 is not stored, which leaves the default PIN prompt in place.
     */
    public static PinEntryDialog newInstance(int message, boolean allowNonNumeric) {
        Bundle args = new Bundle();
        if (message != 0) {
            args.putInt("message", message);
        }
        args.putBoolean("allowNonNumeric", allowNonNumeric);
        PinEntryDialog dialog = new PinEntryDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Set in onAttach from the host activity, and used by every button and cancel path.
     */
    private PinListener listener;

    private int message = R.string.pin_for_target;
    private boolean allowNonNumeric;

    private EditText edit;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // When no message is stored, the field's current value is used as the default, so it
            // stays R.string.pin_for_target.
            message = args.getInt("message", message);
            allowNonNumeric = args.getBoolean("allowNonNumeric", false);
        }

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding((int) Util.dpToPx(10), 0, (int)Util.dpToPx(10), 0);

        edit = new EditText(getActivity());
        edit.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        edit.setMaxLines(1);
        // The text class is used when allowNonNumeric is set; both choices mask the PIN.
        edit.setInputType(allowNonNumeric
                ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                : (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD));
        // Showing the keyboard is posted so that it runs after the focus change; the fragment may
        // be detached by then, so a null activity skips the call.
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                edit.post(new Runnable() {
                    public void run() {
                        Activity activity = getActivity();
                        if (activity != null) {
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                });
            }
        });

        layout.addView(edit);
        AlertDialog dlg = new AlertDialog.Builder(getActivity())
            .setMessage(message)
            .setView(layout)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The text is passed on unchecked, so it may be an empty string.
                    listener.onPinEntered(edit.getText().toString());
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onPinNotEntered();
                }
            })
            .create();
        // Focus is requested before the dialog is shown, and onResume requests it again.
        edit.requestFocus();
        return dlg;
    }

    @Override
    public void onResume() {
        super.onResume();
        // edit is null until onCreateDialog has run.
        if (edit != null) edit.requestFocus();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onPinNotEntered();
    }

    /**
     * A host that does not implement PinListener fails here at once, with a RuntimeException in
     * place of the cast error.
     */
    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        try {
            this.listener = (PinListener) ctx;
        } catch (final ClassCastException e) {
            throw new RuntimeException("Activity must implement PinListener!");
        }
    }

    /**
     * Covers platforms that call only the Activity form; where both forms run, each assigns the
     * same host.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.listener = (PinListener) activity;
        } catch (final ClassCastException e) {
            throw new RuntimeException("Activity must implement PinListener!");
        }
    }

    /**
     * Implemented by the host activity; exactly one of these methods is called for each button
     * choice.
     */
    public interface PinListener {
        void onPinEntered(String pin);
        void onPinNotEntered();
    }
}
