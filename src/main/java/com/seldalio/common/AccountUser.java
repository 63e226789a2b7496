package com.seldalio.common;

import java.io.Serializable;

/**
 * Account login used to pay by account; Gson writes it as {account, username, password} in the
 * hello and book requests.
 */
public class AccountUser implements Serializable
{
	/**
	 * Fixed value keeps earlier serialized copies readable; changing it makes them fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -2783315061941327204L;

	// optional account id
	public String account;
	public String username;
	public String password;

	//Initialises all the member variables with an empty string.
	public AccountUser()
	{
		account = username = password = "";
	}

	//Clones the specified 'AccountUser'.
	public AccountUser(AccountUser user)
	{
		// Copies the field references; strings are immutable, so later edits to one object never
		// reach the other.
		account = user.account;
		username = user.username;
		password = user.password;
	}

	//Returns 'true' if both username and password are not empty; the account id is optional.
	public boolean isValid()
	{
		return (username.length() != 0 && password.length() != 0);
	}
}
