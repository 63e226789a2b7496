/*
 * Hello call: req sends the device id and, when set, an account user. The reply tells the app what
 * the backend offers: payment types and whether each can be quoted, vehicle types and images,
 * cancel reasons, contact and terms links, limits, and flags for optional verbs such as trackme,
 * route and voucher. response() passes the reply to Verb's GetObject.
 */
package com.seldalio.verbs;

import com.seldalio.common.AccountUser;
import com.seldalio.common.References;

import java.util.ArrayList;
import java.util.List;

public class Hello extends Verb
{
	public HelloRequest req = new HelloRequest();
	public HelloResponse resp = new HelloResponse();
	public HelloError herr = new HelloError();

	public Hello()
	{
		super("hello");
	}

	public String request()
	{
		return JSONString(this.req);
	}

	public Object response(String _resp)
	{
		// A reply whose first field is access 1 is caught by GetObject and returned as Verb's
		// Offline object, not as a HelloResponse. For example, {"access":1,"offlineMessage":"x"}
		// loses its quotes, becomes {access:1,offlinemessage:x}, and matches the offline pattern.
		return GetObject(_resp, HelloResponse.class);
	}

	public class HelloError
	{
		public int access;
	}

	public class HelloRequest
	{
		public String id;
		public AccountUser user;

		public HelloRequest()
		{
			super();
			// With no user set, the field stays null and Gson leaves it out of the JSON.
			this.user = null;
		}

	}

	public class HelloResponse
	{
		public int access;
		public String facebookLink;
		public String twitterLink;
		public List<String> vehicleTypes;
		public List<String> vehicleImages;

		public List<References> references;
		public List<String> cancelReason;
		public boolean cash;
		public boolean card;
		public boolean account;
		public boolean cashQuotation;
		public boolean cardQuotation;
		public boolean accountQuotation;
		public boolean ringback;
		public boolean textback;
		public String phone;
		public String tandcURL;
		// show this in a web view or launch a browser if needed
		public int advanceTimeLimit;
		public boolean freeVehicles;
		public String vehicleImageVersion;
		public String addressShortcutFilename;
		
		public String addressShortcutVersion;
		public String cardInfoText;
		public boolean canCancel;
		public boolean canEdit;		
		
		public boolean buddy;
		public boolean buddyArriveText;
		// driver will text passenger when in range
		public boolean buddyCompleteText;
		// driver will text passenger when job complete
		public String offlineMessage;
		
		// use this message instead of the standard offline message
		// reported to the user
		public int activeJobLimit;
				
		public boolean voucher;
		public boolean trackme;   // supports trackme verb
		
        public boolean route;// supports route verb
        public boolean needDestination;// destination address required to book
        

		public HelloResponse()
		{
			super();
			this.vehicleTypes = new ArrayList<String>();
			this.vehicleImages = new ArrayList<String>();
			this.references = new ArrayList<References>();
			this.cancelReason = new ArrayList<String>();
			this.cash = false;
			this.card = false;
			this.account = false;
			this.cashQuotation = false;
			this.cardQuotation = false;
			this.accountQuotation = false;
			this.ringback = false;
			this.textback = false;
			this.advanceTimeLimit = 0;
			this.freeVehicles = false;
			this.addressShortcutVersion = "";
			this.canCancel = false;
			this.canEdit = false;
			this.buddy = false;
			this.trackme = false;
			this.voucher = false;
			this.route = false;
			this.buddyArriveText = false;
			this.buddyCompleteText = false;

		}

	}

}
