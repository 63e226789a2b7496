package com.seldalio.verbs;

import com.seldalio.common.References;

import java.util.List;

/**
 * Checks account login details against the server.
 */
public class Credentials extends Verb
{
	public CredentialsRequest req = new CredentialsRequest();
	public CredentialsResponse resp = new CredentialsResponse();

	public Credentials()
	{
		super("credentials");
	}

	public String request()
	{
		return JSONString(this.req);
	}

	public Object response(String _resp)
	{
		return GetObject(_resp, CredentialsResponse.class);
	}

	public class CredentialsRequest
	{
		public String username;
		public String password;
		public String account;
		// optional account id

		public CredentialsRequest()
		{
			super();
		}

	}

	/**
	 * No defaults are set, so references stays null when the reply lacks it.
	 */
	public class CredentialsResponse
	{
		public List<References> references;
		// references, which are managed by the member
		public boolean valid;
		// if true then account info is valid

		public CredentialsResponse()
		{
			super();
		}

	}

}
