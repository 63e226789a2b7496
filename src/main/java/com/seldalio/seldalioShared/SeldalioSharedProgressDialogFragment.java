package com.seldalio.seldalioShared;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * Indeterminate progress dialog shown while a request runs; its message travels in the argument
 * bundle so it survives recreation.
 */
public class SeldalioSharedProgressDialogFragment extends SherlockDialogFragment {
	
	/**
	 * The message goes into the arguments, not a field, because the framework rebuilds the
	 * fragment from its arguments after a configuration change.
	 */
	public static SeldalioSharedProgressDialogFragment instance(String message) {

		SeldalioSharedProgressDialogFragment pdf = new SeldalioSharedProgressDialogFragment();
		
		Bundle bundle = new Bundle();
		bundle.putString("progress-message", message);
		pdf.setArguments(bundle);
		
		return pdf;
	}
	
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		// The request goes on whatever the user does, so the dialog stays until it is dismissed.
		setCancelable(false);
	}
	
	@Override 
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog pd = new ProgressDialog(getActivity());
		// The key must match the one written in instance().
		pd.setMessage(getArguments().getString("progress-message"));
		pd.setIndeterminate(true);
		return pd;
	}
}
