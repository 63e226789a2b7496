package com.seldalio.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * Pager adapter over a fixed list of fragments; getItem hands out the list's own instances, so
 * callers may keep references to them.
 */
public class SeldalioSharedViewStatePagerAdapter extends FragmentStatePagerAdapter
{
	/**
	 * The caller's list is kept, not copied, so changes to it show after notifyDataSetChanged.
	 */
	ArrayList<Fragment> fragments;
	
	/**
	 * A page that refreshes itself when the adapter's data set changes.
	 */
	public interface UpdatableFragment
	{
		public void update();
	}
	
	public SeldalioSharedViewStatePagerAdapter(FragmentManager fm, ArrayList<Fragment> _fragments)
	{
		super(fm);
		fragments = _fragments;
	}

	@Override
	public Fragment getItem(int position)
	{
		// Returns the same Fragment instance for a position every time; position must be below
		// getCount().
		return fragments.get(position);
	}

	@Override
	public int getCount()
	{
		return fragments.size();
	}
	
	/**
	 * Called for every page on notifyDataSetChanged. Updatable pages refresh in place; the
	 * position is kept unchanged so no page is recreated.
	 */
	@Override
	public int getItemPosition(Object object)
	{
		if (object instanceof UpdatableFragment)
			((UpdatableFragment) object).update();
		return super.getItemPosition(object);
	}
}
