/*
 * Jobstatus call: req lists the Job IDs to query, and response() parses the reply as a list of
 * Status elements unless Verb finds an error or offline reply first.
 */
package com.seldalio.verbs;

import com.seldalio.common.Status;

import java.util.ArrayList;
import java.util.List;

public class JobStatus extends Verb
{
	public JobStatusRequest req = new JobStatusRequest();
	public JobStatusResponse resp = new JobStatusResponse();

	public JobStatus()
	{
		super("jobstatus");
	}

	public String request()
	{
		return JSONString(this.req);
	}

	public Object response(String _resp)
	{
		return GetObject(_resp, JobStatusResponse.class);
	}

	public class JobStatusRequest
	{
		public List<Integer> job;
		// a list of Job IDs to query
		public List<Integer> route; // request drivers route

		public JobStatusRequest()
		{
			super();
			// The job list starts empty so callers can add IDs at once. route stays null and is
			// left out of the JSON unless it is set.
			this.job = new ArrayList<Integer>();
		}

	}

	public class JobStatusResponse
	{
		public List<Status> status;
		// a list of status elements

		public JobStatusResponse()
		{
			super();
		}

	}

}
