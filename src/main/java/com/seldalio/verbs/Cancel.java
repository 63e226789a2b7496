/*
 * Cancel call: the caller sets req.job, request() turns req into JSON, and response() parses the
 * reply as a CancelResponse unless Verb finds an error or offline reply first.
 */
package com.seldalio.verbs;

public class Cancel extends Verb
{
	public CancelRequest req = new CancelRequest();
	public CancelResponse resp = new CancelResponse();

	public Cancel()
	{
		super("cancel");
	}

	public String request()
	{
		return JSONString(this.req);
	}

	public Object response(String _resp)
	{
		return GetObject(_resp, CancelResponse.class);
	}

	public class CancelRequest
	{
		public int job;
		// the Job ID from the call-up
		public String reason = "";
		// optional reason for cancelling

		public CancelRequest()
		{
			super();
			// Starts as an empty string rather than null, so an unset reason is still sent as an
			// empty value and not left out of the JSON.
			this.reason = "";
		}

	}

	public class CancelResponse
	{
		public int status;
		public boolean needsRefund = false;

		public CancelResponse()
		{
			super();
			this.needsRefund = false;
		}

	}

}
