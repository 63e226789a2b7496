/*
 * Builds an alert dialog whose message, title, button set, icon and request id come from the
 * argument Bundle made by instance(). Clicks go to the listener given to setClickListener as a
 * request id, the button set and an ALERT_ code. showNeedHelpMsg is static, so all instances share
 * it and each instance() call resets it to true; SetHideNeedHelpMsg therefore takes effect only if
 * called after instance() and before the dialog is built. The "call us" button and the help line
 * appear only for BUTTON_OKCALL when the application reports telephony support.
 */
package com.seldalio.seldalioShared;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class SeldalioSharedAlertDialogFragment extends SherlockDialogFragment implements DialogInterface.OnClickListener {
	
	
	public static int BUTTON_OK = 0;
	public static int BUTTON_OKCANCEL = 1;
	public static int BUTTON_YESNO = 2;
	public static int BUTTON_OKCALL = 3;
	
	/**
	 * Cancel and No share 0, and OK and Yes share 1, so a listener tells them apart by the button
	 * set it receives, not by the code.
	 */
	public static int ALERT_CANCEL = 0;
	public static int ALERT_NO = 0;
	public static int ALERT_OK = 1;
	public static int ALERT_YES = 1;
	public static int ALERT_CALL = 2;
	
	private static boolean showNeedHelpMsg = true;
	
	public static SeldalioSharedAlertDialogFragment instance(int requestId, String message, String title, int buttons, int iconId) {

		SeldalioSharedAlertDialogFragment adf = new SeldalioSharedAlertDialogFragment();
		 
		Bundle bundle = new Bundle();
		bundle.putString("alert-message", message);
		bundle.putString("alert-title", title);
		bundle.putInt("alert-buttons", buttons);
		bundle.putInt("alert-icon", iconId);
		bundle.putInt("request-id", requestId);
		adf.setArguments(bundle);
	
		// Each new instance shows the help line again, even if an earlier one hid it.
		showNeedHelpMsg = true;
		
		return adf;

	}
	
	public interface AlertDialogListener {
		public void onAlertDialogDone(int requestId, int buttons, int clicked);
	}
	
	AlertDialogListener listener = null;
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		int rid = getArguments().getInt("request-id");
		int buttons = getArguments().getInt("alert-buttons");
		if (listener != null) {
			// Defaults to OK for any unmatched which value. For example, a BUTTON_OK dialog has
			// only a negative button, so tapping its OK reports ALERT_NO, which is 0.
			int clicked = ALERT_OK;
			if (which == DialogInterface.BUTTON_NEGATIVE) {
				if (buttons == BUTTON_OKCANCEL) {
					clicked = ALERT_CANCEL;
				}
				else {
					clicked = ALERT_NO;
				}
			}
			if (which == DialogInterface.BUTTON_POSITIVE) {
				if (buttons == BUTTON_OKCANCEL) {
					clicked = ALERT_OK;
				}
				else {
					clicked = ALERT_YES;
				}
			}
			// The neutral button exists only in a BUTTON_OKCALL dialog on a device with telephony.
			if (which == DialogInterface.BUTTON_NEUTRAL){
				clicked = ALERT_CALL;
			}
			
			listener.onAlertDialogDone(rid, buttons, clicked);
		}
	}
	
	public void SetHideNeedHelpMsg(){
		showNeedHelpMsg = false;
	}
	
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
	
		setCancelable(true);
		setStyle(STYLE_NORMAL, 0);
	}
	
	@Override 
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

		String title = getArguments().getString("alert-title");
		String msg = getArguments().getString("alert-message");
		int buttons = getArguments().getInt("alert-buttons");
		int icon = getArguments().getInt("alert-icon");
		
		boolean canCall = SeldalioSharedApplication.getInstance().isTelephonySupported();
		
		if (title != null) {
			b.setTitle(title);
		}
		
		String nh =  getString(R.string.need_help) + " " + getString(R.string.call_us);
		if (msg != null) {
			String fullMsg = msg;
			// The help line is appended on a new line after the message; with a null message it
			// becomes the whole message, and with neither the dialog has no message.
			if (buttons == BUTTON_OKCALL && canCall && showNeedHelpMsg) {
				fullMsg += "\n" + nh;
			}
			b.setMessage(fullMsg);
		}
		else {
			if (buttons == BUTTON_OKCALL && canCall && showNeedHelpMsg) {
				b.setMessage(nh);
			}
		}
		
		// An icon id of 0 means no icon.
		if (icon != 0) {
			b.setIcon(icon);
		}
		
		if (buttons == BUTTON_OKCANCEL) {
			b.setPositiveButton(R.string.ok, this);
			b.setNegativeButton(R.string.cancel, this);
		} else if (buttons == BUTTON_YESNO) {
			b.setPositiveButton(R.string.yes, this);
			b.setNegativeButton(R.string.no, this);
		} 
		else if (buttons == BUTTON_OKCALL){
			b.setPositiveButton(R.string.ok, this);
			if (canCall){
				b.setNeutralButton(R.string.call_us, this);
			}
		}
		else {
			// The single OK of BUTTON_OK, and any unknown button value, goes in the negative slot.
			b.setNegativeButton(R.string.ok, this);
		}
		
		AlertDialog ad = b.create();
		
		// Guarded by canCall, so the neutral button fetched in onShow exists.
		if (buttons == BUTTON_OKCALL && canCall) 
		{
			// button icons can only be set once the dialog's buttons exist
			ad.setOnShowListener(
		    	new DialogInterface.OnShowListener() 
		    	{
		    		@Override
		    		public void onShow(DialogInterface dialog) 
		    		{
		    			Button pButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
		    			pButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tick, 0, 0, 0);
		    			Button nButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL);
		    			nButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.call, 0, 0, 0);
		    		}
		    	}
			);	
		}		
		return ad;
	}
	
	/**
	 * The listener is held only in this field, not in the arguments; clicks made while it is null
	 * are ignored.
	 */
	public void setClickListener(AlertDialogListener listener) {
		this.listener = listener;
	}	
}
