package com.seldalio.communication;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.seldalio.conf.SeldalioDefs;
import com.seldalio.seldalioShared.SeldalioSharedProgressDialogFragment;
import com.seldalio.seldalioShared.R;
import com.seldalio.utils.BaseUrlDecider;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Verb;
import com.seldalio.verbs.Wrapper;

/**
 * Sends one wrapped verb as JSON over HTTP and passes the response to the callback on the UI
 * thread.
 */
public class JsonReqRespHandler extends HttpCommunication
{
	private final AsyncTaskCompleteListener callback;
	SeldalioSharedProgressDialogFragment pdf = null;
	Context _context = null;
	private final boolean isSecure;
	
	public JsonReqRespHandler (AsyncTaskCompleteListener callback)
	{
		super(false);	
		this.callback = callback;
		isSecure = false;
	}
	
	//Boolean variable set as true implies a long time-out duration, whereas when set as false
	//implies a short time-out duration, and the http connection is secured if 
	//the boolean variable 'isSecure' is set to true
	public JsonReqRespHandler (AsyncTaskCompleteListener callback, boolean longTimeOut, boolean isSecure)
	{
		super(longTimeOut);	
		this.callback = callback;
		this.isSecure = isSecure;
	}
	
	public void sendJSON(Context context, //Current context
			Verb verb, //Request object to be serialised to JSON 
			boolean progress, //Show progress dialog
			String progressMsg) //Message for progress dialog
	{
		_context = context;

		// Wrap the verb before serialising it
		Verb _verb = new Wrapper (verb);
		
		String url = BaseUrlDecider.getInstance().getBaseUrl();
		
		// replaceFirst changes the first "http" in the base URL, so a base URL already starting
		// with https would become httpss.
		if (isSecure)
			url = url.replaceFirst("http", "https");
		
		if (!url.endsWith("/"))
	    	url += "/";

		// The verb name is added as the query string after the '?'.
		url += SeldalioDefs.SMART_SERVER_ISAPI_DLL + "?";
		
		url += _verb.verbName();
		setUrl(url);
		
		if (progress)
		{
			try
			{
				// A null or empty message falls back to the default wait text.
				String msg = (progressMsg != null && progressMsg.length() != 0) ? progressMsg : context.getString(R.string.please_wait_message);
				
				pdf = SeldalioSharedProgressDialogFragment.instance(msg);
				// The cast needs a FragmentActivity context; any failure is caught and the request
				// is still sent without a dialog.
				pdf.show(((FragmentActivity)context).getSupportFragmentManager(), null);
				
			}
			catch(Exception e)
			{
				if(pdf != null)
					pdf.dismiss();
			}
				
		}

		final String  jsonString = _verb.request();
		LOG.i("Booker", "Wrapper request = "+jsonString + "\n URL = " +url);
		// execute runs once per task instance, so each request needs a new handler.
		execute(new String[]{jsonString});
	}

	public void sendJSON(Context context, //Current context
			Verb verb, //Request object to be serialised to JSON 
			String progressMsg) //Message for progress dialog
	{
		sendJSON(context, verb, true, progressMsg);
	}
	
	@Override
    protected void onPostExecute(String response) 
	{
		super.onPostExecute(response);
		
		// The dialog is closed before the callback, so the callback can show its own UI.
		cancelProgressDlg();
		
	    callback.onTaskComplete(response); 
	}
	
	void cancelProgressDlg()
	{
		// dismiss can throw once the activity state is saved; that exception is swallowed so the
		// callback still runs.
		try
		{
			if(pdf != null)
				pdf.dismiss();
		}
		catch(Exception e)
		{
			
		}
	}
}
