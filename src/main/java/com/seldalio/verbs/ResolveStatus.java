package com.seldalio.verbs;

import com.seldalio.common.Address;
import com.seldalio.common.Status;

import java.util.List;

/**
 * Looks up a booking by its uuid, the value Book sends as uuid.
 */
public class ResolveStatus extends Verb
{
	public ResolveStatusRequest req = new ResolveStatusRequest();
	public ResolveStatusResponse resp = new ResolveStatusResponse();

	public ResolveStatus()
	{
		super("resolvestatus");
	}

	public String request()
	{
		return JSONString(this.req);
	}

	public Object response(String _resp)
	{
		return GetObject(_resp, ResolveStatusResponse.class);
	}

	/**
	 * Per-booking result; pickup, dropoff and via stay null unless the reply fills them.
	 */
	public class Resolve
	{
		public boolean authorised;
		// indicates if pre-authorization happened
		public String authCode;
		// authorization number in case of pre-authorization
		public double price;
		// fare quote of this trip
		public int priceAvailable;
		public String review = "";
		// similar to address but contains additional landmark information if, at
		// booking time, some addresses have been ambiguous
		public Address pickup = null;
		public Address dropoff = null;
		public List<Address> via = null;

		public Resolve()
		{
			super();
			this.review = "";
		}

	}

	public class ResolveStatusRequest
	{
		public String uuid;

		public ResolveStatusRequest()
		{
			super();
		}

	}

	/**
	 * Both lists stay null when the reply leaves them out, so callers must check before iterating.
	 */
	public class ResolveStatusResponse
	{
		public List<Status> status;
		public List<Resolve> resolve;

		public ResolveStatusResponse()
		{
			super();
		}

	}

}
