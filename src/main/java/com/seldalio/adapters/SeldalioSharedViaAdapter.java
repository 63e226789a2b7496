package com.seldalio.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldalio.common.Address;
import com.seldalio.seldalioShared.R;
import com.seldalio.job.Job;

/**
 * List adapter over a job's vias: position 0 is the pickup, the last address is the drop-off, and
 * while editable one extra row is appended.
 */
public class SeldalioSharedViaAdapter extends BaseAdapter
{
	Context context;
	LayoutInflater inflator;
	Job job;
	int selectedPos = -1;
	int selItemBgColor;
	private boolean editable = true;
	
	public SeldalioSharedViaAdapter(Context _context, Job _job)
	{
		context = _context;
		job = _job;
    	inflator = LayoutInflater.from(context);
    	selItemBgColor = context.getResources().getColor(R.color.list_selected_item_color);
	}

	/**
	 * One more than the address count while editable, for the extra row; e.g. pickup, one via and
	 * drop-off give 4 rows.
	 */
	public int getCount()
	{
		int count = job.vias.getCount();
		if (editable)
			++count;
		return count;
	}

	public Object getItem(int position)
	{
		int count = job.vias.getCount();
	    // While editable the add-via row at count-1 has no address and returns null, and the
	    // drop-off sits in the appended row at count.
	    if (count == 0 || (editable && position == count-1))
	    	return null;
	    return job.vias.getAddress((editable && position == count) ? count-1 : position);
	}

	public long getItemId(int position)
	{
	    return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		// convertView is not reused; every call inflates a fresh row.
		View row = inflator.inflate(R.layout.viarow, null);
		TextView viaNum = (TextView) row.findViewById(R.id.textViewViaNumber);
		TextView viaAdd = (TextView) row.findViewById(R.id.textViewViaAddress);
		
		if (!editable)
			viaAdd.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		
		ImageView viaRowImg = (ImageView) row.findViewById(R.id.imageViewViaRow);
		
		if (position == 0)
		{
			viaNum.setVisibility(View.INVISIBLE);
			viaRowImg.setImageResource(R.drawable.pickup);
			
			Address add = job.vias.getPickup();
			if (add.isValid())
				viaAdd.setText(Html.fromHtml(add.toHtmlString()));
			else
				viaAdd.setText(context.getString(R.string.choose_pickup_address));
		}
		
		// While editable the "add via" row takes position count-1, the drop-off's index, and the
		// drop-off moves to the appended row; the pickup row at position 0 gets it too if the
		// address count is 1.
		if (editable && position == job.vias.getCount()-1)
		{
			viaNum.setVisibility(View.INVISIBLE);
			viaAdd.setText(context.getString(R.string.add_via));
			viaAdd.setTypeface(Typeface.DEFAULT_BOLD);
			viaAdd.setGravity(Gravity.CENTER_HORIZONTAL);
		}
		else
		if (position == getCount()-1)
		{
			viaNum.setVisibility(View.INVISIBLE);
			viaRowImg.setImageResource(R.drawable.dropoff);
			Address add = job.vias.getDropOff();
			if (add.isValid())
				viaAdd.setText(Html.fromHtml(add.toHtmlString()));
			else
				viaAdd.setText(context.getString(R.string.choose_dropoff_address));
		}
		else
		{
			// The row position doubles as the via number, so the first via between pickup and
			// drop-off shows 1.
			viaNum.setText(position + "");
			Address add = job.vias.getAddress(position);
			if (add.isValid())
				viaAdd.setText(Html.fromHtml(add.toHtmlString()));
		}
		
		// A color of 0 is fully transparent, so unselected rows have no background.
		row.setBackgroundColor(selectedPos == position ? selItemBgColor : 0);

        return row;    
	}
	
	/**
	 * Selecting the already selected position toggles it off; -1 means nothing is selected.
	 */
	public void setSelectedPosition(int pos) 
	{
		// Clear selection if same item is selected
		if (selectedPos == pos)
			selectedPos = -1;
		else
			selectedPos = pos;
        notifyDataSetChanged();
    }

	public boolean isSelected()
	{
		return selectedPos != -1;
	}
	
	//Sets whether the view is editable
	public void setEditableMark(boolean canEdit)
	{
		// notifyDataSetChanged is not called here, so the row count changes only on the next
		// redraw.
		editable = canEdit;
	}
}
