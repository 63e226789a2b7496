/*
 * Chooses which of three server URL string resources the app talks to, using an integer index kept
 * in the app's global shared preferences. getContentUrl builds on getBaseUrl, and moveNext rotates
 * the stored index 0, 1, 2, 0 so the next getBaseUrl call returns the next server. The singleton
 * holds no state of its own; the index lives only in preferences, so it survives restarts.
 */
package com.seldalio.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.seldalio.conf.SeldalioDefs;
import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.seldalioShared.R;

public class BaseUrlDecider  	
{                               
	private static BaseUrlDecider instance = null;
	private final String PREFS_IP_IDX = "ip_idx";
	
	
	public static BaseUrlDecider getInstance()
	{			                    
		if(instance== null)    
			instance = new BaseUrlDecider();
		return instance;
    }
	
	public BaseUrlDecider (){}
	
	
	public String getBaseUrl()
	{
		Context ctx =     SeldalioSharedApplication.getInstance();
	

		String ret_url                = ctx.getString(R.string.server_url);

		try
		{
		    SharedPreferences prefs       = ctx.getSharedPreferences(SeldalioDefs.GLOBAL_PREF_FILE,Context.MODE_PRIVATE);
		    // An unset key reads as 0, and any index other than 1 or 2 falls to the else branch
		    // and gets server_url.
		    int ip_idx                	  = prefs.getInt(PREFS_IP_IDX, 0);

		    if(ip_idx == 1)
		    	ret_url = ctx.getString(R.string.server_url1);
		    else if (ip_idx==2)
		    	ret_url = ctx.getString(R.string.server_url2);
		    else
		    	ret_url = ctx.getString(R.string.server_url);

		}
			catch(Exception ex)
			{
				// If reading preferences throws, the result falls back to server_url.
				ret_url = ctx.getString(R.string.server_url);
			}

		return ret_url;
	}
	
	public String getContentUrl()
	{
		String ret = getBaseUrl().toLowerCase();
		if (!ret.endsWith("/"))
			ret += "/";		
		ret  += "content/";
		return ret;
	}
	
	public void moveNext()
	{
		try
		{	
		    Context ctx =     SeldalioSharedApplication.getInstance();
		
			// Without an application context there is nothing to read or write, so the index is
			// left unchanged.
			if (ctx == null) 
				return;

		    SharedPreferences prefs       = ctx.getSharedPreferences(SeldalioDefs.GLOBAL_PREF_FILE,Context.MODE_PRIVATE);
		    int ip_idx                	  = prefs.getInt(PREFS_IP_IDX, 0);
		
		    ip_idx++;
		    // Wraps after the third server, so index 2 moves back to 0.
		    if ((ip_idx)>2)
		    	ip_idx = 0;
		  
		    // commit writes synchronously; any exception is swallowed, so moveNext never throws to
		    // its caller.
		    prefs.edit().putInt(PREFS_IP_IDX, ip_idx).commit();
		}catch(Exception ex)
		{
			
		}
	}
}
