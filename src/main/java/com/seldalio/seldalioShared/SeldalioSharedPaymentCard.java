package com.seldalio.seldalioShared;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.seldalio.common.CreditCard;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.job.Job;
import com.seldalio.utils.CardValidator;

/**
 * Edits the payment card, in the saved defaults when LOAD_DEF_SET is true, else in the current
 * job. Leaving by back or the back button saves only when CardValidator accepts every field, and
 * then returns result 1; with every field empty it leaves without saving, and otherwise it stays
 * open with the wrong fields marked. The saved card is always a new CreditCard object, as a job
 * starts out sharing the card of the defaults.
 */
public class SeldalioSharedPaymentCard extends Activity implements View.OnClickListener {
	SeldalioSharedSaveCancelView viewSaveCancelPaymentCard;
	EditText editCardNum, editExpiry, editCVV, editIssueDate, editIssueNum, editAddress, editPostcode;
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
		loadDefSettings = getIntent().getBooleanExtra("LOAD_DEF_SET", false);
		boolean invokeValidation = getIntent().getBooleanExtra("INVOKE_VALIDATION", false);
		
		viewSaveCancelPaymentCard = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelPaymentCard);
		viewSaveCancelPaymentCard.SetSubTitile(getString(R.string.credit_card));
		viewSaveCancelPaymentCard.SetClickListener(this);
		editCardNum = (EditText) findViewById(R.id.editPaymentCardNumber);
		editExpiry = (EditText) findViewById(R.id.editPaymentCardExpiry);
		editCVV = (EditText) findViewById(R.id.editPaymentCardCVV);
		editIssueDate = (EditText) findViewById(R.id.editPaymentCardIssueDate);
		editIssueNum = (EditText) findViewById(R.id.editPaymentCardIssueNum);
		editAddress = (EditText) findViewById(R.id.editPaymentCardAddress);
		editPostcode = (EditText) findViewById(R.id.editPaymentCardPostcode);
		
		// Stays null without a current job, leaving every field empty.
		CreditCard cc = null;
		if (loadDefSettings) {
			cc = DefaultSettings.getInstance().getSettings().card;
		}
		else {
			Job j = SeldalioSharedApplication.getInstance().currentJob();
			if (j != null)
				cc = j.card;
		}
		if (cc != null) {
			editCardNum.setText(cc.pan);
			editExpiry.setText(cc.expiry);
			editCVV.setText(cc.cvv);
			editIssueDate.setText(cc.issueDate);
			editIssueNum.setText(cc.issueNumber);
			editAddress.setText(cc.address);
			editPostcode.setText(cc.postcode);
		}
		
		// Opened because the booking failed on these details, so show what is wrong at once.
		if (invokeValidation)
			validateCardDetails();
	}
	
	/**
	 * Checks each field with CardValidator, marking every wrong one and moving the focus to the
	 * first. Issue date and issue number are checked only when filled in.
	 */
	private boolean validateCardDetails() {
		int errCount = 0;
		String expiry = editExpiry.getText().toString();
		String issueDate = editIssueDate.getText().toString();
		String issueNum = editIssueNum.getText().toString();
		
		// Checks run in screen order so the focus lands on the first wrong field.
		if (!CardValidator.validateCardNum(editCardNum.getText().toString()))
			errCount = setFieldError(editCardNum, R.string.card_number, errCount);
		// The format is checked first, as validateCardExpDate accepts what it cannot parse.
		if (!CardValidator.isValidMMYYFormat(expiry) || !CardValidator.validateCardExpDate(expiry))
			errCount = setFieldError(editExpiry, R.string.card_expiry, errCount);
		if (!CardValidator.validateCardCVV(editCVV.getText().toString()))
			errCount = setFieldError(editCVV, R.string.card_cvv, errCount);
		// Optional: empty is accepted, and a filled value must pass both the format and the date
		// check.
		if (issueDate.length() > 0 
				&& (!CardValidator.isValidMMYYFormat(issueDate) || !CardValidator.validateCardIssueDate(issueDate)))
			errCount = setFieldError(editIssueDate, R.string.card_issue_date, errCount);
		if (issueNum.length() > 0 && !CardValidator.validateIssueNum(issueNum))
			errCount = setFieldError(editIssueNum, R.string.card_issue_number, errCount);
		if (!CardValidator.validateBillingAddress(editAddress.getText().toString()))
			errCount = setFieldError(editAddress, R.string.card_billing_address, errCount);
		if (!CardValidator.validateBillingPostCode(editPostcode.getText().toString()))
			errCount = setFieldError(editPostcode, R.string.card_billing_postcode, errCount);
		
		return errCount == 0;
	}
	
	/**
	 * Returns the new count; only the call made with errCount 0 takes the focus, e.g. 0 in gives
	 * focus and returns 1.
	 */
	private int setFieldError(EditText edit, int labelId, int errCount) {
		// The message is the "invalid" text, a space, then the field's label.
		edit.setError(getString(R.string.invalid) + " " + getString(labelId));
		if (errCount == 0)
			edit.requestFocus();
		return errCount + 1;
	}
	
	/**
	 * Spaces count as filled, so a field holding only spaces blocks the empty exit.
	 */
	private boolean areFieldsEmpty() {
		EditText[] edits = {editCardNum, editExpiry, editCVV, editIssueDate, editIssueNum, editAddress, editPostcode};
		for (EditText e : edits) {
			if (e.getText().toString().length() > 0)
				return false;
		}
		return true;
	}
	
	private void setValuesAndFinish() {
		// Checked before validation so an untouched screen can be left without error marks.
		if (areFieldsEmpty()) {
			// Nothing entered: leave without changing the stored card.
			setResult(RESULT_CANCELED, null);
			finish();
		}
		else if (validateCardDetails()) {
			saveCardDetails();
			// Result code 1 tells the pay type screen the card is saved and valid.
			setResult(1, null);
			finish();
		}
	}
	
	private void saveCardDetails() {
		// Must stay a new object: changing the old one's fields would also change the defaults or
		// job sharing it.
		CreditCard cc = new CreditCard();
		cc.pan = editCardNum.getText().toString();
		cc.expiry = editExpiry.getText().toString();
		cc.cvv = editCVV.getText().toString();
		cc.issueDate = editIssueDate.getText().toString();
		cc.issueNumber = editIssueNum.getText().toString();
		cc.address = editAddress.getText().toString();
		cc.postcode = editPostcode.getText().toString();
		
		if (loadDefSettings) {
			DefaultSettings.getInstance().getSettings().card = cc;
			// Only the defaults are stored in the DB here; the job branch changes the job in
			// memory.
			DefaultSettings.getInstance().update();
		}
		else {
			Job j = SeldalioSharedApplication.getInstance().currentJob();
			// Without a current job the entered card is dropped, yet result 1 is still returned.
			if (j != null)
				j.card = cc;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paymentcard);
		InitControls();
	}
}
