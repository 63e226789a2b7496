package com.seldalio.verbs;

import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;
import com.seldalio.seldalioShared.SeldalioSharedApplication;

/**
 * Sends the user's location to the backend for the tracking service
 */
public class TrackMe extends Verb
{
	public TrackMeRequest req = new TrackMeRequest();
	public TrackMeResponse resp = new TrackMeResponse();

	public TrackMe()
	{
		super("trackme");
	}

	public String request()
	{
		return JSONString(this.req);
	}

	public Object response(String _resp)
	{
		return GetObject(_resp, TrackMeResponse.class);
	}

	public class TrackMeRequest
	{
		public double latitude = 0.0;
		public double longitude = 0.0;
		public String id;// device id
		public String device;
		public String name;
		public String phone;
		public String email;
		public int job;
		public String buddy = null;// buddy's number

		/**
		 * Reads the device id, user and current job from application singletons, so it must be
		 * built after they are initialised; Gson parses a response class rather than this one.
		 */
		public TrackMeRequest()
		{
			super();
			this.id = SeldalioSharedApplication.getInstance().getDeviceGuid();
			this.device = SeldalioDefs.DEVICE_TYPE;
			// set up user info here as it is needed often
			User u = UserInfo.getInstance().getUser();
			this.name = u.name;
			this.phone = u.phone;
			this.email = u.email;
			// Throws if currentJob() returns null, and that would stop the enclosing TrackMe from
			// being created.
			this.job = SeldalioSharedApplication.getInstance().currentJob().jobid;
			
			String buddyph = DefaultSettings.getInstance().getSettings().buddy_phone;
			// The buddy number is sent only when contacting the buddy is allowed and the number is
			// not blank; otherwise it stays null and is left out of the JSON.
			if (SeldalioSharedApplication.getInstance().canContactBuddy())
			{
				if (buddyph != null && buddyph.trim().length() > 0)
					this.buddy = buddyph;
			}
		}

		/**
		 * Set lat and lon to most recent location determined
		 * 
		 * @param latitude
		 * @param longitude
		 */
		public void setLatLng(double latitude, double longitude)
		{
			this.latitude = latitude;
			this.longitude = longitude;
		}
	}

	public class TrackMeResponse
	{
		/**
		 * Comes from the reply; 0 if it is absent.
		 */
		public int p; // reporting period

		public TrackMeResponse()
		{
			super();
		}
	}
}
