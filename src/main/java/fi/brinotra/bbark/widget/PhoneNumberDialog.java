/*
 * A dialog fragment that asks for a phone number in a single-line field beside a button that opens
 * PhoneNumberChooserActivity. The chooser's returned "number" extra is copied into the field.
 * Message and button labels are string resource ids carried in the argument bundle from
 * newInstance. The positive button hands the field's text to the host activity, which must
 * implement PhoneNumberListener or attaching throws.
 */
package fi.brinotra.bbark.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.util.Util;

/**
 * A dialog to read the phone number from
 */

public class PhoneNumberDialog extends DialogFragment {
    /**
     * Request code that onActivityResult uses to recognise the chooser's reply.
     */
    private static final int ACTIVITY_CHOOSER =11;

    private PhoneNumberListener listener;

    private EditText edit;
    private AppCompatImageButton browse;

    /**
     * The ids go into the argument bundle rather than fields, so onCreateDialog can read them back
     * even after the fragment is recreated.
     */
    public static PhoneNumberDialog newInstance(int title, int positive, int negative){
        Bundle args=new Bundle();
        args.putInt("message",title);
        args.putInt("positive",positive);
        args.putInt("negative",negative);
        PhoneNumberDialog dialog=new PhoneNumberDialog();
        dialog.setArguments(args);
        return dialog;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout=new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // 10 dp of horizontal padding on each side, converted to pixels.
        layout.setPadding((int)Util.dpToPx(10),0,(int)Util.dpToPx(10),0);

        edit=new EditText(getActivity());
        // A width of 0 with weight 1 lets the field take all the width the browse button leaves.
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight=1;
        edit.setLayoutParams(params);
        edit.setMaxLines(1);
        edit.setInputType(InputType.TYPE_CLASS_PHONE);
        // On any focus change the keyboard is requested on a later pass of the message queue. The
        // null activity check skips this once the fragment is detached.
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                edit.post(new Runnable() {
                    @Override
                    public void run() {
                        Activity a = getActivity();
                        if(a!=null) {
                            InputMethodManager imm = (InputMethodManager) a
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                });
            }
        });

        browse=new AppCompatImageButton(getActivity());
        browse.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        browse.setImageResource(R.drawable.ic_contacts_black_24dp);
        browse.setColorFilter(ContextCompat.getColor(getActivity(),R.color.colorForeground));

        layout.addView(edit);
        layout.addView(browse);

        browse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started from the fragment, so the result arrives in this fragment's
                // onActivityResult.
                startActivityForResult(new Intent(getActivity(),PhoneNumberChooserActivity.class),
                        ACTIVITY_CHOOSER);
            }
        });

        AlertDialog dialog= new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getInt("message"))
                .setView(layout)
                .setPositiveButton(getArguments().getInt("positive"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPhoneNumberEntered(edit.getText().toString());
                    }
                })
                .setNegativeButton(getArguments().getInt("negative"),null)
                .create();
        // Focusing the field fires the focus listener, which asks for the keyboard.
        edit.requestFocus();
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            case ACTIVITY_CHOOSER:
                // With no data, such as when the chooser is left with back, the field is left
                // unchanged. Only a non-null number replaces the text.
                if(data==null) return;
                String number=data.getStringExtra("number");
                if(number!=null) edit.setText(number);
                break;
            default:
                super.onActivityResult(requestCode,resultCode,data);
        }
    }

    /**
     * Both attach overloads, Context and Activity, store the host as the listener. Each throws a
     * RuntimeException when the host lacks the interface, so onClick can call listener directly.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try{
            listener=(PhoneNumberListener) context;
        } catch (ClassCastException e){
            throw new RuntimeException("Activity must implement PhoneNumberListener!");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            listener=(PhoneNumberListener) activity;
        } catch (ClassCastException e){
            throw new RuntimeException("Activity must implement PhoneNumberListener!");
        }
    }

    public interface PhoneNumberListener {
        void onPhoneNumberEntered(String number);
    }
}
