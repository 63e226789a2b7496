/*
 * Showfree call: req sends a position and a search radius. response() parses the reply into
 * vehicle entries, a list of vehicle types and a list of arrival estimates, or into Verb's Error
 * or Offline object.
 */
package com.seldalio.verbs;

import java.util.ArrayList;
import java.util.List;

public class ShowFree extends Verb
{
	public FreeVehicleRequest req = new FreeVehicleRequest();
	public FreeVehicleResponse resp = new FreeVehicleResponse();

	public ShowFree()
	{
		super("showfree");
	}

	public String request()
	{
		return JSONString(this.req);
	}

	public Object response(String _resp)
	{
		return GetObject(_resp, FreeVehicleResponse.class);
	}

	/**
	 * One vehicle entry, filled field by field from the reply JSON with no checks here.
	 */
	public class FreeVehicle
	{
		public double lat;
		public double lng;
		public int vel;
		public int dir;
		public int mask;
		public String desc;
	}

	/**
	 * This class has no constructor, so all three values start at zero until the caller sets them.
	 */
	public class FreeVehicleRequest
	{
		public double latitude;
		public double longitude;
		public int radius;
		// search radius with reference to latitude and longitude
	}

	public class FreeVehicleResponse
	{
		public List<FreeVehicle> vehicle;
		public List<Integer> eta;
		// estimated minutes to arrival for this type
		public List<String> vehicleType;

		public FreeVehicleResponse()
		{
			super();
			// All three lists start empty rather than null.
			this.vehicle = new ArrayList<FreeVehicle>();
			this.vehicleType = new ArrayList<String>();
			this.eta = new ArrayList<Integer>();
		}

	}
}
