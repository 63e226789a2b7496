/*
 * Search call: req sends free text and a match limit, and response() parses the reply as a count
 * and a list of matching addresses, or as Verb's Error or Offline object.
 */
package com.seldalio.verbs;

import com.seldalio.common.Address;

import java.util.ArrayList;
import java.util.List;

public class Search extends Verb
{
	public SearchRequest req = new SearchRequest();
	public SearchResponse resp = new SearchResponse();

	public Search()
	{
		super("search");
	}

	public String request()
	{
		return JSONString(this.req);
	}

	public Object response(String _resp)
	{
		return GetObject(_resp, SearchResponse.class);
	}

	public class SearchRequest
	{
		public int matchlimit;
		// limit the number of results
		public String address;
		// some text to search the address

		public SearchRequest()
		{
			super();
		}

	}

	public class SearchResponse
	{
		public int count;
		public List<Address> match;

		public SearchResponse()
		{
			super();
			// A new instance reads as zero matches with an empty list rather than null.
			this.match = new ArrayList<Address>();
			this.count = 0;
		}

	}

}
