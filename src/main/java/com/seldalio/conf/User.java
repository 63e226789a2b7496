/*
 * Serializable user contact record that checks whether name, phone and email are filled in, either
 * as one boolean or as a bitmask of what is missing.
 */
package com.seldalio.conf;

import java.io.Serializable;

public class User implements Serializable {
	/**
	 * The flags are distinct powers of two, so adding them works like a bitwise OR.
	 */
	public static final int	MISSING_NAME			= 1;
	public static final int MISSING_PHONE			= 2;
	public static final int MISSING_EMAIL			= 4;
	private static final long	serialVersionUID	= 5573980614673219536L;
	public String               email           	= "";
	public String               phone            	= "";
	public String               name             	= "";
	
	/**
	 * Fields must not be null, since length() is called on each; an empty string counts as
	 * missing.
	 */
	public boolean IsUserValid(){
		return ((name.length()>0) && (phone.length()>0) && (email.length()>0));
	}
	
	/**
	 * Sums the flags of empty fields; for example, an empty name and an empty email give 1 + 4 =
	 * 5, and 0 means nothing is missing.
	 */
	public int isUserInfoMissing(){
		int missing = 0;
		if (name.length()==0) missing+=MISSING_NAME;
		if (phone.length()==0) missing+=MISSING_PHONE;
		if (email.length()==0) missing+=MISSING_EMAIL;
		return missing;
	}
}
