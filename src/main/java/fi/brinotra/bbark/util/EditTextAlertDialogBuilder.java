/*
 * Builds an AlertDialog whose content is one EditText, with button callbacks that receive the
 * typed text and can keep the dialog open. The overridden setters only forward to
 * AlertDialog.Builder and return this builder, so chained calls keep the subclass type. The
 * text-aware button setters register a null platform listener and store their callback in a field.
 * create() applies the stored hint, input type and line limit to a new EditText and installs it as
 * the view, then attaches Enter-key, focus and on-show handlers. Text callbacks are wired only in
 * the on-show handler, so they take effect once the dialog is shown.
 */
package fi.brinotra.bbark.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;

public class EditTextAlertDialogBuilder extends AlertDialog.Builder {

	/**
	 * An unset option stays null, and create() then leaves the EditText's own default; the boxed
	 * Integer fields make that distinction possible for the int options.
	 */
	private String hint = null;
	/**
	 * If both hint and hintRes are set, create() applies hintRes second, so the resource hint
	 * wins.
	 */
	private Integer hintRes = null;
	private Integer inputType = null;
	private Integer maxLines = null;

	public EditTextAlertDialogBuilder(Context context) {
		super(context);
	}

	@Override
	public EditTextAlertDialogBuilder setTitle(int titleId) {
		super.setTitle(titleId);
		return this;
	}

	@Override
	public EditTextAlertDialogBuilder setTitle(CharSequence title) {
		super.setTitle(title);
		return this;
	}

	@Override
	public EditTextAlertDialogBuilder setCustomTitle(View customTitleView) {
		super.setCustomTitle(customTitleView);
		return this;
	}

	@Override
	public EditTextAlertDialogBuilder setMessage(int messageId) {
		super.setMessage(messageId);
		return this;
	}

	@Override
	public EditTextAlertDialogBuilder setMessage(CharSequence message) {
		super.setMessage(message);
		return this;
	}

	@Override
	public EditTextAlertDialogBuilder setIcon(int iconId) {
		super.setIcon(iconId);
		return this;
	}

	@Override
	public EditTextAlertDialogBuilder setIcon(Drawable icon) {
		super.setIcon(icon);
		return this;
	}

	@Override
	public EditTextAlertDialogBuilder setIconAttribute(int attrId) {
		super.setIconAttribute(attrId);
		return this;
	}

	@Override
	public EditTextAlertDialogBuilder setPositiveButton(int textId,
			DialogInterface.OnClickListener listener) {
		super.setPositiveButton(textId, listener);
		return this;
	}

	@Override
	public EditTextAlertDialogBuilder setPositiveButton(CharSequence text,
			DialogInterface.OnClickListener listener) {
		super.setPositiveButton(text, listener);
		return this;
	}
	
	/**
	 * Replaces the platform listener for the positive button. It stays null unless one of the two
	 * overloads below is called, and while it is null the button keeps the dialog's default click
	 * handling.
	 */
	private OnClickWithTextListener posClickWithText = null;
	public EditTextAlertDialogBuilder setPositiveButton(int textId,
			OnClickWithTextListener listener) {
		// Passing null still makes the builder add the button; the real handler is attached later
		// in the on-show listener inside create().
		super.setPositiveButton(textId, null);
		posClickWithText = listener;
		return this;
	}

	public EditTextAlertDialogBuilder setPositiveButton(CharSequence text,
			OnClickWithTextListener listener) {
		super.setPositiveButton(text, null);
		posClickWithText = listener;
		return this;
	}
	
	/**
	 * The button has no callback, so clicking it only closes the dialog through the platform's
	 * default handling.
	 */
	public EditTextAlertDialogBuilder setPositiveButton(int textId) {
		super.setPositiveButton(textId, null);
		return this;
	}

	public EditTextAlertDialogBuilder setPositiveButton(CharSequence text) {
		super.setPositiveButton(text, null);
		return this;
	}


	@Override
	public EditTextAlertDialogBuilder setNegativeButton(int textId,
			DialogInterface.OnClickListener listener) {
		super.setNegativeButton(textId, listener);
		return this;
	}

	@Override
	public EditTextAlertDialogBuilder setNegativeButton(CharSequence text,
			DialogInterface.OnClickListener listener) {
		super.setNegativeButton(text, listener);
		return this;
	}
	
	/**
	 * Replaces the platform listener for the negative button in the same way as posClickWithText.
	 */
	private OnClickWithTextListener negClickWithText = null;
	public EditTextAlertDialogBuilder setNegativeButton(int textId,
			OnClickWithTextListener listener) {
		super.setNegativeButton(textId, null);
		negClickWithText = listener;
		return this;
	}

	public EditTextAlertDialogBuilder setNegativeButton(CharSequence text,
			OnClickWithTextListener listener) {
		super.setNegativeButton(text, null);
		negClickWithText = listener;
		return this;
	}
	
	public EditTextAlertDialogBuilder setNegativeButton(int textId) {
		super.setNegativeButton(textId, null);
		return this;
	}

	public EditTextAlertDialogBuilder setNegativeButton(CharSequence text) {
		super.setNegativeButton(text, null);
		return this;
	}


	@Override
	public EditTextAlertDialogBuilder setNeutralButton(int textId,
			DialogInterface.OnClickListener listener) {
		super.setNeutralButton(textId, listener);
		return this;
	}

	@Override
	public EditTextAlertDialogBuilder setNeutralButton(CharSequence text,
			DialogInterface.OnClickListener listener) {
		super.setNeutralButton(text, listener);
		return this;
	}
	
	/**
	 * Replaces the platform listener for the neutral button in the same way as posClickWithText.
	 */
	private OnClickWithTextListener neuClickWithText = null;
	public EditTextAlertDialogBuilder setNeutralButton(int textId,
			OnClickWithTextListener listener) {
		super.setNeutralButton(textId, null);
		neuClickWithText = listener;
		return this;
	}

	public EditTextAlertDialogBuilder setNeutralButton(CharSequence text,
			OnClickWithTextListener listener) {
		super.setNeutralButton(text, null);
		neuClickWithText = listener;
		return this;
	}

	public EditTextAlertDialogBuilder setNeutralButton(int textId) {
		super.setNeutralButton(textId, null);
		return this;
	}

	public EditTextAlertDialogBuilder setNeutralButton(CharSequence text) {
		super.setNeutralButton(text, null);
		return this;
	}
	
	@Override
	public EditTextAlertDialogBuilder setAdapter(ListAdapter adapter,
			DialogInterface.OnClickListener listener) {
		super.setAdapter(adapter, listener);
		return this;
	}

	@Override
	public EditTextAlertDialogBuilder setCursor(Cursor cursor,
			DialogInterface.OnClickListener listener, String labelColumn) {
		super.setCursor(cursor, listener, labelColumn);
		return this;
	}

	@Override
	public EditTextAlertDialogBuilder setMultiChoiceItems(int itemsId,
			boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
		super.setMultiChoiceItems(itemsId, checkedItems, listener);
		return this;
	}

	@Override
	public EditTextAlertDialogBuilder setMultiChoiceItems(CharSequence[] items,
			boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
		super.setMultiChoiceItems(items, checkedItems, listener);
		return this;
	}

	@Override
	public EditTextAlertDialogBuilder setMultiChoiceItems(Cursor cursor,
			String isCheckedColumn, String labelColumn, DialogInterface.OnMultiChoiceClickListener listener) {
		super.setMultiChoiceItems(cursor, isCheckedColumn, labelColumn, listener);
		return this;
	}

	@Override
	public EditTextAlertDialogBuilder setSingleChoiceItems(int itemsId, int checkedItem, DialogInterface.OnClickListener listener) {
		super.setSingleChoiceItems(itemsId, checkedItem, listener);
		return this;
	}

	@Override
	public EditTextAlertDialogBuilder setSingleChoiceItems(Cursor cursor, int checkedItem, String labelColumn, DialogInterface.OnClickListener listener) {
		super.setSingleChoiceItems(cursor, checkedItem, labelColumn, listener);
		return this;
	}

	@Override
	public EditTextAlertDialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
		super.setSingleChoiceItems(items, checkedItem, listener);
		return this;
	}

	@Override
	public EditTextAlertDialogBuilder setSingleChoiceItems(ListAdapter adapter, int checkedItem,	DialogInterface.OnClickListener listener) {
		super.setSingleChoiceItems(adapter, checkedItem, listener);
		return this;
	}

	@Override
	public EditTextAlertDialogBuilder setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		super.setOnItemSelectedListener(listener);
		return this;
	}


	@Override
	public EditTextAlertDialogBuilder setCancelable(boolean cancelable) {
		super.setCancelable(cancelable);
		return this;
	}

	@Override
	public EditTextAlertDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
		super.setOnCancelListener(onCancelListener);
		return this;
	}

	@Override
	public EditTextAlertDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
		super.setOnDismissListener(onDismissListener);
		return this;
	}

	@Override
	public EditTextAlertDialogBuilder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
		super.setOnKeyListener(onKeyListener);
		return this;
	}

	@Override
	public EditTextAlertDialogBuilder setItems(int itemsId, DialogInterface.OnClickListener listener) {
		super.setItems(itemsId, listener);
		return this;
	}

	@Override
	public EditTextAlertDialogBuilder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
		super.setItems(items, listener);
		return this;
	}

	// Subclass specific
	
	public EditTextAlertDialogBuilder setHint(String hint) {
		this.hint = hint;
		return this;
	}
	
	public EditTextAlertDialogBuilder setHint(int hintRes) {
		this.hintRes = hintRes;
		return this;
	}

	/**
	 * Takes an android.text.InputType value, which is applied unchanged to the EditText.
	 */
	public EditTextAlertDialogBuilder setInputType(int inputType) {
		this.inputType = inputType;
		return this;
	}
	
	public EditTextAlertDialogBuilder setMaxLines(int maxLines) {
		this.maxLines = maxLines;
		return this;
	}

	/**
	 * The dialog's view is always the EditText built in create(), so replacing it is refused with
	 * an unchecked exception.
	 */
	@Override
	public EditTextAlertDialogBuilder setView(int viewId) {
		throw new RuntimeException("Cannot setView on EditTextAlertDialogBuilder");
	}

	@Override
	public EditTextAlertDialogBuilder setView(View view) {
		throw new RuntimeException("Cannot setView on EditTextAlertDialogBuilder");
	}
	
	@Override
	public AlertDialog create() {
		// Each call makes a fresh EditText, so every dialog from the same builder gets its own
		// field and its own handlers.
		final EditText edit = new EditText(getContext());
		{
			// The field fills the dialog's width, and its height follows the text.
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			edit.setLayoutParams(lp);
		}
		
		if (hint != null) {
			edit.setHint(hint);
		}
		if (hintRes != null) {
			edit.setHint((int)hintRes);							
		}
		if (inputType != null) {
			edit.setInputType(inputType);
		}
		if (maxLines != null) {
			edit.setMaxLines(maxLines);
		}
				
		// super is required here because this class's own setView throws.
		super.setView(edit);
		
		// The handlers below close over dlg, so they are attached only after the dialog exists.
		final AlertDialog dlg = super.create();
						
		// An Enter key-down acts like tapping the positive button, and it runs the validation path
		// when a text callback is set. Returning true consumes the key. Key-up and other keys
		// return false and get normal handling.
		edit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN && 
						keyCode == KeyEvent.KEYCODE_ENTER) {
					
					dlg.getButton(AlertDialog.BUTTON_POSITIVE).callOnClick();
					return true;
				}
				return false;
			}
		});
		
		// Any focus change, whether gained or lost, posts a request to show the soft keyboard.
		// Posting defers that request to the field's message queue instead of running it inside
		// the focus callback.
		edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				edit.post(new Runnable() {
					@Override
					public void run() {
						InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
							      Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
					}
				});
			}
		});
		// The buttons are fetched here, after the dialog is shown. Calling setOnShowListener later
		// on the returned dialog replaces this listener, and the text callbacks are then never
		// attached.
		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				if (posClickWithText != null) {
					// Setting the button's own click listener replaces the dialog's default
					// handler, which closes the dialog after every click. The dialog now closes
					// only when validation passes.
					dlg.getButton(DialogInterface.BUTTON_POSITIVE).
						setOnClickListener(new View.OnClickListener() {							
							@Override
							public void onClick(View v) {
								Editable text = edit.getText();
								// A non-null result is an error message. It is shown on the field,
								// focus returns to the field and the dialog stays open. For
								// example, if the callback returns "Name required" for empty text,
								// that message appears on the field. A null result means the text
								// is accepted, so onClick receives the text and the dialog is
								// dismissed.
								CharSequence error = posClickWithText.onValidate(text); 
								if (error != null) {
									edit.setError(error);
									edit.requestFocus();
								} else {
									posClickWithText.onClick(dlg, DialogInterface.BUTTON_POSITIVE, text);														
									dlg.dismiss();
								}
							}
						});
				}
				// The negative button uses the same validate-then-dismiss flow.
				if (negClickWithText != null) {
					dlg.getButton(DialogInterface.BUTTON_NEGATIVE).
						setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Editable text = edit.getText();
								CharSequence error = negClickWithText.onValidate(text); 
								if (error != null) {
									edit.setError(error);
									edit.requestFocus();
								} else {
									negClickWithText.onClick(dlg, DialogInterface.BUTTON_NEGATIVE, text);															
									dlg.dismiss();
								}
							}
						});
				}
				// The neutral button uses the same validate-then-dismiss flow.
				if (neuClickWithText != null) {
					dlg.getButton(DialogInterface.BUTTON_NEUTRAL).
						setOnClickListener(new View.OnClickListener() {							
							@Override
							public void onClick(View v) {
								Editable text = edit.getText();
								CharSequence error = neuClickWithText.onValidate(text); 
								if (error != null) {
									edit.setError(error);
									edit.requestFocus();
								} else {
									neuClickWithText.onClick(dlg, DialogInterface.BUTTON_NEUTRAL, text);														
									dlg.dismiss();
								}
							}
						});
				}
				// When focus moves to the field, the focus listener above runs and asks for the
				// keyboard.
				edit.requestFocus();
			}
		});
				
		return dlg;
	}
	
	/**
	 * Contract for text-aware buttons: onValidate returns null to accept the current text, or a
	 * message to show as the field's error. onClick runs only after the text is accepted, and the
	 * dialog is dismissed right after it returns.
	 */
	public interface OnClickWithTextListener {
		void onClick(DialogInterface dialog, int which, Editable text);
		CharSequence onValidate(Editable text);
	}
}
