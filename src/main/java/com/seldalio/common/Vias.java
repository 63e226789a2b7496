package com.seldalio.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Ordered stops: index 0 is the pickup, the last index is the drop-off, and vias are in between.
 * The constructor fills both ends with empty addresses so the list always has at least two.
 */
public class Vias implements Serializable
{
	private static final long serialVersionUID = -7214898657406562010L;

	ArrayList<Address> _vias = new ArrayList<Address>();
	
	public Vias()
	{
		_vias.add(new Address());
		_vias.add(new Address());
	}
	
	//Returns total number of addresses including pickup and destination
	public int getCount()
	{
		return _vias.size();
	}
	
	//Reverses the order of all addresses
	public void reverse()
	{
		Collections.reverse(_vias);
	}
	
	public void setPickup(Address address)
	{
		// Throws if the list is empty.
		_vias.set(0, address);
	}
	
	//Sets to Empty pick-up address
	public void clearPickup()
	{
		setPickup(new Address());
	}
	
	public void setDropOff(Address address)
	{
		// With a single element this overwrites the pickup too.
		_vias.set(_vias.size()-1, address);
	}
	
	public void clearDropOff()
	{
		setDropOff(new Address());
	}
	
	public void addVia(Address address)
	{
		int doffidx = _vias.size()-1;
		// Inserting before the current last index keeps the drop-off last.
		_vias.add(doffidx, address);
	}
	
	public void setVia(int idx, Address address)
	{
		if (idx == 0)
			setPickup(address);
		else
		if (idx == (_vias.size()-1))
			setDropOff(address);
		else
			_vias.set(idx, address);
	}
	
	/**
	 * The ends are cleared, not removed, so the list never drops below two entries.
	 */
	public void removeVia(int idx)
	{
		if (idx == 0)
			clearPickup();
		else
		if (idx == (_vias.size()-1))
			clearDropOff();
		else
			_vias.remove(idx);
	}
	
	//Swaps the address at 'idx' with the previous one; an invalid address left at 'idx' is removed.
	public void up(int idx)
	{
		// If the address moved down into idx is invalid, it is removed; at an end it is reset to
		// empty instead.
		if (idx > 0 && idx <= (_vias.size()-1))
		{
			Collections.swap(_vias, idx, idx-1);
			if (!_vias.get(idx).isValid())
				removeVia(idx);
		}
	}
	
	//Swaps the address at 'idx' with the next one; an invalid address left at 'idx' is removed.
	public void down(int idx)
	{
		if (idx >= 0 && idx < (_vias.size()-1))
		{
			Collections.swap(_vias, idx, idx+1);
			if (!_vias.get(idx).isValid())
				removeVia(idx);
		}
	}
	
	//Returns the address at 'idx', if 'ArrayList _via' count is greater than zero else returns 'null'.
	public Address getAddress(int idx)
	{
		// Only the empty case is guarded; a bad idx still throws.
		return _vias.size() > 0 ? _vias.get(idx) : null;
	}
	
	//Returns the pick up address address, if 'ArrayList _via' count is greater than zero else returns 'null'.
	public Address getPickup()
	{
		return getAddress(0);
	}
	
	//Returns the last (drop-off) address, if 'ArrayList _via' count is greater than zero else returns 'null'.
	public Address getDropOff()
	{
		return getAddress(_vias.size()-1);
	}
}
