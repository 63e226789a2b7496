/*
 * Static checks for payment card fields: a Luhn checksum on the number, length rules for CVV and
 * issue number, an MM/YY pattern test, and comparisons of expiry and issue dates against the
 * device calendar. The methods are independent of each other; the date methods read the month from
 * the first two characters and the year from the fourth onward.
 */
package com.seldalio.utils;

import java.util.Calendar;

public class CardValidator
{
	public static boolean validateCardNum(String card_num)
	{
		 // Strips whitespace and hyphens, so "4111 1111-1111 1111" is checked as digits only; an
		 // empty result fails the \d+ test.
		 String nonSpace = card_num.replaceAll("[\\s-]+", "");
		if (!nonSpace.matches("\\d+"))
			return false;
		
  	    int sum = 0;
  	    boolean alternate = false;
  	    // Luhn walk from the rightmost digit, doubling every second one; a doubled value over 9
  	    // becomes digit%10+1, e.g. 7*2=14 gives 5.
  	    for (int i = nonSpace.length() - 1; i >= 0; i--)
  	    {
  	        int digit = Integer.parseInt(nonSpace.substring(i, i + 1));
  	        if (alternate) 
  	        {
  	            digit *= 2;
  	            if (digit > 9) 
  	            	digit = (digit % 10) + 1;
  	        }
  	        sum += digit;
  	        if(alternate)
  	        	alternate = false;
  	        else
  	        	alternate = true;
  	    }
  	    // E.g. "79927398713": undoubled digits sum to 42, doubled ones to 28, total 70, so it is
  	    // valid.
  	    return (sum % 10) == 0;
	}
	
	public static boolean validateCardCVV(String cardCVV)
	{
		// Only exactly three or four digits pass.
		if (cardCVV.matches("\\d{3}"))
			return true;
		if (cardCVV.matches("\\d{4}"))
			return true;
		
		return false;
	}
	
	public static boolean validateIssueNum(String issueNum)
	{
		if (issueNum.matches("\\d+"))
			return true;
		return false;
	}
	
	public static boolean isValidMMYYFormat(String dt)
	{
		if (dt.matches("\\d{2}/\\d{2}"))
			return true;
		return false;
		
	}
	
	public static boolean validateCardExpDate(String dt)
	{
		try
		{
			Calendar cal        = Calendar.getInstance();
			int current_month   = cal.get(Calendar.MONTH) + 1;
			int current_year    = cal.get(Calendar.YEAR); 
		
			int mm = Integer.parseInt(dt.substring(0,2));
			// Two-digit years are taken as 2000 onward, so "07/25" means July 2025.
			int yy = 2000+Integer.parseInt(dt.substring(3));

			if ((mm <1) || (mm>12))
				return false;
			
			// A card expiring in the current month is still accepted.
			if ( (yy == current_year) && (mm<current_month))
				return false;
			
			if (yy < current_year)
				return false;
		}catch(Exception ex)
		{
		}
		// A parse exception is swallowed and control reaches return true.
		return true;
	}
	
	//is same format but the year and month cannot be after current year and month 
	public static boolean validateCardIssueDate(String dt)
	{
		try
		{
			Calendar cal        = Calendar.getInstance();
			int current_month   = cal.get(Calendar.MONTH) + 1;
			int current_year    = cal.get(Calendar.YEAR); 
		
			int mm = Integer.parseInt(dt.substring(0,2));
			int yy = 2000+Integer.parseInt(dt.substring(3));

			if ((mm <1) || (mm>12))
				return false;
			
			// An issue date in the current month is accepted.
			if ((yy == current_year) && (mm>current_month))
				return false;
			
			if (yy > current_year)
				return false;
		}catch(Exception ex)
		{
		}
		return true;
	}
	
	public static boolean validateBillingAddress(String billAdd)
	{
		// Requires at least two characters.
		return billAdd.length()>1;
		
		
	}
	
	public static boolean validateBillingPostCode(String billPc)
	{
		if (billPc.length()>0)
		{
			return true;
		}
			
		return false;
	}
	

}
