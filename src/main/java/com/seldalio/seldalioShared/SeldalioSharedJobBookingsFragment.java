/*
 * Lists the user's active bookings and, inside a sliding drawer, their booking history, each from
 * its own jobs adapter. Tapping a row opens an options dialog built in code, and each button there
 * goes to view, track, cancel, edit, book again, book return, add to favourites or delete.
 * Cancelling runs in three steps: cancelJob stores the chosen job and its list position in fields,
 * the reason dialog collects a reason, and cancelJobWithReason sends the request. onTaskComplete
 * receives the reply and uses those stored fields to update the saved booking and reload both
 * lists. Alerts that offer a call option report clicks back through onAlertDialogDone.
 */
package com.seldalio.seldalioShared;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.seldalio.adapters.SeldalioSharedJobsAdapter;
import com.seldalio.adapters.SeldalioSharedVehTypeAdapter;
import com.seldalio.common.Address;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.FavAddress;
import com.seldalio.seldalioShared.SeldalioSharedAlertDialogFragment.AlertDialogListener;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Cancel;
import com.seldalio.verbs.Verb;

import java.util.List;
import java.util.Map;

public class SeldalioSharedJobBookingsFragment extends SherlockFragment 
		implements OnDrawerCloseListener, OnDrawerOpenListener, AsyncTaskCompleteListener,
		AlertDialogListener
{
	/**
	 * Drawer handle; the open and close callbacks swap its arrow icon and its label.
	 */
	Button buttonHandle;
	SlidingDrawer sdHistoryBookings;
	ListView lvActiveBookings;
	ListView lvHistoryBookings;
	/**
	 * The constructor flag is true for the active list and false for the history list. Both
	 * adapters are created in onCreate, before onCreateView attaches them to their lists.
	 */
	SeldalioSharedJobsAdapter activeJobsAdapter;
	SeldalioSharedJobsAdapter jobHistoryAdapter;
	SeldalioSharedActivity parentActivity;
	/**
	 * Booking picked for cancellation and its row position in the active adapter. They are set in
	 * cancelJob and read back in onTaskComplete, so they always describe the latest cancel
	 * selection.
	 */
	Job job;
	int position;
	
	
	/**
	 * Reason picked from the predefined list and reason typed by the user. Both are reset each
	 * time the reason dialog opens. When both are set, the list choice wins.
	 */
	String userCancelReasonFromList = "";
	String userCancelReasonEntered = "";
	/**
	 * Predefined reasons fetched from the application when the reason dialog opens; null or an
	 * empty list hides the list view.
	 */
	List<String> preDefinedCancelReasons = null;
	
	
    // Request codes
    final int CANCEL_REQ = 1;
    /**
     * Passed when starting the tracking screen so that onActivityResult can recognise its return.
     */
    final int TRACK_JOB_REQ = 4;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LOG.i("BOOKER", "TRACK_JOB_REQ");
		// The active list is reloaded when the tracking screen returns, whatever its result code.
		// Other request codes are passed only to the superclass.
		if(requestCode == TRACK_JOB_REQ)
		{
			activeJobsAdapter.refreshData();
		}
		
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAlertDialogDone(int requestId, int buttons, int clicked)
	{
		// The request id is ignored. A call is placed only when the click was the call button of a
		// dialog shown with the OK/call button set.
		if(clicked == SeldalioSharedAlertDialogFragment.ALERT_CALL)
		{
			if(buttons == SeldalioSharedAlertDialogFragment.BUTTON_OKCALL)
				SeldalioSharedApplication.getInstance().callTaxiCompany();
		}			
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The adapters are built before the superclass call and before any view exists, so
		// onCreateView can attach them at once. The activity cast fails if the fragment is hosted
		// by any other activity type.
		activeJobsAdapter = new SeldalioSharedJobsAdapter(getActivity(), true);
		jobHistoryAdapter = new SeldalioSharedJobsAdapter(getActivity(), false);
		parentActivity = (SeldalioSharedActivity)getActivity();
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = null;
		// Passing in the appropriate layout file.
		LOG.i("BOOKER", "onCreateView bookings");
		// With no container nothing is inflated, so the drawer, handle and lists stay unset for
		// this instance.
		if(container == null)
		{
			return null;
		}
		else
		{
			// Inflated without attaching, because the fragment manager adds the returned view to
			// the container itself.
			v = inflater.inflate(R.layout.bookings, container, false);
		}
		
        // Sliding drawer support 
        sdHistoryBookings = (SlidingDrawer) v.findViewById(R.id.slidingDrawerHistoryBookings);
        sdHistoryBookings.setOnDrawerCloseListener(this);
        sdHistoryBookings.setOnDrawerOpenListener(this);
        
        buttonHandle = (Button) v.findViewById(R.id.buttonHandle);
        // Starts with the up arrow, matching the closed-drawer state set by onDrawerClosed.
        buttonHandle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_up, 0, 0, 0);
        
        lvActiveBookings = (ListView)v.findViewById(R.id.listViewActiveBookings);
        lvHistoryBookings = (ListView)v.findViewById(R.id.listViewHistoryBookings);
		
		lvActiveBookings.setAdapter(activeJobsAdapter);
		lvActiveBookings.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int pos,
					long arg3) {
				// The flag tells showOptionsDialog and the actions it starts to read the job from
				// the active adapter rather than the history adapter.
				showOptionsDialog(pos, true);
			}
        });
		
		lvHistoryBookings.setAdapter(jobHistoryAdapter);
		lvHistoryBookings.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				showOptionsDialog(pos, false);
			}
        });
		
        // Make history smooth scrollable
		lvHistoryBookings.setSmoothScrollbarEnabled(true);

		return v;
	}

	@Override
	public void onDrawerClosed() {
		buttonHandle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_up, 0, 0, 0);
		buttonHandle.setText(R.string.show_booking_history);		
	}

	@Override
	public void onDrawerOpened() {
		buttonHandle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_down, 0, 0, 0);
		buttonHandle.setText(R.string.show_active_bookings);
	}

	/**
	 * Handles the reply to the cancel request sent by cancelJobWithReason, which is the only
	 * request in this fragment that names it as listener. It checks four cases in turn: a null
	 * reply means the server could not be reached, then an error object, then an offline object,
	 * and anything else is treated as a cancel response.
	 */
	@Override
	public void onTaskComplete(String result)
	{
		LOG.i("Booker", "Cancel req result : " +  result);
		Cancel cancel = new Cancel();
		Object resp = cancel.response(result);
		
		// if resp is null or not a valid JSON object then complain
		if(resp == null)
		{
			// Tell the user 
			SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(1, 
        			getString(R.string.conn_server_failed), 
        			getString(R.string.cancel), 
        			SeldalioSharedAlertDialogFragment.BUTTON_OKCALL,
        			R.drawable.cancel);
			adf.setClickListener(this);
			adf.show(getFragmentManager(), null);

		}
		else if(cancel.isErrorObj(resp))
		{
			SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(1, 
        			getString(R.string.cancel_booking_failed), 
        			getString(R.string.cancel), 
        			SeldalioSharedAlertDialogFragment.BUTTON_OKCALL,
        			R.drawable.cancel);
			adf.setClickListener(this);
			adf.show(getFragmentManager(), null);
		}
		else if(cancel.isOfflineObj(resp))
		{
			// The offline reply supplies its own message; the localised system-offline text is
			// passed in for getOfflineMessage to use.
			Verb.Offline off = (Verb.Offline)resp;
			String offMsg = off.getOfflineMessage(getString(R.string.system_offline));
			SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(1, 
					offMsg, 
        			getString(R.string.cancel), 
        			SeldalioSharedAlertDialogFragment.BUTTON_OKCALL,
        			R.drawable.cancel);
			adf.setClickListener(this);
			adf.show(getFragmentManager(), null);
		}
		else
		{							
			// Any exception in this branch, including a failed cast to the cancel response, is
			// caught and ignored. In that case no dialog is shown and the lists may not have been
			// reloaded.
			try
			{
				// Update job status in Jobs Active adapter/DB
				cancel.resp = (Cancel.CancelResponse)resp;
				job.jobStatus.status = cancel.resp.status;
				// The database row id is read from the active adapter at the position saved by
				// cancelJob. This relies on that row still holding the same job when the reply
				// arrives.
				int id = (int)activeJobsAdapter.getItemId(position);
				JobBookings.getInstance().update(job, id);
				activeJobsAdapter.refreshData();
				// The active list is reloaded before the history list.
				Thread.sleep(10);
				// Also update the history adapter
				jobHistoryAdapter.refreshData();
				// Cancel succeeded ?
				if(cancel.resp.status == SeldalioDefs.STATUS_CANCELLED || 
						cancel.resp.status == SeldalioDefs.STATUS_COMPLETE)
				{
					// Cancel succeeded
					String okMsg = getString(R.string.cancel_booking_success);
					
					// Needs CC refund ?
					boolean viaCC = job.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD;
					// The refund note is added only when the job was paid by card and the reply
					// asks for a refund. The OK/call buttons are offered for every card-paid job,
					// with or without a refund.
					if(viaCC && cancel.resp.needsRefund)
					{
						okMsg += "\n"; 
						okMsg += getString(R.string.please_contact_for_cc_refund, 
											getString(R.string.company_name));
					}
					SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(1, 
		        			okMsg, 
		        			getString(R.string.cancel_job), 
		        			viaCC 	? SeldalioSharedAlertDialogFragment.BUTTON_OKCALL
		        					: SeldalioSharedAlertDialogFragment.BUTTON_OK,
		        			R.drawable.tick);
					adf.SetHideNeedHelpMsg();	// Since user has initiated cancel
					adf.setClickListener(this);
					adf.show(getFragmentManager(), null);

					// Refresh the indicator on the Home tab
					SeldalioSharedActivity a = (SeldalioSharedActivity)getActivity();
					// The host activity's home fragment recomputes its indicator after a
					// successful cancel.
					a.getHomeFragment().setIndicator();
										
				}
				else
				{
					// Tell user that cancel has failed
					// Its not possible to handle this any more than telling the user
					// as we don't know the reason

					SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(0, 
							getString(R.string.unable_to_cancel_booking), 
							null, 
							SeldalioSharedAlertDialogFragment.BUTTON_OKCALL,
              				0);
					// No title and no icon here, and the dialog is added under the tag "alert".
					adf.setClickListener(this);
					adf.show(getFragmentManager(), "alert");

				}
			}
			catch(Exception e)
			{
			}
		}						

		
	}
	
	/**
	 * Reads the job from the adapter chosen by active and adds each of its stops that is valid and
	 * not already a favourite. The confirmation dialog is shown afterwards in every case, and the
	 * favourites tab's adapter is reloaded if that fragment and its adapter exist.
	 */
	private void addAsFav(int pos, boolean active)
	{
		try
		{
			Job j;
			if(active) 	j = (Job)activeJobsAdapter.getItem(pos);
			else 		j = (Job)jobHistoryAdapter.getItem(pos);
			
			FavAddress fa = FavAddress.getInstance();
			Map<Integer, Address> fadds = fa.getFavAddress();
			if(j != null)
			{
				// A job with more than two vias stores every stop there, so each valid stop is
				// added; otherwise only pickup and dropoff are used. Each address is checked
				// against the live favourites map, so two equal stops in one job are inserted
				// once.
				if(j.vias != null && j.vias.getCount() > 2)
				{
					// Every via is tried, including the first and last, in list order.
					int ac = j.vias.getCount();
					for(int i=0; i< ac; ++i)
					{
						Address add = j.vias.getAddress(i);
						if(add.isValid() && 
								!favAddressExists(fadds, add))
						{
							// Add only when we know its unique
							add.title = getTitle(add.toString());
							// The title is written onto the job's own address object before it is
							// inserted.
							fa.insert(add);
						}
					}					
				}
				else
				{
					// Pickup and dropoff are not null-checked. A null stop throws, the catch below
					// logs it, and any later stop is skipped.
					Address temp = j.pickup;
					if(temp.isValid() &&
							!favAddressExists(fadds, temp))
					{
						temp.title = getTitle(temp.toString());
						fa.insert(temp);
					}
					
					temp = j.dropoff;
					if(temp.isValid() &&
							!favAddressExists(fadds, temp))
					{
						temp.title = getTitle(temp.toString());
						fa.insert(temp);
					}
				}
			}
		}
		catch(Exception e)
		{
			LOG.i("BOOKER", "Error in addAsFav " + e.getMessage());
		}
		
		
		// Shown after the try block, so it appears even when nothing was added or an exception was
		// logged.
		SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(0, 
    			getString(R.string.status_completed), 
    			getString(R.string.fav_address), 
    			SeldalioSharedAlertDialogFragment.BUTTON_OK,
      			0);
		adf.show(getFragmentManager(), null);
		SeldalioSharedFavAddressFragment ff = ((SeldalioSharedActivity)getActivity()).getFavFragment();
		// The favourites fragment or its adapter may not exist yet, so the reload is skipped in
		// that case.
		if(ff != null && ff.favAddAdapter != null)
		{
			ff.favAddAdapter.refreshData();
		}
	}
	
	/**
	 * Linear scan over the map values using Address.isEqualTo; keys are ignored. An empty map
	 * returns false, so the address is treated as new.
	 */
	private boolean favAddressExists(Map<Integer, Address> fadds, Address add)
	{
		boolean exists = false;
		for(Map.Entry<Integer, Address> entry : fadds.entrySet())
		{
			Address fadd = entry.getValue();
			if(add.isEqualTo(fadd))
			{
				exists = true;
				break;
			}
		}		
		
		return exists;
	}
	
	/**
	 * retJob is true for the Book Return button and false for Book Again. The third argument is
	 * false here, while editJob passes true.
	 */
	private void bookJob(int pos, boolean active, boolean retJob)
	{
		Job j;
		if(active) 	j = (Job)activeJobsAdapter.getItem(pos);
		else 		j = (Job)jobHistoryAdapter.getItem(pos);
		SeldalioSharedApplication.getInstance().bookJobAgain(j, retJob, false, getActivity(), getFragmentManager());
	}
	
	/**
	 * Stores the job and position in fields for onTaskComplete. Cancelling is refused when the
	 * job's status is STATUS_POB or the application reports that cancelling is not allowed; either
	 * case shows an alert instead of the reason dialog.
	 */
	private void cancelJob(int pos)
	{
		// Make current job id for tracking
		job = (Job)activeJobsAdapter.getItem(pos);
		position = pos;
		// Can the job be cancalled
		if(job.jobStatus.status != SeldalioDefs.STATUS_POB && 
				SeldalioSharedApplication.getInstance().canCancelJobs())
		{
			showCancelReasonDialog();
		}
		else
		{
			// Nope, can't be done
			SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(0, 
        			getString(R.string.unable_to_cancel_booking), 
        			null, 
        			SeldalioSharedAlertDialogFragment.BUTTON_OKCALL,
          			0);
			adf.setClickListener(this);
			adf.show(getFragmentManager(), "alert");
		}
		
	}
	
	private void editJob(int pos)
	{
		Job j = (Job)activeJobsAdapter.getItem(pos);
		// The replaces id is set on the adapter's job object before the status check, so a refused
		// edit also leaves it set.
		j.replaces = j.jobid;
		
		// Editing is refused in STATUS_POB, STATUS_UNKNOWN, STATUS_ACCEPTED and STATUS_ARRIVED. In
		// any other status the job is reopened through bookJobAgain with the edit flag true.
		if(j.jobStatus.status != SeldalioDefs.STATUS_POB &&
				j.jobStatus.status != SeldalioDefs.STATUS_UNKNOWN &&
				j.jobStatus.status != SeldalioDefs.STATUS_ACCEPTED &&
				j.jobStatus.status != SeldalioDefs.STATUS_ARRIVED)
		{
			// Clone and edit job for editing
			SeldalioSharedApplication.getInstance().bookJobAgain(j, false, true, getActivity(), getFragmentManager());
		}
		else
		{
			// Tell user job cant be edited
			SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(0, 
	    			getString(R.string.unable_to_edit_booking), 
	    			null, 
	    			SeldalioSharedAlertDialogFragment.BUTTON_OKCALL,
	      			0);
			adf.setClickListener(this);
			adf.show(getFragmentManager(), "alert");
				
		}

	}
	
	/**
	 * Only history rows can be deleted, since the delete button is hidden for active jobs. The row
	 * id comes from getItemId, and any exception is swallowed, which also skips the reload.
	 */
	private void deleteJob(int pos)
	{
		try
		{
			int id = (int)jobHistoryAdapter.getItemId(pos);
			JobBookings.getInstance().delete(id, false);
			jobHistoryAdapter.refreshData();
		}
		catch(Exception e)
		{
		}		
	}
	
	/**
	 * Builds a short favourite label: the text is cut to FAV_ADD_LABEL_LENGTH characters, then
	 * back to the last space, and one trailing comma or dash is removed. For example, with a
	 * length of 20, "12 High Street, Townsville" gives "12 High Street, Town", which becomes "12
	 * High Street". A string with no space, or one that needed no cut, is returned whole.
	 */
	private String getTitle(String address)
	{
		String s = address;
		if(address.length() > SeldalioDefs.FAV_ADD_LABEL_LENGTH)
			s = address.substring(0, SeldalioDefs.FAV_ADD_LABEL_LENGTH);
		
		// Search for space
		int li = (s.length() < address.length()) ? s.lastIndexOf(" ") : -1;
		if(li != -1)
		{
			s = s.substring(0, li).trim();
			if(s.endsWith(",") || s.endsWith("-"))
				s = s.substring(0, s.length() - 1);
		}

		// All done return the string
		return s;
	}
	
	/**
	 * Builds the options dialog entirely in code. The buttons are added in this order: view, book
	 * again, cancel and edit, track, return, favourite, delete, close. Each listener dismisses the
	 * dialog before running its action, using the captured pos and active. Visibility rules at the
	 * end then hide the buttons that do not fit the list the row came from.
	 */
	private void showOptionsDialog(final int pos, final boolean active)
	{
		Context ctx = getActivity();
		int btnStyle = android.R.attr.buttonStyle;
		int btnTextColor = getResources().getColor(R.color.opt_dialog_button_text_color);
		final Dialog bookingOptDialog = new Dialog(ctx, R.style.BookingsDialogSlide);
		bookingOptDialog.setCanceledOnTouchOutside(true);

		LinearLayout layout = new LinearLayout(ctx);		
        // This single LayoutParams instance is given to the container and to most buttons, so the
        // setMargins call below changes all of them together.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(lp);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 2 dp to pixels for the current screen density; for example, at a density of 2.0
        // this gives 4 px.
        int p = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        layout.setPadding(p, p, p, p);
        layout.setBackgroundColor(getResources().getColor(R.color.opt_dialog_bg_color));
        
        int wm = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        lp.setMargins(wm, 0, wm, wm);
        
		// View Job 
        Button viewBookingButton;        
		viewBookingButton = new Button(ctx, null, btnStyle);
		viewBookingButton.setLayoutParams(lp);
		viewBookingButton.setText(getString(R.string.view_booking));
		viewBookingButton.setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
		viewBookingButton.setTextColor(btnTextColor);
		viewBookingButton.setBackgroundResource(R.drawable.pbutton);
		layout.addView(viewBookingButton);

		// Book Again 
		Button bookAgainButton = new Button(ctx, null, btnStyle);		
		bookAgainButton.setLayoutParams(lp);
		bookAgainButton.setTextAppearance(ctx,  android.R.style.TextAppearance_Medium);
		bookAgainButton.setText(getString(R.string.book_again));
		bookAgainButton.setTextColor(btnTextColor);
		bookAgainButton.setBackgroundResource(R.drawable.pbutton);
		layout.addView(bookAgainButton);

		
		
		LinearLayout lh = new LinearLayout(ctx);		
        LayoutParams lhlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The row that holds cancel and edit side by side in landscape has right and bottom
        // margins but no left margin.
        lhlp.setMargins(0, 0, wm, wm);
        lh.setLayoutParams(lhlp);
        lh.setOrientation(LinearLayout.HORIZONTAL);

        // In landscape, cancel and edit share one row; 
        // in portrait they are stacked like the other buttons
        boolean land = ctx.getResources().getConfiguration().orientation == 
        		Configuration.ORIENTATION_LANDSCAPE;
        
        
        // Cancel Job 
		LayoutParams lp2 = new LayoutParams(LayoutParams.MATCH_PARENT, 
			        LayoutParams.WRAP_CONTENT, 1.0f);
		// With weight 1.0 and matching widths, cancel and edit split the landscape row evenly.
		Button cancelJobButton = new Button(ctx, null, btnStyle);
        cancelJobButton.setLayoutParams(land ? lp2 : lp);
		cancelJobButton.setText(getString(R.string.cancel_job));
		cancelJobButton.setTextAppearance(ctx,  android.R.style.TextAppearance_Medium);
		cancelJobButton.setTextColor(btnTextColor);
		cancelJobButton.setBackgroundResource(R.drawable.pbutton);
		if(land)
		{
			// getLayoutParams returns lp2, the instance the edit button also uses, so this left
			// margin applies to both buttons in the row.
			LayoutParams lp3 = (LayoutParams)cancelJobButton.getLayoutParams();
			lp3.setMargins(p, 0, 0, 0);	        
		}
		
		
		// Edit Job 
		Button editBookingButton = new Button(ctx, null, btnStyle);
		editBookingButton.setLayoutParams(land ? lp2 : lp);
		editBookingButton.setText(getString(R.string.edit_booking));
		editBookingButton.setTextAppearance(ctx,  android.R.style.TextAppearance_Medium);
		editBookingButton.setTextColor(btnTextColor);
		editBookingButton.setBackgroundResource(R.drawable.pbutton);
		
		if(land)
		{
			lh.addView(cancelJobButton);
			
			lh.addView(editBookingButton);
			layout.addView(lh);
		}
		else
		{
			layout.addView(cancelJobButton);
			layout.addView(editBookingButton);
		}
        
		// Track Job 
		Button trackJobButton = new Button(ctx, null, btnStyle);
		trackJobButton.setLayoutParams(lp);
		trackJobButton.setText(getString(R.string.track_job));
		trackJobButton.setTextAppearance(ctx,  android.R.style.TextAppearance_Medium);
		trackJobButton.setTextColor(btnTextColor);
		trackJobButton.setBackgroundResource(R.drawable.pbutton);
		layout.addView(trackJobButton);

		
		// Book Return
		Button bookReturnButton = new Button(ctx, null, btnStyle);		
		bookReturnButton.setLayoutParams(lp);
		bookReturnButton.setText(getString(R.string.book_return));
		bookReturnButton.setTextAppearance(ctx,  android.R.style.TextAppearance_Medium);
		bookReturnButton.setTextColor(btnTextColor);
		bookReturnButton.setBackgroundResource(R.drawable.pbutton);
		layout.addView(bookReturnButton);
		
		// Add As Favourite
		Button addToFavButton = new Button(ctx, null, btnStyle);		
		addToFavButton.setLayoutParams(lp);
		addToFavButton.setText(getString(R.string.add_to_fav));
		addToFavButton.setTextAppearance(ctx,  android.R.style.TextAppearance_Medium);
		addToFavButton.setTextColor(btnTextColor);
		addToFavButton.setBackgroundResource(R.drawable.pbutton);
		layout.addView(addToFavButton);
		
		// Delete Booking
		Button deleteJobButton = new Button(ctx, null, btnStyle);		
		deleteJobButton.setLayoutParams(lp);
		deleteJobButton.setText(getString(R.string.delete_job));
		deleteJobButton.setTextAppearance(ctx,  android.R.style.TextAppearance_Medium);
		deleteJobButton.setTextColor(btnTextColor);
		deleteJobButton.setBackgroundResource(R.drawable.pbutton);
		layout.addView(deleteJobButton);
			
		
		// Cancel Selection
		Button closeButton = new Button(ctx, null, btnStyle);
		
		// The close button has its own params with 3 dp margins on the left, top and right and
		// none at the bottom, so the shared margins do not apply to it.
		int om = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
		LayoutParams lpc = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpc.setMargins(om, om, om, 0);
		closeButton.setLayoutParams(lpc);
		closeButton.setText(getString(R.string.cancel));
		closeButton.setTextAppearance(ctx,  android.R.style.TextAppearance_Medium);
		closeButton.setTextColor(btnTextColor);
		closeButton.setBackgroundResource(R.drawable.pbutton);
		layout.addView(closeButton);
		
		bookingOptDialog.setContentView(layout);
					
		Window w = bookingOptDialog.getWindow();
		// Anchors the dialog to the bottom edge at full width, and uses the slide style set on the
		// dialog.
		w.setGravity(Gravity.BOTTOM);
		w.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		// Close the options dialog
        closeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				bookingOptDialog.dismiss();
			}
		});
        
        
		// View job
        viewBookingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				bookingOptDialog.dismiss();
				viewJob(pos, active);
			}
		});
        
        // Track 
        trackJobButton.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		bookingOptDialog.dismiss();
        		trackJob(pos);
        	}
        });
          
        // Cancel
        cancelJobButton.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		bookingOptDialog.dismiss();
        		cancelJob(pos);
        	}	
        });

        // Edit
        editBookingButton.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View arg0) {
        		bookingOptDialog.dismiss();
        		editJob(pos);
        	}
		});
        
        // Delete Booking
        deleteJobButton.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		bookingOptDialog.dismiss();
        		deleteJob(pos);
        	}
        });
       
        // Book Return
        bookReturnButton.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		bookingOptDialog.dismiss();
        		bookJob(pos, active, true);
        	}
		});

        // Book again
        bookAgainButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				bookingOptDialog.dismiss();
				bookJob(pos, active, false);
			}
		});


        // Add As Fav        
        addToFavButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				bookingOptDialog.dismiss();
				addAsFav(pos, active);
			}
		});
        

        
        // Some buttons are not relevant
        // for jobs in history
        if(active)
        {
        	// Delete and book again are not offered for active jobs
        	deleteJobButton.setVisibility(View.GONE);
    		// Track and edit are hidden for a job whose status is unknown, whose job id is 0, or
    		// when the app is blacklisted or offline.
    		bookAgainButton.setVisibility(View.GONE);
    		
    		Job j = (Job)activeJobsAdapter.getItem(pos);
    		if(j.jobStatus.status == SeldalioDefs.STATUS_UNKNOWN ||
    			j.jobid == 0 || 
    			SeldalioSharedApplication.getInstance().isBlackListed() ||
    			SeldalioSharedApplication.getInstance().isOffline())
    		{
    			// Booking in status 0, not a live booking (id == 0),
    			// app blacklisted or currently offline:
    			// Hide track 
    			// Hide edit
    			trackJobButton.setVisibility(View.GONE);
    			editBookingButton.setVisibility(View.GONE);    			
    		}
    		// Edit stays visible only if all three checks pass. A cash job in STATUS_ACCEPTED
    		// still shows Edit, and editJob then refuses it with an alert.
    		boolean payTypeEditable = false;
    		if(j.paymentType == SeldalioDefs.PAYMENT_TYPE_ACCOUNT ||
    			j.paymentType == SeldalioDefs.PAYMENT_TYPE_CASH)
    		{
    			// Can be edited
    			payTypeEditable = true;
    		}
    		// Edit is hidden for other payment types, and stays hidden if the previous check
    		// hid it.
    		if (!payTypeEditable)
    			editBookingButton.setVisibility(View.GONE);
    		
    		
    		// The application-wide edit switch is checked last and can hide Edit for any job.
    		if(SeldalioSharedApplication.getInstance().canEditJobs() == false)
				editBookingButton.setVisibility(View.GONE);
        }
        else
        {
        	// No job cancel option in history
        	// No job tracking in history
        	cancelJobButton.setVisibility(View.GONE);
        	// History rows keep view, book again, book return, add to favourites and delete.
        	trackJobButton.setVisibility(View.GONE);
        	editBookingButton.setVisibility(View.GONE);
        }
		
		
		// Show the dialog
		bookingOptDialog.show();

	}
	
	/**
	 * Copies the adapter's row id into the job's dbId, makes the job the application's current job
	 * and opens the tracking screen. The screen is started with TRACK_JOB_REQ so the active list
	 * is reloaded when it returns.
	 */
	private void trackJob(final int pos)
	{	
		int id = (int)activeJobsAdapter.getItemId(pos);
		Job j = (Job)activeJobsAdapter.getItem(pos);
		j.dbId = id;
		SeldalioSharedApplication.getInstance().initCurrentJob(j, false);
	
        // Show current job on map
 
        // call track job map activity, 
        Intent i = new Intent(getActivity(), SeldalioSharedJobTrackActivity.class);
        startActivityForResult(i, TRACK_JOB_REQ);
	}
	
	private void viewJob(final int pos, final boolean active)
	{	
		Job j;
		if(active) j = (Job)activeJobsAdapter.getItem(pos);
		else j = (Job)jobHistoryAdapter.getItem(pos);
		SeldalioSharedApplication.getInstance().initCurrentJob(j, false);
		Intent i = new Intent(getActivity(), SeldalioSharedBookConfirmActivity.class);
		// The extra opens the confirmation screen in view mode for an earlier booking. It is
		// started with plain startActivity, so no result comes back to this fragment.
		i.putExtra("PREV_BOOK_VIEW_MODE", true);
		getActivity().startActivity(i);

	}
	
	
	/**
	 * Builds the cancel-reason dialog from a layout resource. It clears both reason fields first
	 * so a choice from an earlier cancel is not reused.
	 */
	private void showCancelReasonDialog()
	{
		Context c = getActivity();
		final Dialog crDlg = new Dialog(c, R.style.BookingsDialogSlide);
		crDlg.setContentView(R.layout.cancelreason);
		crDlg.setCanceledOnTouchOutside(true);
		Window w = crDlg.getWindow(); 
		w.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		userCancelReasonFromList = "";
		userCancelReasonEntered = "";

		ListView listCancelReasons = (ListView)crDlg.findViewById(R.id.listViewCancelReasons);
		// A null or empty reason list hides the list view, which leaves the typed reason as the
		// only way to give one.
		preDefinedCancelReasons = SeldalioSharedApplication.getInstance().cancelReasons();
		if(preDefinedCancelReasons == null || preDefinedCancelReasons.size() == 0)
		{
			listCancelReasons.setVisibility(View.GONE);
		}
		else
		{
			final SeldalioSharedVehTypeAdapter adapter = new SeldalioSharedVehTypeAdapter(c, preDefinedCancelReasons);
			listCancelReasons.setAdapter(adapter);
			listCancelReasons.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					// item click handling
					if(preDefinedCancelReasons != null)
					{
						String temp = preDefinedCancelReasons.get(position);
						// Tapping the selected reason again clears it. The comparison ignores
						// case, so tapping "Late" twice leaves no list reason.
						if(temp.equalsIgnoreCase(userCancelReasonFromList))
							userCancelReasonFromList = "";
						else
							userCancelReasonFromList = temp;
						
						// Passes the current choice to the adapter for highlighting; after a
						// deselect that choice is the empty string.
						getActivity().runOnUiThread(new Runnable() {
				            public void run() {
				            	adapter.setSelectedItem(userCancelReasonFromList);
				            }
				        });
					}
				}
			});
		}	
	

		final EditText editCancelReason = (EditText)crDlg.findViewById(R.id.editTextCancelReasonText);
		TextView tvCancelWarn = (TextView)crDlg.findViewById(R.id.textViewCancelReasonWarn);
		tvCancelWarn.setText(getString(R.string.cancel_job) + "?");

		// Confirm the cancellation
        Button bCancelReasonYes = (Button)crDlg.findViewById(R.id.buttonCancelBookingReasonYes);
        // The typed text is read only when Yes is pressed. If no list reason and no typed text are
        // given, an alert is shown and the reason dialog stays open; otherwise the request is sent
        // and the dialog is closed.
        bCancelReasonYes.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Get the cancel reason
				userCancelReasonEntered = editCancelReason.getText().toString();
				
				// At least one reason should be given
				if(userCancelReasonFromList.length() <= 0 && userCancelReasonEntered.length() <= 0)
				{
					// Warn user that something should be entered
					SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(0, 
							getString(R.string.u_must_give_cancel_reason), 
							getString(R.string.cancel_reason), 
							SeldalioSharedAlertDialogFragment.BUTTON_OK,
			  				0);
					adf.show(getFragmentManager(), null);
				}
				else
				{
					cancelJobWithReason();
					crDlg.dismiss();
				}				
			}
		});

        // Close the cancel reason dialog
        Button bCancelReasonNo = (Button)crDlg.findViewById(R.id.buttonCancelBookingReasonNo);
        bCancelReasonNo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				crDlg.dismiss();
			}
		});

        
        crDlg.show();
	}


	/**
	 * Builds the cancel request from the job field set by cancelJob. The reply reaches
	 * onTaskComplete because the handler is created with this fragment as its listener.
	 */
	protected void cancelJobWithReason()
	{
		Cancel c = new Cancel();
	    c.req.job = job.jobid;
	    // A list reason wins over typed text; for example, list "Late" with typed "changed plans"
	    // sends "Late".
	    c.req.reason = userCancelReasonFromList.length() > 0 ? userCancelReasonFromList : userCancelReasonEntered;
		JsonReqRespHandler jsonReq = new JsonReqRespHandler(this);
		jsonReq.sendJSON(getActivity(), c, getString(R.string.requesting_job_cancel));
	}
}
