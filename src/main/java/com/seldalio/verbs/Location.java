/*
 * Location call: req sends a latitude, longitude and precision, and response() parses the reply as
 * a count plus a list of matching addresses, or as Verb's Error or Offline object.
 */
package com.seldalio.verbs;

import com.seldalio.common.Address;

import java.util.List;

public class Location extends Verb
{
	public LocationRequest req = new LocationRequest();
	public LocationResponse resp = new LocationResponse();

	public Location()
	{
		super("location");
	}

	public String request()
	{
		return JSONString(this.req);
	}

	public Object response(String _resp)
	{
		return GetObject(_resp, LocationResponse.class);
	}

	public class LocationRequest
	{
		public double latitude;
		public double longitude;
		public int precision;

		public LocationRequest()
		{
			super();
		}

	}

	public class LocationResponse
	{
		public int count;
		// the number of results
		public List<Address> match;
		// address matches

		public LocationResponse()
		{
			// Unlike SearchResponse, this constructor leaves match null, so callers need a null
			// check.
			super();
		}

	}

}
