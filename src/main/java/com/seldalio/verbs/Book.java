package com.seldalio.verbs;

import com.seldalio.common.AccountUser;
import com.seldalio.common.Address;
import com.seldalio.common.CreditCard;
import com.seldalio.common.References;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.job.Job;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the "book" verb; initReq copies a Job into req, and request() serializes req to JSON with
 * Gson.
 */
public class Book extends Verb
{
	public BookRequest req = new BookRequest();
	public BookResponse resp = new BookResponse();

	public Book()
	{
		super("book");
	}

	/**
	 * Call once per instance: references are appended to the list made by the constructor, so a
	 * second call duplicates them.
	 */
	public void initReq(Job job, boolean book)
	{
		this.req.device = SeldalioDefs.DEVICE_TYPE;
		this.req.id = job.deviceid;
		this.req.book = book;
		this.req.uuid = job.jobuuid;
		this.req.payment = job.paymentTypeStr;

		// account payment: send user and references
		if (job.paymentType == SeldalioDefs.PAYMENT_TYPE_ACCOUNT)
		{
			this.req.user = job.user;
			// The list from the BookRequest constructor is only kept for account payment; for any
			// other payment type it becomes null.
			for (References ref : job.references)
			{
				BookRefs rr = new BookRefs();
				rr.name = ref.reference;
				rr.value = ref.refValue;
				this.req.references.add(rr);
			}
		}
		else
		{
			// Both are nulled rather than left at their constructor defaults, which are empty
			// objects that Gson would still serialize.
			this.req.user = null;
			this.req.references = null;
		}

		// card payment: send card
		if (job.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD)
		{
			this.req.card = job.card;
		}
		else
		{
			// Card details go out only when paymentType is 1; any other value sends null.
			this.req.card = null;
		}

		this.req.name = job.name;
		this.req.email = job.email;

		this.req.phone = job.phone;

		this.req.pickup = new Address(job.pickup, true);
		// Without a valid dropoff, req.dropoff keeps the empty Address from the constructor.
		if (job.dropoff.isValid() == true)
			this.req.dropoff = new Address(job.dropoff, true);
		if (job.vias != null)
		{
			// first and last entries are pickup and dropoff
			int vc = job.vias.getCount() - 2;
			if (vc > 0)
			{
				this.req.via = new ArrayList<Address>();
				for (int i = 1; i <= vc; i++)
					this.req.via.add(job.vias.getAddress(i));
			}
		}
		this.req.vehicleType = job.vehicleType;
		this.req.localTime = job.pickuptime;
		this.req.ringback = job.ringback;

		this.req.textback = job.textback;
		this.req.notes = job.notes;
		this.req.buddy = job.buddy;
		this.req.buddyArriveText = job.buddyArriveText;
		this.req.buddyCompleteText = job.buddyCompleteText;
		this.req.voucher = job.voucher;
		// replaces is only set when book is true, and only for positive job ids, so otherwise it
		// stays null.
		if (book == true && job.replaces > 0)
			this.req.replaces = job.replaces;
	}

	public String request()
	{
		return JSONString(this.req);
	}

	public Object response(String _resp)
	{
		return GetObject(_resp, BookResponse.class);
	}

	private class BookRefs
	{
		public String name;
		public String value;
	}

	/**
	 * Serialized by Gson; fields left null are omitted from the JSON, while primitives always
	 * appear.
	 */
	public class BookRequest implements Serializable
	{
	    private static final long serialVersionUID = 1L;
		
		public String device;
		public String id;
		public String uuid;
		public boolean book;
		public AccountUser user;
		// if used, payment is by account
		public CreditCard card;
		// if used, payment is by credit card
		public List<BookRefs> references;
		// references, which are managed by the member
		public String payment;
		// "CASH", "CARD", "ACCOUNT"; member's choice
		public String name;
		// passenger's name
		public String email;
		// passenger's email
		public String phone;
		// passenger's phone
		public Address pickup;
		// mandatory pickup-information
		public Address dropoff;
		// optional dropoff-information
		public List<Address> via;
		// optional via-information
		public String vehicleType;
		// optional vehicle type
		public String time;
		public String localTime;
		// "HH:MM" or "ASAP"
		public boolean ringback;
		// indicates if driver is asked to call back the passenger
		public boolean textback;
		// indicates if driver is asked to text back the passenger
		public Integer replaces;
		// Job ID of a job which this job replaces
		// note that replaces can be used ONLY in combination with book = true
		public String notes;
		// additional information for this job
		public String buddy;
        // send position via SMS to this phone number
		       		   
		public boolean buddyArriveText = false;
		// passenger wants to be texted when vehicle arrives
		public boolean buddyCompleteText = false;
		// passenger wants to be texted when job is complete
		public String voucher = null;
		// number validating booking made with voucher payment type

		/**
		 * Default construct assigns null to "replaces", "buddy" and "voucher"
		 */
		public BookRequest()
		{
			super();
			this.replaces = null;
			this.buddy = null;
			this.voucher = null;
			this.user = new AccountUser();
			this.card = new CreditCard();
			this.references = new ArrayList<BookRefs>();
			this.pickup = new Address();
			this.dropoff = new Address();
			this.via = new ArrayList<Address>();

		}

	}

	/**
	 * Fields are filled by Gson from the server reply, and the defaults stand when a key is
	 * absent.
	 */
	public class BookResponse implements Serializable
	{
	    private static final long serialVersionUID = 2L;
		
		public int jobID;
		// unique Job ID assigned by the web server
		public double price;
		// fare quote of this trip
		public String authCode;
		// authorization number in case of pre-authorization
		public int priceAvailable;
		public boolean authorised;
		// indicates if pre-authorization happened
		public String review = "";
		// similar to address but contains additional landmark information if, at
		// booking time, some addresses have been ambiguous
		public Address pickup = null;
		// detailed set of pickup address info
		public Address dropoff = null;
		// detailed set of destination address info
		public List<Address> via = new ArrayList<Address>();
		// detailed set of intermediate stops via addresses info

		public BookResponse()
		{
			super();
			this.review = "";
			this.pickup = null;
			this.dropoff = null;
			this.via = new ArrayList<Address>();
		}

	}

}
