package com.seldalio.seldalioShared;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.Settings;
import com.seldalio.job.Job;

/**
 * Edits the account name, user name and password, in the saved defaults when LOAD_DEF_SET is
 * true, else in the current job. Leaving by back or the back button saves only when all three are
 * filled in, and then returns result 1; with every field empty it leaves without saving, and
 * otherwise it stays open with the empty fields marked.
 */
public class SeldalioSharedPaymentAccount extends Activity implements View.OnClickListener {
	SeldalioSharedSaveCancelView viewSaveCancelPaymentAccount;
	EditText editAccName, editAccUserName, editAccPassword;
	boolean loadDefSettings;
	
	@Override
	public void onBackPressed() {
		setValuesAndFinish();
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.imageButtonBack) {
			setValuesAndFinish();
		}
	}
	
	private void InitControls() {
		// Defaults to false, so without the extra the current job is edited.
		loadDefSettings = getIntent().getBooleanExtra("LOAD_DEF_SET", false);
		boolean invokeValidation = getIntent().getBooleanExtra("INVOKE_VALIDATION", false);
		
		viewSaveCancelPaymentAccount = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelPaymentAccount);
		viewSaveCancelPaymentAccount.SetSubTitile(getString(R.string.account));
		viewSaveCancelPaymentAccount.SetClickListener(this);
		editAccName = (EditText) findViewById(R.id.editPaymentAccName);
		editAccUserName = (EditText) findViewById(R.id.editPaymentAccUserName);
		editAccPassword = (EditText) findViewById(R.id.editPaymentAccPassword);
		
		if (loadDefSettings) {
			Settings s = DefaultSettings.getInstance().getSettings();
			editAccName.setText(s.acc_name);
			editAccUserName.setText(s.acc_user_name);
			editAccPassword.setText(s.acc_user_pwd);
		}
		else {
			Job j = SeldalioSharedApplication.getInstance().currentJob();
			// Without a current job the fields start empty and saving changes nothing.
			if (j != null) {
				editAccName.setText(j.user.account);
				editAccUserName.setText(j.user.username);
				editAccPassword.setText(j.user.password);
			}
		}
		
		// Opened because the booking failed on these details, so show what is wrong at once.
		if (invokeValidation)
			validateAccDetails();
	}
	
	/**
	 * Marks every empty field and moves the focus to the first one.
	 */
	private boolean validateAccDetails() {
		int errCount = 0;
		// Checked in screen order so the focus lands on the first empty field; e.g. an empty user
		// name and password focus the user name.
		EditText[] edits = {editAccName, editAccUserName, editAccPassword};
		for (EditText e : edits) {
			// Only length 0 counts as missing; spaces are accepted.
			if (e.getText().toString().length() == 0) {
				e.setError(getString(R.string.mandatory));
				if (errCount == 0)
					e.requestFocus();
				errCount++;
			}
		}
		return errCount == 0;
	}
	
	private boolean areFieldsEmpty() {
		return editAccName.getText().toString().length() == 0	&&
				editAccUserName.getText().toString().length() == 0	&&
				editAccPassword.getText().toString().length() == 0;
	}
	
	private void setValuesAndFinish() {
		// Checked before validation so an untouched screen can be left without error marks.
		if (areFieldsEmpty()) {
			// Nothing entered: leave without changing the stored details.
			setResult(RESULT_CANCELED, null);
			finish();
		}
		else if (validateAccDetails()) {
			saveAccDetails();
			// Result code 1 tells the pay type screen the details are saved and complete.
			setResult(1, null);
			finish();
		}
	}
	
	private void saveAccDetails() {
		String account = editAccName.getText().toString();
		String username = editAccUserName.getText().toString();
		String password = editAccPassword.getText().toString();
		if (loadDefSettings) {
			Settings s = DefaultSettings.getInstance().getSettings();
			s.acc_name = account;
			s.acc_user_name = username;
			s.acc_user_pwd = password;
			// Only the defaults are stored in the DB here; the job branch changes the job in
			// memory.
			DefaultSettings.getInstance().update();
		}
		else {
			Job j = SeldalioSharedApplication.getInstance().currentJob();
			if (j != null) {
				// Writes into the job's existing user object, so every holder of it sees the
				// change.
				j.user.account = account;
				j.user.username = username;
				j.user.password = password;
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paymentaccount);
		InitControls();
	}
}
