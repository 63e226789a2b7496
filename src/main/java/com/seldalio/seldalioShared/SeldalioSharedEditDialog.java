/*
 * Builds and shows an AlertDialog for editing a short text value, with an optional notes field and
 * an optional home-address checkbox, then reports the entered values to a listener. A caller picks
 * a constructor for the prefilled values, sets the listener and any display flags, and then calls
 * show(), which reads those flags to build the layout. Pressing OK trims the texts and passes them
 * through handleClick() with the position and group position given at construction. The listener
 * must implement the callback interface that matches the showSetHome flag.
 */
package com.seldalio.seldalioShared;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SeldalioSharedEditDialog {
	AlertDialog ad;
	/**
	 * defVal prefills the main field and notes prefills the notes field; hintText is applied to
	 * both fields when notes are shown.
	 */
	String title, hintText = null, msg, defVal, notes;
	Context context;
	/**
	 * groupPosition stays -1 unless the five-argument constructor sets it; both positions are
	 * returned unchanged to the listener.
	 */
	int position, groupPosition = -1;
	EditText editHouseNoFriendlyName, editDriverNotes;
	TextView tvHouseNoFriendlyName, tvDriverNotes, tvSetHome;
	CheckBox chkSetHome;
	EditDialogListener listener;
	LayoutInflater inflator;
	/**
	 * Character limits enforced by the length filters: 30 for the main field and 255 for the
	 * notes.
	 */
	final int MAX_LENGTH = 30, DRIVER_NOTES_MAX_LEN = 255;
	/**
	 * These flags are read only in show(), so they must be set before it is called; later changes
	 * do not affect a dialog already built.
	 */
	boolean _showNotesFields = false, showSetHome = false, setHomeStateChecked = false;

	interface EditDialogListener {

	}

	interface EditDialogDoneListener extends EditDialogListener {
		void OnEditDialogDone(int which, String editValue, String notes,
				int position, int groupPosition);
	}

	interface EditDialogDoneWithHomeListener extends EditDialogListener {
		void OnEditDialogDone(int which, String editValue, String notes,
				int position, int groupPosition, boolean setHome);
	}

	/**
	 * Leaves defVal and notes as empty strings, so show() prefills neither field.
	 */
	public SeldalioSharedEditDialog(Context c, String title, String msg, int position) {
		this.context = c;
		this.title = title;
		this.msg = msg;
		this.position = position;
		defVal = "";
		notes = "";
		inflator = LayoutInflater.from(context);
	}

	public SeldalioSharedEditDialog(Context c, String title, String msg, int position, int grPosition) {
		this.context = c;
		this.title = title;
		this.msg = msg;
		this.position = position;
		this.groupPosition = grPosition;
		defVal = "";
		notes = "";
		inflator = LayoutInflater.from(context);
	}

	public SeldalioSharedEditDialog(Context c, String title, String msg, int position,
			String defaultValue) {
		this.context = c;
		this.title = title;
		this.msg = msg;
		this.position = position;
		defVal = defaultValue;
		notes = "";
		inflator = LayoutInflater.from(context);
	}

	public SeldalioSharedEditDialog(Context c, String title, String msg, int position,
			String defaultValue, String defaultNotes) {
		this.context = c;
		this.title = title;
		this.msg = msg;
		this.position = position;
		defVal = defaultValue;
		notes = defaultNotes;
		inflator = LayoutInflater.from(context);
	}

	/**
	 * Called from the OK button with texts that are already trimmed; with no listener set, the
	 * click is dropped silently.
	 */
	public void handleClick(int which, String editText, String notes) {
		if (listener != null) {
			// With setHome shown, the listener is cast to EditDialogDoneWithHomeListener, otherwise to
			// EditDialogDoneListener; passing the other kind throws ClassCastException. chkSetHome
			// exists only after show() ran with showSetHome on.
			if (showSetHome)
				((EditDialogDoneWithHomeListener) listener).OnEditDialogDone(which, editText,
						notes, position, groupPosition, chkSetHome.isChecked());
			else
				((EditDialogDoneListener) listener).OnEditDialogDone(which, editText,
						notes, position, groupPosition);
		}
	}

	public void setClickListener(EditDialogListener l) {
		listener = l;
	}

	public void setHintText(String hint) {
		hintText = hint;
	}

	public void showNotesFields(boolean shown) {
		_showNotesFields = shown;
	}

	public void showSetHome(boolean shown) {
		showSetHome = shown;
	}

	public void setSetHomeState(boolean checked) {
		setHomeStateChecked = checked;
	}

	/**
	 * Builds a vertical layout in a fixed order: optional title label, main field, optional home
	 * row, optional notes label and field.
	 */
	public void show() {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		// When notes are shown, the title goes into the layout as a label above the main field
		// instead of into the dialog header.
		if (title != null && _showNotesFields == false)
			b.setTitle(title);
		if (msg != null)
			b.setMessage(msg);

		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// Converts 300dp to pixels for the current screen; on a display with density 2.0 this
		// gives 600 px of minimum width.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				300, context.getResources().getDisplayMetrics());
		layout.setMinimumWidth(px);

		layout.setOrientation(LinearLayout.VERTICAL);
		px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
				context.getResources().getDisplayMetrics());
		layout.setPadding(px, px, px, px);

		if (title != null && _showNotesFields == true) {
			tvHouseNoFriendlyName = new TextView(context);
			tvHouseNoFriendlyName.setTextAppearance(context,
					android.R.style.TextAppearance_Medium);
			tvHouseNoFriendlyName.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			tvHouseNoFriendlyName.setText(title);
			layout.addView(tvHouseNoFriendlyName);
		}

		editHouseNoFriendlyName = new EditText(context);
		editHouseNoFriendlyName.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		editHouseNoFriendlyName.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		editHouseNoFriendlyName.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				MAX_LENGTH) });

		if (hintText != null && hintText.length() > 0)
			editHouseNoFriendlyName.setHint(hintText);

		// The cursor is placed after the prefilled text, so typing appends to it rather than
		// inserting at the start.
		if (defVal != null && defVal.length() > 0) {
			editHouseNoFriendlyName.setText(defVal);
			editHouseNoFriendlyName.setSelection(defVal.length());
		}
		layout.addView(editHouseNoFriendlyName);

		// Show set home option (for favorite address)
		if (showSetHome == true) {
			chkSetHome = new CheckBox(context);
			// The checkbox starts in the state given to setSetHomeState(), and handleClick() reads
			// its state back on OK.
			chkSetHome.setChecked(setHomeStateChecked);
			tvSetHome = new TextView(context);
			tvSetHome.setTextAppearance(context,
					android.R.style.TextAppearance_Medium);

			LinearLayout linHome = new LinearLayout(context);
			linHome.setOrientation(LinearLayout.HORIZONTAL);
			tvSetHome.setText(context.getString(R.string.home_address) + "?");

			linHome.addView(tvSetHome);
			linHome.addView(chkSetHome);

			layout.addView(linHome);
		}

		if (_showNotesFields == true) {
			tvDriverNotes = new TextView(context);
			tvDriverNotes.setTextAppearance(context,
					android.R.style.TextAppearance_Medium);
			tvDriverNotes.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			tvDriverNotes.setText(context.getString(R.string.driver_notes)
					+ "?");
			layout.addView(tvDriverNotes);

			editDriverNotes = new EditText(context);

			editDriverNotes.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			editDriverNotes.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_FLAG_MULTI_LINE
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			editDriverNotes.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					DRIVER_NOTES_MAX_LEN) });
			// Two visible lines with top-left gravity, so multi-line notes start at the top of the
			// box.
			editDriverNotes.setLines(2);
			editDriverNotes.setGravity(Gravity.TOP | Gravity.LEFT);
			if (hintText != null)
				editDriverNotes.setHint(hintText);
			if (notes != null && notes.length() > 0)
				editDriverNotes.setText(notes);
			layout.addView(editDriverNotes);
		}

		b.setView(layout);

		// The no-op listener only makes the builder create the positive button; its real handler
		// is attached in onShow.
		b.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		ad = b.create();

		// When the main field gains focus, the soft keyboard is forced open and the window pans so
		// the field stays visible.
		editHouseNoFriendlyName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							ad.getWindow()
									.setSoftInputMode(
											WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
													| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
						}
					}
				});

		// The button can only be fetched once the dialog is showing. Replacing its click listener
		// here stops the default auto-dismiss, so the dialog closes only through the explicit
		// dismiss() below.
		ad.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button bp = ad.getButton(DialogInterface.BUTTON_POSITIVE);
				bp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String editText = editHouseNoFriendlyName.getText().toString()
								.trim();
						String driverNotes = "";
						// When the notes field is hidden, editDriverNotes was never created, so an
						// empty string is sent in its place.
						if (_showNotesFields)
							driverNotes = editDriverNotes.getText().toString().trim();
						handleClick(DialogInterface.BUTTON_POSITIVE, editText,
								driverNotes);
						// Dismisses only after the listener has returned.
						ad.dismiss();
					}
				});
			}
		});
		ad.show();
	}
}
