package com.seldalio.common;

import java.io.Serializable;

/**
 * One account reference: its label from the server, the value the user enters and whether a
 * value is required.
 */
public class References implements Serializable
{
	/**
	 * Fixed so stored serialized copies still deserialize.
	 */
	private static final long serialVersionUID = 8260497532734514309L;

	public String reference;
	public String refValue;
	public boolean mandatory;

	//Initialises the label and value with an empty string; not mandatory.
	public References()
	{
		reference = refValue = "";
		mandatory = false;
	}

	//Returns 'true' if the reference is not mandatory or its value is not blank.
	public boolean isValid()
	{
		// Whitespace counts as empty, e.g. "  " fails when mandatory.
		return (!mandatory || refValue.trim().length() != 0);
	}
}
