/*
 * Shows an advanced booking-settings screen, filled from the launching Intent's extras, where the
 * user edits driver notes, the ring-back and text-back toggles and a buddy phone, then returns the
 * values in a result Intent. onCreate reads the application's feature flags and hides the rows for
 * unsupported features, leaving those widget fields null. Later methods check the same flags or
 * those nulls before touching a widget. The buddy phone can be typed in, where a TextWatcher
 * checks it against phone_pattern, or picked from contacts through startActivityForResult and
 * onActivityResult. Both the back key and the back image button end in setDataAndReturn, so either
 * exit returns the edits.
 */
package com.seldalio.seldalioShared;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.seldalio.utils.LOG;

public class SeldalioSharedAdvSettingsActivity extends Activity implements View.OnClickListener {
	String driverNotes = "";
	boolean textBack = false;
	boolean ringBack = false;
	SeldalioSharedSaveCancelView viewSaveCancelAdvSettings;	
	ToggleButton toggleRingBack = null;
	ToggleButton toggleTextBack = null;
	EditText editDriverNotes;
	boolean ringBackSupported, textBackSupported;
	boolean canContactBuddy;
	String buddyPhone = ""; // pass in, then return back to caller after edit.
	Button bShowContactList; 
	TextView tvBuddyName;
	EditText editBuddyPhone;
	final int REQ_CONTACT_PHONE = 33;
	/**
	 * Checked with String.matches, so the whole trimmed text must fit: any number of leading plus
	 * signs, then at least one digit or space; "+44 201234" passes, while "020-555" fails on the
	 * dash.
	 */
	String phone_pattern = "^[+]*[ 0-9]+";
	ToggleButton toggleBuddyArrText = null;
	ToggleButton toggleBuddyCompText = null;
	
	@Override
	public void onBackPressed() 
	{ 
		// The back key returns the current values instead of cancelling, the same as the back
		// image button.
		setDataAndReturn();
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.imageButtonBack){
			setDataAndReturn();
		} else if (id == R.id.buttonAdvSettingShowContactList){
			showContactList();
		} else if (id == R.id.toggleButtonBookRingBack){
			// ring back and text back are mutually exclusive
			if (toggleTextBack != null && toggleTextBack.isChecked()){
				toggleTextBack.setChecked(false);
			}
		} else if (id == R.id.ToggleButtonBookTextBack){
			// The null checks cover a row hidden in onCreate, whose toggle field stays null; the
			// clicked toggle has already flipped itself, so only the other one is changed.
			if (toggleRingBack != null && toggleRingBack.isChecked()){
				toggleRingBack.setChecked(false);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		// Only the contact-picker request is handled; a cancelled pick or a missing Intent leaves
		// the buddy fields untouched.
		if (reqCode == REQ_CONTACT_PHONE) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				Cursor c = null;
				try {
					Uri uri = data.getData();
					// The returned URI is queried for the Phone display name and number columns,
					// and only the first row is used.
					c = getContentResolver().query(uri, new String[] { 
							ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.Phone.NUMBER},
							null, null, null);
					if (c != null && c.moveToFirst()) {
						String name = c.getString(0);
						String phoneNumber = c.getString(1);
						setBuddyPhone(phoneNumber, name);
					}
				} catch (Exception e) {
					// Any failure while reading the contact is only logged, and the finally block
					// still closes the cursor.
					LOG.i("BOOKER", "Error in selected phone " + e.getMessage());
				} finally {
					if (c != null) {
						c.close();
					}
				}
			}
		}
	}
	
	private void showContactList(){
		Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		// The phone content type asks the picker for phone items, matching the Phone columns
		// queried in onActivityResult.
		i.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
		startActivityForResult(i, REQ_CONTACT_PHONE);
	}
		
	/**
	 * Setting the text fires buddyPhoneTextWatcher synchronously, which fills the name from the
	 * application's contact lookup; the name passed in then overwrites it unless it is null. A
	 * null phone changes nothing.
	 */
	private void setBuddyPhone(String phone, String name){
		if (phone != null){
			editBuddyPhone.setText(formatPhone(phone));
			if (name != null) {
				tvBuddyName.setText(name);
			}
		}
	}
	
	// Strips brackets and dashes; a bracketed trunk prefix "(0" after the country code is dropped.
	private String formatPhone(String phone){
		// For "+44 (0)20-1234", "(0" is found at index 4, so it and ")" are removed, giving "+44
		// 20-1234", and the last step yields "+44 201234"; for "(020) 555-1234" the index is 0, so
		// only the brackets go, giving "020 5551234". Spaces are kept.
		String lastPhone = phone;
		if (phone.contains("(") && phone.contains(")")){
			String phone1 = "";
			int idx = phone.indexOf("(0");
			
			if (idx <= 0) {
				phone1 = phone.replace("(", "");
				phone1 = phone1.replace(")", "");
			} else {
				phone1 = phone.replace("(0", "");
				phone1 = phone1.replace(")", "");
			}
			lastPhone = phone1;
		}
			
		// These replacements also remove unmatched brackets, which skip the block above.
		lastPhone = lastPhone.replace("(", "");
		lastPhone = lastPhone.replace(")", "");
		lastPhone = lastPhone.replace("-", "");
		return lastPhone;
	}
	
	/**
	 * Re-validates on every edit: empty input clears the name, input that fails phone_pattern gets
	 * an error, and a valid number gets its contact name or an empty label.
	 */
	TextWatcher buddyPhoneTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Clears any earlier error before each change, so the error shows only while the text
			// is invalid.
			editBuddyPhone.setError(null);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String bp = s.toString().trim();
			if (bp.length() == 0){
				tvBuddyName.setText("");
			}
			else if (!bp.matches(phone_pattern)){
				editBuddyPhone.setError(getString(R.string.invalid_user_phone));
			}
			else {
				String name = SeldalioSharedApplication.getInstance().getContactListName(bp);
				tvBuddyName.setText((name==null)? "" : name);
			}
		}
	};
	
	/**
	 * Extras are added only for features enabled in onCreate, so keys for hidden rows are absent
	 * from the result rather than false; the widget null checks cover a buddy section hidden when
	 * neither buddy text option is enabled.
	 */
	private void setDataAndReturn(){
		Intent data = new Intent();
		data.putExtra("DR_NOTE", editDriverNotes.getText().toString());
		if (ringBackSupported) data.putExtra("RING_BK", toggleRingBack.isChecked());
		if (textBackSupported) data.putExtra("TEXT_BK", toggleTextBack.isChecked());
		if (canContactBuddy){
			if (editBuddyPhone != null){
				data.putExtra("BUDDY_PHONE", editBuddyPhone.getText().toString());
			}
			if (toggleBuddyArrText != null){
				data.putExtra("BUDDY_ARR_TEXT", toggleBuddyArrText.isChecked());
			}
			if (toggleBuddyCompText != null){
				data.putExtra("BUDDY_COMP_TEXT", toggleBuddyCompText.isChecked());
			}
		}
		// The result code is RESULT_FIRST_USER rather than RESULT_OK, so the caller must test for
		// that code to read the extras.
		setResult(Activity.RESULT_FIRST_USER, data);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advsetting);

		viewSaveCancelAdvSettings = (SeldalioSharedSaveCancelView)findViewById(R.id.viewSaveCancelAdvSettings);
		viewSaveCancelAdvSettings.SetSubTitile(getString(R.string.adv_settings));
		viewSaveCancelAdvSettings.SetClickListener(this);
		
        // These flags decide which rows exist; setDataAndReturn checks the same flags, so any
        // toggle it reads has been assigned here.
        ringBackSupported = SeldalioSharedApplication.getInstance().isRingBackSupported();
        textBackSupported = SeldalioSharedApplication.getInstance().isTextBackSupported();
        canContactBuddy = SeldalioSharedApplication.getInstance().canContactBuddy();

        if (ringBackSupported){
			toggleRingBack = (ToggleButton) findViewById(R.id.toggleButtonBookRingBack);
			toggleRingBack.setOnClickListener(this);
			// Falls back to the field's false default when the caller sent no extra.
			ringBack = getIntent().getBooleanExtra("RING_BK", ringBack);
			toggleRingBack.setChecked(ringBack);
        }
        else {
        	findViewById(R.id.linLayoutAdvSettingRingBack).setVisibility(View.GONE);
        }
        
        if (textBackSupported){
			toggleTextBack = (ToggleButton) findViewById(R.id.ToggleButtonBookTextBack);
			toggleTextBack.setOnClickListener(this);
			textBack = getIntent().getBooleanExtra("TEXT_BK", textBack);
			toggleTextBack.setChecked(textBack);
        }
        else {
        	findViewById(R.id.linLayoutAdvSettingTextBack).setVisibility(View.GONE);
        }
        
		
		editDriverNotes = (EditText)findViewById(R.id.editBookDriverNotes);
		// A missing DR_NOTE extra leaves the notes box empty.
		driverNotes = getIntent().getStringExtra("DR_NOTE");
		if (driverNotes != null) {
			editDriverNotes.append(driverNotes);
		}
		
        if (canContactBuddy){
        	boolean bat = SeldalioSharedApplication.getInstance().buddyArriveText();
        	boolean bct = SeldalioSharedApplication.getInstance().buddyCompleteText();
        	// When neither buddy text option is enabled, the whole buddy section is hidden and its
        	// widgets stay null; the early return skips only the rest of that section, which is
        	// the last step of onCreate.
        	if (!bat && !bct){
    			findViewById(R.id.linLayoutAdvSettingBuddyPhone).setVisibility(View.GONE);	
    			return;
        	}
    		editBuddyPhone = (EditText)findViewById(R.id.editTextAdvSettingBuddyPhone) ;
    		
    		// The watcher is attached before any text is set, so the preset number below is also
    		// validated and named.
    		editBuddyPhone.addTextChangedListener(buddyPhoneTextWatcher);
    			
    		bShowContactList = (Button)findViewById(R.id.buttonAdvSettingShowContactList);
    		bShowContactList.setOnClickListener(this);
    		
    		tvBuddyName = (TextView)findViewById(R.id.textViewAdvSettingBuddyName);
    		
        	if (!bat) {
    			findViewById(R.id.linLayoutAdvSettingBuddyArriveText).setVisibility(View.GONE);
    			findViewById(R.id.viewAdvSettingBuddyArriveText).setVisibility(View.GONE);
        	}
        	else {
    			toggleBuddyArrText = (ToggleButton)findViewById(R.id.toggleButtonAdvSettingBuddyArriveText);
        		boolean jbat = getIntent().getBooleanExtra("BUDDY_ARR_TEXT", false);
        		toggleBuddyArrText.setChecked(jbat);
        	}
        	if (!bct){
    			findViewById(R.id.linLayoutAdvSettingBuddyCompleteText).setVisibility(View.GONE);
    		}
        	else {
    			toggleBuddyCompText = (ToggleButton)findViewById(R.id.toggleButtonAdvSettingBuddyCompleteText);
        		boolean jbct = getIntent().getBooleanExtra("BUDDY_COMP_TEXT", false);
        		toggleBuddyCompText.setChecked(jbct);
    		}
    		
    		// Runs after tvBuddyName is assigned, because setBuddyPhone and the watcher both write
    		// to it.
    		buddyPhone = getIntent().getStringExtra("BUDDY_PHONE");
    		if (buddyPhone != null){
    			String bn = SeldalioSharedApplication.getInstance().getContactListName(buddyPhone);
    			setBuddyPhone(buddyPhone, bn);
    		}
        }
        else {
        	findViewById(R.id.linLayoutAdvSettingBuddyPhone).setVisibility(View.GONE);
        }
	}
}
