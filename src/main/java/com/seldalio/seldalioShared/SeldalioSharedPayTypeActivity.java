/*
 * Screen for choosing how a job is paid (cash, account or card), with setup and clear buttons for
 * the account and card details. The intent selects one of two modes: with LOAD_DEF_SET present it
 * reads and writes the stored default settings, otherwise the current job. Picking cash returns at
 * once. Picking card returns unless the card on file is invalid, in which case the card screen
 * opens. Picking account first checks the credentials with the server and returns only when they
 * are valid. Returning goes through setResultAndReturn, which may show a card information dialog
 * first, and then finishMe, which sends the choice back under PAY_TYPE with result code 1.
 */
package com.seldalio.seldalioShared;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.seldalio.common.AccountUser;
import com.seldalio.common.CreditCard;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.Settings;
import com.seldalio.job.Job;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Credentials;
import com.seldalio.verbs.Verb;

public class SeldalioSharedPayTypeActivity extends SherlockFragmentActivity implements View.OnClickListener, 
																					 SeldalioSharedAlertDialogFragment.AlertDialogListener,
																					 AsyncTaskCompleteListener {

	SeldalioSharedSaveCancelView viewSaveCancel;

	Button buttonCash, buttonAccount, buttonCard;
	Button buttonAccSetup, buttonCardSetup, buttonCardClear, buttonAccClear;
	/**
	 * Holds a SeldalioDefs payment type; -1 matches none, but InitControls always overwrites it.
	 */
	int selectedPayType = -1;
	int padding;
	/**
	 * loadDefSettings selects default-settings mode; invokeValidation is only forwarded to the
	 * account and card screens.
	 */
	boolean loadDefSettings, invokeValidation;
	/**
	 * REQ_ACC_CLR, REQ_CARD_CLR, REQ_SHOW_ACC and REQ_SHOW_CC_CHARGES tag alert dialogs and come
	 * back in onAlertDialogDone; REQ_ACC_DEF_PT and REQ_CARD_DEF_PT are request codes for the
	 * account and card screens.
	 */
	final int REQ_ACC_CLR = 0;
	final int REQ_CARD_CLR = 1;
	final int REQ_ACC_DEF_PT = 2;
	final int REQ_CASH_DEF_PT = 3;
	final int REQ_CARD_DEF_PT = 4;
	final int REQ_SHOW_ACC = 5;
	final int REQ_SHOW_CC_CHARGES = 6;
	
	@Override
	public void onAlertDialogDone(int requestId, int type, int result) {
		Settings s = DefaultSettings.getInstance().getSettings();
		if (requestId == REQ_ACC_CLR) {
			if (result == SeldalioSharedAlertDialogFragment.ALERT_YES) {
				s.acc_name = "";
				s.acc_user_pwd = "";
				s.acc_user_name = "";
				DefaultSettings.getInstance().update();
			}
		}
		else if (requestId == REQ_CARD_CLR) {
			if (result == SeldalioSharedAlertDialogFragment.ALERT_YES) {
				s.card = new CreditCard();
				DefaultSettings.getInstance().update();
			}
		}
		else if (requestId == REQ_SHOW_ACC) {
			showAccView();
		}
		else if (requestId == REQ_SHOW_CC_CHARGES) {
			finishMe();
		}
	}

	@Override
	public void onBackPressed() {
		setResultAndReturn();
	}
	@Override
	public void onClick(View v) {
		boolean toFinish = true;
		int id = v.getId();
		if (id == R.id.buttonPayTypeAccount) {
			uncheckAll();
			selectedPayType = SeldalioDefs.PAYMENT_TYPE_ACCOUNT;
			tickSelectedPayType();
			handleAccClick();
			toFinish = false;
		}
		else if (id == R.id.buttonPayTypeCard) {
			uncheckAll();
			selectedPayType = SeldalioDefs.PAYMENT_TYPE_CARD;
			tickSelectedPayType();
			CreditCard cc = new CreditCard();
			Job j = SeldalioSharedApplication.getInstance().currentJob();
			// In default mode the stored card is checked, otherwise the current job's; with no job
			// the blank CreditCard is checked.
			if (loadDefSettings) cc = DefaultSettings.getInstance().getSettings().card;
			else if (j != null) cc = j.card;
			// An invalid card opens the card screen; when that screen returns result code 1,
			// onActivityResult and onPostResume finish this one.
			if (!cc.isValid()) {
				showCardView();
				toFinish = false;
			}
		}
		else if (id == R.id.buttonPayTypeCash) {
			uncheckAll();
			selectedPayType = SeldalioDefs.PAYMENT_TYPE_CASH;
			tickSelectedPayType();
		}
		else if (id == R.id.buttonPaytypeAccClear) {
			toFinish = false;
			SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(REQ_ACC_CLR,
									getString(R.string.r_u_sure_clear_payment_type), null, SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
			adf.setClickListener(this);
			adf.show(getSupportFragmentManager(), null);
		}
		else if (id == R.id.buttonPaytypeCardClear) {
			toFinish = false;
			SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(REQ_CARD_CLR,
									getString(R.string.r_u_sure_clear_payment_type), null, SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
			adf.setClickListener(this);
			adf.show(getSupportFragmentManager(), null);
		}
		else if (id == R.id.buttonPaytypeAccSetup) {
			toFinish = false;
			showAccView();
		}
		else if (id == R.id.buttonPaytypeCardSetup) {
			toFinish = false;
			showCardView();
		}
		
		if (toFinish) {
			setResultAndReturn();
		}
	}
	
	@Override
	public void onTaskComplete(String result) {
		LOG.i("Booker", "Credentials :" +result);
		Credentials cr = new Credentials();
		Object obj = cr.response(result);
		
		if ((obj == null) || (cr.isErrorObj(obj))) {
			SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(0,
												getString(R.string.error_in_connection), null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
			adf.show(getSupportFragmentManager(), null);
		}
		else if (cr.isOfflineObj(obj)) {
    		String offMsg = ((Verb.Offline) obj).getOfflineMessage(getString(R.string.system_offline));
			SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(0,
					offMsg, null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
			adf.show(getSupportFragmentManager(), null);
		}
		else {
			cr.resp = (Credentials.CredentialsResponse) obj;
			if (cr.resp.valid) {
				Job j = SeldalioSharedApplication.getInstance().currentJob();
				if (loadDefSettings) {
					SeldalioSharedApplication.getInstance().setAccRefs(cr.resp.references);
				}
				else {
					if (j != null) j.references = cr.resp.references;
				}
				setResultAndReturn();
			}
			else {
				SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(REQ_SHOW_ACC,
						getString(R.string.invalid_acc_info), null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
				adf.setClickListener(this);
				adf.show(getSupportFragmentManager(), null);
			}
			
		}
		
	}

	private int getPaymentType() {
		return selectedPayType;
	}
	
	/**
	 * Takes credentials from the stored defaults or the current job; with no job the empty
	 * AccountUser fails isValid, so the account screen opens instead of a server check.
	 */
	private void handleAccClick() {
		AccountUser au = new AccountUser();
		if (loadDefSettings) {
			Settings s = DefaultSettings.getInstance().getSettings();
			au.account = s.acc_name;
			au.username = s.acc_user_name;
			au.password = s.acc_user_pwd;
		}
		else {
			Job j = SeldalioSharedApplication.getInstance().currentJob();
			if (j != null) au = j.user;  
		}
		if (au.isValid()) {
			Credentials cr = new Credentials();
			cr.req.account = au.account;
			cr.req.username = au.username;
			cr.req.password = au.password;
			JsonReqRespHandler jsonReq = new JsonReqRespHandler(this);
			// The reply arrives in onTaskComplete.
			jsonReq.sendJSON(this, cr, getString(R.string.verifying_credentials));
		}
		else {
			showAccView();
		}
	}
	
	private void InitControls(Bundle savedInstanceState) {
		Bundle b = getIntent().getExtras();
		// The PAY_TYPE extra is read without a check; if it is absent the choice is 0 (cash). A
		// recreated activity reads the choice it saved.
		selectedPayType = (savedInstanceState != null ? savedInstanceState : b).getInt("PAY_TYPE");
		// Only the key's presence counts, not its boolean value, so an extra set to false still
		// selects default-settings mode.
		loadDefSettings = b.containsKey("LOAD_DEF_SET");
		invokeValidation = false;
		// Stays false when the key is absent.
		if (b.containsKey("INVOKE_VALIDATION"))
			invokeValidation = b.getBoolean("INVOKE_VALIDATION");
		
		viewSaveCancel = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelPayType);
		viewSaveCancel.SetSubTitile(getString(R.string.method_of_payment));
		viewSaveCancel.SetClickListener(this);
		buttonAccount = (Button) findViewById(R.id.buttonPayTypeAccount);
		buttonAccount.setOnClickListener(this);
		buttonAccClear = (Button) findViewById(R.id.buttonPaytypeAccClear);
		buttonAccClear.setOnClickListener(this);
		buttonAccSetup = (Button) findViewById(R.id.buttonPaytypeAccSetup);
		buttonAccSetup.setOnClickListener(this);
		
		
		buttonCard = (Button) findViewById(R.id.buttonPayTypeCard);
		buttonCard.setOnClickListener(this);
		buttonCardSetup = (Button) findViewById(R.id.buttonPaytypeCardSetup);
		buttonCardSetup.setOnClickListener(this);
		buttonCardClear = (Button) findViewById(R.id.buttonPaytypeCardClear);
		buttonCardClear.setOnClickListener(this);

		// Outside default mode the clear buttons are hidden and disabled; INVISIBLE keeps their
		// space in the layout.
		if (!loadDefSettings) {
			buttonAccClear.setVisibility(View.INVISIBLE);
			buttonAccClear.setEnabled(false);
			buttonCardClear.setVisibility(View.INVISIBLE);
			buttonCardClear.setEnabled(false);
		}
		
		buttonCash = (Button) findViewById(R.id.buttonPayTypeCash);
		buttonCash.setOnClickListener(this);
		
		// For each payment type the application does not support, both of its views are hidden so
		// it cannot be picked.
		if (!SeldalioSharedApplication.getInstance().isAccountSupported()) {
			findViewById(R.id.relLayoutPayTypeAccount).setVisibility(View.GONE);
			findViewById(R.id.viewPayTypeAccount).setVisibility(View.GONE);
		}
		if (!SeldalioSharedApplication.getInstance().isCardSupported()) {
			findViewById(R.id.relLayoutPayTypeCard).setVisibility(View.GONE);
			findViewById(R.id.viewPayTypeCard).setVisibility(View.GONE);
		}
		if (!SeldalioSharedApplication.getInstance().isCashSupported()) {
			findViewById(R.id.relLayoutPayTypeCash).setVisibility(View.GONE);
			findViewById(R.id.viewPayTypeCash).setVisibility(View.GONE);
		}
		
		// Draws the tick for the restored choice; a value matching no type leaves all three blank.
		uncheckAll();
		tickSelectedPayType();
	}
	
	/**
	 * Only adds the tick and pressed state and never clears the other buttons, so callers run
	 * uncheckAll first when the choice changes.
	 */
	private void tickSelectedPayType() {
		if (selectedPayType == SeldalioDefs.PAYMENT_TYPE_ACCOUNT) {
			buttonAccount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tick, 0);
			buttonAccount.setPressed(true);
		}
		else if (selectedPayType == SeldalioDefs.PAYMENT_TYPE_CARD) {
			buttonCard.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tick, 0);
			buttonCard.setPressed(true);
		}
		else if (selectedPayType == SeldalioDefs.PAYMENT_TYPE_CASH) {
			buttonCash.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tick, 0);
			buttonCash.setPressed(true);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paytype);
		// Converts 16 dp to pixels for this display; for example, a density of 2.0 gives 32 px.
		padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		InitControls(savedInstanceState);
	}

	/**
	 * Saves the choice made here, so a recreated activity reads it instead of the intent's.
	 */
	@Override
    protected void onSaveInstanceState(Bundle outState) {
    	outState.putInt("PAY_TYPE", selectedPayType);
    	super.onSaveInstanceState(outState);
    }
	
	/**
	 * In default mode the choice is first saved as the default payment type. For card, a non-blank
	 * card information text from the application is shown in a dialog, and finishing waits for
	 * REQ_SHOW_CC_CHARGES; text that is null or only spaces, or any other type, finishes at once.
	 */
	private void setResultAndReturn() {
		int pt = getPaymentType();
		if (loadDefSettings) {
			DefaultSettings.getInstance().getSettings().def_payment_type = pt;
			DefaultSettings.getInstance().update();
		}
		boolean _finish = true;
		if (pt == SeldalioDefs.PAYMENT_TYPE_CARD) { // card selected
			String cardInfoText = SeldalioSharedApplication.getInstance().cardInfoText();
			if (cardInfoText != null && cardInfoText.trim().length() > 0) {
				SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(REQ_SHOW_CC_CHARGES,
												cardInfoText, null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
				adf.setClickListener(this);
				adf.show(getSupportFragmentManager(), null);
				_finish = false;
			}
		}
		
		if (_finish) {
			finishMe();
		}
	}
	/**
	 * The caller receives result code 1 with the chosen type under PAY_TYPE; onActivityResult here
	 * expects the same code back from the account and card screens.
	 */
	private void finishMe() {

		Intent data = new Intent();
		int pt = getPaymentType();
		data.putExtra("PAY_TYPE", pt);
		setResult(1, data);
		finish();
	}
	
	/**
	 * Forwards loadDefSettings and invokeValidation; the account screen's result arrives in
	 * onActivityResult under REQ_ACC_DEF_PT.
	 */
	private void showAccView() {
		Intent i = new Intent(this, SeldalioSharedPaymentAccount.class);
		i.putExtra("LOAD_DEF_SET", loadDefSettings);
		i.putExtra("INVOKE_VALIDATION", invokeValidation);
		startActivityForResult(i, REQ_ACC_DEF_PT);
	}
	
	private void showCardView() {
		Intent i = new Intent(this, SeldalioSharedPaymentCard.class);
		i.putExtra("LOAD_DEF_SET", loadDefSettings);
		i.putExtra("INVOKE_VALIDATION", invokeValidation);
		startActivityForResult(i, REQ_CARD_DEF_PT);
	}
	
	/**
	 * Resets all three buttons to the blank drawable and the unpressed state.
	 */
	private void uncheckAll() {
		buttonCash.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.blank32, 0);
		buttonAccount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.blank32, 0);
		buttonCard.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.blank32, 0);
		buttonAccount.setPressed(false);
		buttonCard.setPressed(false);
		buttonCash.setPressed(false);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Redraws the tick for the current choice, whatever the result.
		tickSelectedPayType();
		// Returning is deferred to onPostResume because setResultAndReturn may show a dialog
		// fragment, and the support library rejects fragment transactions made before the activity
		// has resumed.
		if (resultCode == 1) {
			// the account or card screen returned 1, so save and finish once resumed
			saveAndFinishAfterActivityResult = true;
		}
	}
	
	/**
	 * Set by onActivityResult and consumed once by onPostResume.
	 */
	boolean saveAndFinishAfterActivityResult = false;
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (saveAndFinishAfterActivityResult) {
			// Cleared before acting, so a later resume does not return a second time.
			saveAndFinishAfterActivityResult = false;
			setResultAndReturn();
		}
	}
}
