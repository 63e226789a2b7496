/*
 * Shows a Job's vias through SeldalioSharedViaAdapter and lets the user select a row, then edit,
 * delete or move it. An options bar slides in when the adapter reports a selection and out
 * otherwise. Rows react only while editable, which is false when the dialog is built without a
 * request code. Choosing an empty or invalid row, or pressing Edit, starts
 * SeldalioSharedQuickSearchActivity for a result on the owner activity and dismisses the dialog.
 * Each button click refreshes the title and re-runs the bar animation.
 */
package com.seldalio.seldalioShared;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.seldalio.adapters.SeldalioSharedViaAdapter;
import com.seldalio.job.Job;
import com.seldalio.utils.LOG;

public class SeldalioSharedViaDialog extends Dialog implements View.OnClickListener,AdapterView.OnItemClickListener,Animation.AnimationListener
{
	
	Job job;
	
	SeldalioSharedSaveCancelView saveCancelView;
	ListView lvVias;
	Button buttonViaDelete, buttonViaDown,buttonViaEdit,buttonViaUp;
	LinearLayout linOptions;
	Animation ain, aout;
	boolean editable=true;
	SeldalioSharedViaAdapter adapter=null;
	Context context;
	/**
	 * selectedListPos is the chosen adapter row, viaIdx is the matching index into job.vias, and
	 * both are -1 for no selection; a viaReqCode of -1 means no address search can be started.
	 */
	int selectedListPos = -1, viaIdx=-1, viaReqCode=-1;
	
	public SeldalioSharedViaDialog(Context context, int theme, Job job)
	{
		super(context, theme);
		init(context, job, -1);
	}
	public SeldalioSharedViaDialog(Context context, int theme, Job job,int viaReqCode) {
		super(context, theme);
		init(context, job, viaReqCode);
	}
	private void init(Context context,Job job,int viaReqCode){
		this.context = context;
		// The owner activity is what selectAddress uses to start the search for a result.
		if (this.context instanceof Activity)
			setOwnerActivity((Activity)context);
		this.job = job;
		this.viaReqCode=viaReqCode;
		if(viaReqCode==-1)
			editable = false;
		if(this.job!=null)
			adapter = new SeldalioSharedViaAdapter(this.context, this.job);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	     super.onCreate(savedInstanceState);
	     setContentView(R.layout.vias);
	     setCancelable(true);
	     
	     buttonViaDelete = (Button) findViewById(R.id.buttonViaAddressDelete);
	     buttonViaDelete.setOnClickListener(this);
	     
	     buttonViaDown = (Button) findViewById(R.id.buttonViaAddressDown);
	     buttonViaDown.setOnClickListener(this);
	     
	     buttonViaEdit = (Button) findViewById(R.id.buttonViaAddressEdit);
	     buttonViaEdit.setOnClickListener(this);
	     
	     buttonViaUp = (Button) findViewById(R.id.buttonViaAddressUp);
	     buttonViaUp.setOnClickListener(this);
	     
	     linOptions = (LinearLayout) findViewById(R.id.linLayoutViaAddressOptions);
	     
	     lvVias = (ListView) findViewById(R.id.listViewVias);
	     lvVias.setOnItemClickListener(this); 
	     if (adapter != null)
	    	 lvVias.setAdapter(adapter);
	     saveCancelView = (SeldalioSharedSaveCancelView) findViewById(R.id.seldalioSharedSaveCancelViewVia);
	     updateTitle();
	     saveCancelView.SetClickListener(this);
	     
	     ain = AnimationUtils.loadAnimation(context, R.anim.slideup);
	     ain.setAnimationListener(this);
	     aout = AnimationUtils.loadAnimation(context, R.anim.slidedown);
	     aout.setAnimationListener(this);
	     // Sliding the bar down at start leaves it invisible, through onAnimationEnd, until a row
	     // is selected.
	     linOptions.startAnimation(aout);
	}
	
	public void onClick(View v) 
	{
		int i = v.getId();
		if(i == R.id.imageButtonBack)
		{
			dismiss();
		}
		else if(i == R.id.buttonViaAddressEdit)
		{
			if(isValid())
				selectAddress();
		}
		else if(i == R.id.buttonViaAddressDelete)
		{
			if(isValid())
			{
				job.vias.removeVia(viaIdx);
				// The selection is cleared after removal so the old index is not reused for a
				// shifted list.
				selectedListPos = -1;
				adapter.setSelectedPosition(selectedListPos);
			}

		}
		else if(i == R.id.buttonViaAddressDown)
		{
			updown(false);
		}
		else if(i == R.id.buttonViaAddressUp)
		{
			updown(true);
		}
		updateTitle();
		// After a delete or move the selection is cleared, so the bar slides out.
		linOptions.startAnimation(adapter.isSelected() ? ain : aout);
	}
	private void updown(boolean up)
	{
		if(isValid())
		{
			if(up)
				job.vias.up(viaIdx);
			else
				job.vias.down(viaIdx);
			// Clearing the selection here lets onClick slide the options bar out after the move.
			selectedListPos = -1;
			adapter.setSelectedPosition(selectedListPos);
		}
	}
	private void updateTitle()
	{
		String viatitle = context.getString(R.string.via);
		// Two entries of the via count are left out of the title, so a count of 5 shows the via
		// string followed by " - (3)", and a count of 2 or less shows it alone.
		int vc = job.vias.getCount() - 2;
		if (vc > 0)
			viatitle += " - (" + vc + ")";
		saveCancelView.SetSubTitile(viatitle);
	}
	private boolean isValid()
	{
		// Editing, deleting or moving needs a job, a selected row and a valid address at viaIdx.
		return job != null && selectedListPos != -1 && job.vias.getAddress(viaIdx).isValid();
	}
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
	{
		if(editable)
		{
			int c = adapter.getCount();
			selectedListPos = position;
			LOG.i("BOOKER","selected pos = "+position + " count = "+c);
			//the second last row does not hold a via
			if(position == (c - 2))
			{
				selectedListPos = -1;
				viaIdx = -1;
			}
			else
			{
				//a position equal to the via count maps to the previous via
				viaIdx = (selectedListPos == job.vias.getCount()) ? (selectedListPos - 1) : selectedListPos;
			}
				
			// An empty row or an address that is not yet valid opens the search instead of
			// selecting the row.
			if(viaIdx == -1 || !job.vias.getAddress(viaIdx).isValid())
				selectAddress();
			else
			{
				if(editable)
				{
					adapter.setSelectedPosition(selectedListPos);
					linOptions.startAnimation(adapter.isSelected() ? ain : aout);
				}
				else
					linOptions.setVisibility(View.GONE);
			}
		}
	}
	
	public void setRowsEditable(boolean editable)
	{
		// The adapter is told as well, so the row marks match the click behaviour.
		this.editable = editable;
		if(adapter != null)
			adapter.setEditableMark(editable);
	}
	private void selectAddress()
	{
		// Without a request code nothing is started, but the dialog is still dismissed.
		if(viaReqCode!=-1){
		Intent i = new Intent(context, SeldalioSharedQuickSearchActivity.class);
		i.putExtra("REQ_CODE", viaReqCode);
		i.putExtra("VIA_INDEX", viaIdx);
		i.putExtra("VIA_TOTAL_COUNT", job.vias.getCount());
		// The map centre is only passed for an existing valid address; otherwise the search gets
		// no starting position.
		if(viaIdx != -1 && job.vias.getAddress(viaIdx).isValid())
		{
			i.putExtra("CENTER_MAP_LAT", job.vias.getAddress(viaIdx).latitude);
			i.putExtra("CENTER_MAP_LNG", job.vias.getAddress(viaIdx).longitude);
		}
		i.putExtra("SELECTED_VEH_TYPE", job.vehicleType);
		i.putExtra("QUICK_BOOKING", true);
		
		getOwnerActivity().startActivityForResult(i, viaReqCode);
		}
		dismiss();
		
	}
	/**
	 * Visibility is set when each animation ends so the bar stays in its final shown or hidden
	 * state.
	 */
	public void onAnimationEnd(Animation animation) 
	{
		if(animation.equals(ain))
		{
			linOptions.setVisibility(View.VISIBLE);
		}
		if(animation.equals(aout))
		{
			linOptions.setVisibility(View.INVISIBLE);
		}
	}
	public void onAnimationRepeat(Animation animation) 
	{

	}
	public void onAnimationStart(Animation animation) 
	{

	}
}
