/*
 * Lets the user edit the name, phone and email held on the shared UserInfo user, and accept terms
 * and conditions when the application supplies a link to them. InitControls fills the fields from
 * the current User and shows the terms link, tick button and text only for a nonblank link,
 * recording that in isTickRequired. Both the back key and the back button go through
 * setValuesAndFinish. It checks the phone and email formats, then asks for the tick only when
 * terms are shown and all three fields are filled. Otherwise it writes the fields back, calls
 * UserInfo.update(), returns RESULT_FIRST_USER and finishes.
 */
package com.seldalio.seldalioShared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;

public class SeldalioSharedUserInfoActivity extends Activity implements View.OnClickListener 
{
	
	SeldalioSharedSaveCancelView viewSaveCancelUser;
	EditText editUserName,editPhone,editEmail;
	TextView tvTandCLink,tvTandC;
	ImageButton ibTickTandC; 
	boolean isTextChanged=false;
	/**
	 * Toggled by the tick button; InitControls starts it as true when the stored user is already
	 * valid, so a returning user need not tick again.
	 */
	boolean isTicked=false;
	/**
	 * True only when termsAndConditionsLink() returned a nonblank string, in which case the tick
	 * can block leaving the screen.
	 */
	boolean isTickRequired;
	public void onBackPressed() 
	{
		setValuesAndFinish();
	}
	public void onClick(View v) 
	{
		int i=v.getId();
		if(i == R.id.imageButtonBack)
			setValuesAndFinish();
		else if(i==R.id.imageButtonTCTick)
		{
			// The icon is redrawn on each toggle so it always mirrors isTicked.
			isTicked = !isTicked;
			ibTickTandC.setImageResource(isTicked ? R.drawable.tctick : R.drawable.tcnotick);
		}
	}
	private void InitControls()
	{
		viewSaveCancelUser=(SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelUser);
		viewSaveCancelUser.SetClickListener(this);
		viewSaveCancelUser.SetSubTitile(getString(R.string.user_details));
		editUserName=(EditText) findViewById(R.id.editUserName);
		editPhone=(EditText) findViewById(R.id.editUserPhone);
		editEmail=(EditText) findViewById(R.id.editUserEmail);
		ibTickTandC = (ImageButton) findViewById(R.id.imageButtonTCTick);
		ibTickTandC.setOnClickListener(this);
		tvTandCLink = (TextView) findViewById(R.id.textViewUserTandCLink);
		// MovementCheck makes the anchor clickable and turns a failed link opening into a toast.
		tvTandCLink.setMovementMethod(new MovementCheck());
		tvTandCLink.setLinkTextColor(getResources().getColor(R.color.text_web_link_color));
		tvTandC = (TextView) findViewById(R.id.textViewUserTandC);
		User u=UserInfo.getInstance().getUser();
		editUserName.setText(u.name);
		editPhone.setText(u.phone);
		editEmail.setText(u.email);
		
		String tandcLink = SeldalioSharedApplication.getInstance().termsAndConditionsLink();
		if (tandcLink != null && tandcLink.trim().length() > 0)
		{
			if(!tandcLink.startsWith("http://") && !tandcLink.startsWith("https://"))
				tandcLink = "http://" + tandcLink;
			String link = "<u><a href=" + tandcLink + ">" + getString(R.string.view) + "</a></u>";
			tvTandCLink.setText(Html.fromHtml(link));
			isTickRequired = true;
		}
		else
		{
			tvTandCLink.setVisibility(View.GONE);
			ibTickTandC.setVisibility(View.GONE);
			tvTandC.setVisibility(View.GONE);
			isTickRequired = false;
		}

		// A user who is not valid is sent to the name field with the soft keyboard shown.
		if(u.IsUserValid())
		{
			isTicked = true;
		}
		else
		{
			isTicked = false;
			editUserName.requestFocus();
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		// The tick button is hidden when there is no terms link, so its icon is only set while it
		// is shown.
		if(ibTickTandC.getVisibility() == View.VISIBLE)
			ibTickTandC.setImageResource(isTicked ? R.drawable.tctick : R.drawable.tcnotick);
		
	}
	private void saveUserInfo(){
		User u=UserInfo.getInstance().getUser();
		// The field text is copied onto the shared User object before UserInfo.update() is called.
		u.name= editUserName.getText().toString();
		u.phone=editPhone.getText().toString();
		u.email=editEmail.getText().toString();
		UserInfo.getInstance().update();
	}
	private boolean areFieldsNonEmpty()
	{
		// Only a plain length check, so a field holding just spaces counts as filled.
		return editUserName.getText().toString().length() > 0	&&
				editPhone.getText().toString().length() > 0		&&
				editEmail.getText().toString().length() > 0;
	}
	private void setValuesAndFinish()
	{
		// On a format error the activity stays open and the field errors set by
		// validateUserDetails remain visible.
		if(validateUserDetails())
		{
			if(isTicked)
				_setValuesAndFinish(); //ticked., then go
			else
			{
				// For example, an empty phone with the tick cleared still saves and finishes,
				// because the tick is only demanded once every field is filled.
				if(!areFieldsNonEmpty() || !isTickRequired)
					_setValuesAndFinish(); //acceptance not needed here
				else
				{
					//terms must be accepted but are not ticked, so show error
					AlertDialog.Builder ad = new AlertDialog.Builder (SeldalioSharedUserInfoActivity.this);
					ad.setMessage(R.string.please_accept_t_and_c);
					// The OK button only closes the dialog, and the activity stays open until the
					// tick is set.
					ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) 
						{
							
						}
					});
					ad.create().show();
				}
			}
		}
	}
	private void _setValuesAndFinish()
	{
		saveUserInfo();
		// No result data is attached; the caller only gets the result code.
		setResult(RESULT_FIRST_USER, null);
		finish();
	}
	private boolean validateUserDetails()
	{
		int errCount=0;
		boolean reqFocus = false;
		// The domain must end in a dot followed by two or more letters.
		String email_pattern = "^[_A-Za-z0-9-+]+(\\.[_A-Za-z0-9-+]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
		// matches() tests the whole string: optional leading plus signs, then one or more spaces
		// or digits.
		String phone_pattern="^[+]*[ 0-9]+";
		String phone = editPhone.getText().toString();
		String email = editEmail.getText().toString();
		// Empty fields skip the checks, so leaving phone or email blank is accepted.
		if(phone.length()>0 && !formatPhone(phone).matches(phone_pattern))
		{
			editPhone.setError(getString(R.string.invalid_user_phone));
			errCount++;
			if (!reqFocus) {
				editPhone.requestFocus();
				reqFocus = true;
			}
			
		}
		if(email.length()>0 && !email.matches(email_pattern))
		{
			editEmail.setError(getString(R.string.invalid_user_email));
			errCount++;
			if (!reqFocus) {
				editEmail.requestFocus();
			}
		}
		return errCount==0;
	}
	/**
	 * For "+44 (0)20-1234", "(0" is found at index 4, so "(0" and ")" are dropped, and then the
	 * dash goes, giving "+44 201234". For "(020) 1234", "(0" is at index 0, so only the
	 * parentheses go, giving "020 1234".
	 */
	private String formatPhone(String phone) {
		String _ph = phone;
		if (phone.contains("(") && phone.contains(")")) {

			int idx = phone.indexOf("(0");
			String ph;
			if (idx <= 0)
				ph = phone.replace("(", "").replace(")", "");
			else
				ph = phone.replace("(0", "").replace(")", "");
			_ph = ph;
		}

		return _ph.replace("(", "").replace(")", "").replace("-", "");
	}
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user);
		InitControls();
	}
	
	private class MovementCheck extends LinkMovementMethod 
	{

	    /**
	     * If the base handler throws, for example when nothing can open the link, a toast is shown
	     * and true is returned so the touch still counts as handled.
	     */
	    @Override
	    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) 
	    {
	        try 
	        {
	            return super.onTouchEvent(widget, buffer, event);

	        } 
	        catch (Exception ex) 
	        {
	            //show an error instead of crashing when the link cannot be opened
	            Toast.makeText(widget.getContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
	        }
	        return true;
	    }
	}
}
