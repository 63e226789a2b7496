package com.seldalio.common;

import java.io.Serializable;

/**
 * Location plus optional labels; isValid, toString and isEqualTo look only at address and
 * postcode.
 */
public class Address implements Serializable
{
	private static final long serialVersionUID = -6091713585713375611L;
	
	public String address;
	public String postcode;
	public int precision;
	public double latitude;
	public double longitude;
	
	public String title;
	public String name;
	public String notes;

	public boolean isHome = false;
	
	//Initialises all the member variables with an empty string,except isHome which is to be false.
	public Address()
	{
		address = postcode = title = name = notes = "";
		isHome = false;
	}
	
	//Clones the specified 'Address'.
	public Address(Address other)
	{
		address = other.address;
		postcode = other.postcode;
		latitude = other.latitude;
		longitude = other.longitude;
		precision = other.precision;
		title = other.title;
		name = other.name;
		notes = other.notes;
		isHome = other.isHome;
	}
	
	//Clones the location details of the specified 'Address'; title, name and notes are not copied.
	public Address(Address other, boolean nullNotesTitle)
	{
		address = other.address;
		postcode = other.postcode;
		latitude = other.latitude;
		longitude = other.longitude;
		precision = other.precision;
		isHome = other.isHome;
		
		if(nullNotesTitle)
			title = name = notes = null;
	}
	
	//Returns 'true' if both address and postcode are not empty; and 'false' if any one of them is empty.
	public boolean isValid ()
	{
	    // Throws NullPointerException if address or postcode is null.
	    return (address.length() != 0 && postcode.length() != 0);
	}

	//Returns the 'String' built so the value of 'title' (if it is not empty) is in Bold and the value
	//of resultant 'String' from call of 'toString'  method in next line.
	public String toHtmlString()
	{
		// The title goes in unescaped, so any markup in it is rendered by Html.fromHtml.
		String retVal = (title != null && title.trim().length() > 0) ? "<b>"+title.trim()+"</b><br/>" : "";
        return retVal + this.toString();
    }
    
	//Returns the 'String' built so that the value of 'name' (if it is not empty) is in Bold and the value
	//of resultant 'String' from call of 'toString'  method in next line
    public String toHtmlNameString()
	{
    	// Checks the untrimmed length, so a name of only spaces gives an empty bold line.
    	String retVal = (name != null && name.length() > 0) ? "<b>"+name.trim()+"</b><br/>" : "";
    	return retVal + this.toString();
    }
    
	//If <code>Address</code> object is valid ,this method returns a string combining 'address' and 'postcode'
	//i.e. {@code address},{@code postcode} or else an empty string.
    @Override
    public String toString()
	{
    	if (isValid())
    	{
    		return address + ", " + postcode;
    	}
    	return "";
    }
 
	//Compares the specified <code>Address </code>object with this <code>Address object</code>
    public boolean isEqualTo(Address addressObj)
	{
    	// Case-insensitive, and coordinates are ignored; addressObj must not be null.
    	return	this.address.equalsIgnoreCase(addressObj.address) &&
    	this.postcode.equalsIgnoreCase(addressObj.postcode);
    }
}
