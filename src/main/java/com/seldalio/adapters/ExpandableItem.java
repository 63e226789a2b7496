/*
 * Groups Address entries under a header string, with optional premise and description text.
 */
package com.seldalio.adapters;

import com.seldalio.common.Address;

import java.util.ArrayList;
import java.util.List;

public class ExpandableItem 
{
	public String headerText;
	public String premise = null;
	public String description = "";
	public List<Address> addressList;
	
	public  ExpandableItem(String header)
	{
		headerText = header;
		addressList = new ArrayList<Address>();
	}
	
	/**
	 * Returns the held list itself, so changes made by callers change this item.
	 */
	public List<Address> getChildItems() 
	{
        return this.addressList;
	}
}
