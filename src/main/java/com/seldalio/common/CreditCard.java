package com.seldalio.common;

import java.io.Serializable;

public class CreditCard implements Serializable
{
	private static final long serialVersionUID = 3390693113945984059L;
	// PAN
	public String pan;
    public String expiry;
    
    public String cvv;
    public String address, postcode;
    public String issueDate, issueNumber;
    
	public CreditCard()
	{
		pan = expiry = cvv = "";
		address = postcode = issueDate = issueNumber = "";
	}

	// Just clone
	public CreditCard(CreditCard card)
	{
		this.pan = card.pan;
		this.expiry = card.expiry;
		this.cvv = card.cvv;
		this.address = card.address;
		this.postcode = card.postcode;
		this.issueDate = card.issueDate;
		this.issueNumber = card.issueNumber;
	}
	

	//Replacing all the characters of 'cvv' with character 'x' and returning the new string so formed
	public String getMaskedCVV()
	{
		// The regex "." replaces each character, so "123" gives "xxx" and the length shows.
		if (cvv == null)
			return "";
		return cvv.replaceAll(".", "x");
	}
	
	//Hide digits in PAN - show last 4
	public String getMaskedPan()
	{
		// A PAN of 4 characters or fewer returns an empty string, not the digits.
		if (pan == null || pan.length() <= 4)
			return "";
		int numberOfXs = pan.length() - 4;
		// A new char array holds NUL characters, which are swapped for x; for 16 digits this is 12
		// x's then the last 4.
		String xs = new String(new char[numberOfXs]).replace("\0", "x");
		return xs + pan.substring(numberOfXs);
	}

	public boolean isValid()
	{
		// Issue date and number are not required; throws if any required field is null.
		return (pan.length() != 0 && expiry.length() != 0 && cvv.length() != 0 && address.length() != 0 && postcode.length() != 0);
	}
}
