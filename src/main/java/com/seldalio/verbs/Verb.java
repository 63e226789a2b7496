package com.seldalio.verbs;

import com.seldalio.utils.LOG;
import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Common parent class for all verbs. A verb consists of a request object, a
 * responses object and an error object.
 * 
 */
public abstract class Verb
{
	/**
	 * transient keeps the name out of Gson output.
	 */
	private final transient String verbName;

	public Verb(String verbName)
	{
		super();
		this.verbName = verbName;
	}

	public boolean isErrorObj(Object obj)
	{
		boolean result = false;
		if (obj != null)
		{
			Class cls = obj.getClass();
			// An exact class match, so subclasses do not count.
			if (Error.class == cls)
				result = true;
		}
		return result;
	}

	public boolean isOfflineObj(Object obj)
	{
		boolean result = false;
		if (obj != null)
		{
			Class cls = obj.getClass();
			if (Offline.class == cls)
				result = true;
		}
		return result;
	}

	public String verbName()
	{
		return verbName;
	}

	protected Object GetObject(String _resp, Type classType)
	{
		Object obj = null;
		try
		{
			// Quotes are stripped and the text lowercased only to detect the shape of the reply;
			// parsing still uses the raw text. For example {"Error":"x"} becomes {error:x}.
			String err = _resp.replace("\"", "").trim().toLowerCase();
			// Error replies are tried first, then access 1 as offline; anything else is parsed as
			// the expected type.
			if (err.matches("^\\{error:.*"))
				obj = new Gson().fromJson(_resp, Error.class);
			else if (err.matches("^\\{access:1.*"))
				obj = new Gson().fromJson(_resp, Offline.class);
			else
				obj = new Gson().fromJson(_resp, classType);
		}
		catch (Exception e)
		{
			LOG.d("Booker", "verb GetObject : " + e.getMessage());
		}
		return obj;
	}

	protected String JSONString(Object o)
	{
		// Returns "" if serialization throws.
		String s = "";
		try
		{
			s = new Gson().toJson(o);
		}
		catch (Exception e)
		{
			LOG.d("Booker", "verb JSONString :" + e.getMessage());
		}
		return s;
	}

	public abstract String request();

	public abstract Object response(String _resp);

	public class Error
	{
		public String error;
	}

	/**
	 * Indicates backend is offline
	 * 
	 */
	public class Offline
	{
		public int access; // Always set = 1.

		public String offlineMessage;

		public Offline()
		{
			super();
		}

		/**
		 * Return offline message to be displayed to users instead of standard one
		 * 
		 * Standard message may be appropriate so just pass it in.
		 * 
		 * @return the offline message, or stdOfflineMsg if none is set
		 */
		public String getOfflineMessage(String stdOfflineMsg)
		{
			// A blank or whitespace-only message falls back to stdOfflineMsg.
			return (offlineMessage != null && offlineMessage.trim().length() != 0) ? offlineMessage
				: stdOfflineMsg;
		}
	}
}
