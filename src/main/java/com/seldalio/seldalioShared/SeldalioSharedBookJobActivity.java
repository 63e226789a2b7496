/*
 * Runs one taxi booking from editing to confirmation on the job object shared through the
 * application singleton. Each field shown on screen (time, pickup, dropoff, vias, payment,
 * vehicle, advanced settings, voucher) opens a child activity or dialog. The result comes back
 * through onActivityResult or a dialog callback and is written straight into the job. Any change
 * that can affect the price goes through showQuoteButton, which may send an automatic quote whose
 * reply lands in onTaskComplete. Confirming validates the job, stamps bookedTime and sends a
 * booking request. BookJobAsyncListener handles that reply: it merges the server's values, stores
 * the job, marks a replaced job cancelled and opens the booked view. Leaving the screen goes
 * through a yes/no confirmation in onAlertDialogDone.
 */
package com.seldalio.seldalioShared;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.seldalio.common.Address;
import com.seldalio.common.References;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.FavAddress;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Book;
import com.seldalio.verbs.Verb;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public class SeldalioSharedBookJobActivity extends SherlockFragmentActivity implements View.OnClickListener, AsyncTaskCompleteListener, SeldalioSharedAlertDialogFragment.AlertDialogListener {

	SeldalioSharedSaveCancelView viewSaveCancelBookJob;
	TextView tvPickupTime;
	TextView tvPickup;
	TextView tvDropoff;
	TextView tvPayType;
	TextView tvVehType;
	TextView tvAdvSettings;
	TextView tvAccRefs;
	TextView tvProQuotation;
	TextView tvLoyaltyVoucher;
	TextView tvBookJobVia;
	View vProQuotation;

	/**
	 * Request codes for startActivityForResult; onActivityResult compares the returned code with
	 * these to decide which part of the job the result updates.
	 */
	final int REQ_PICKUP_TIME = 0;
	final int REQ_PICKUP = 1;
	final int REQ_DROPOFF = 2;
	final int REQ_PAY_TYPES = 3;
	final int REQ_VEH_TYPE = 4;
	final int REQ_ACC_REFS = 5;
	final int REQ_ADV_SET = 6;
	final int REQ_BOOK_JOB = 7;
	/**
	 * The quick-search codes are also sent as the REQ_CODE extra to the quick search activity, and
	 * the via code to the via dialog, so those screens can tell which address they are editing.
	 */
	public final int REQ_QUICK_BOOK_PICKUP = 10;
	public final int REQ_QUICK_BOOK_DROPOFF = 20;
	public final int REQ_QUICK_BOOK_VIA = 30;

	/**
	 * Set by onClick just before the payment-type and vehicle-type launches; the requestCode
	 * parameter of onActivityResult hides this field inside that method.
	 */
	int requestCode;
	Button buttonReviewConfirm;
	Button buttonQuote;
	Job job;
	/**
	 * Last pickup accepted by setPickupDropoff. A new pickup is compared against it so that the
	 * pickup address notes are appended to the driver notes only when the pickup really changes.
	 */
	Address lastPickup;
	/**
	 * Set to true by validateCurrentJob when account or card details fail, and passed to the
	 * payment-type screen as INVOKE_VALIDATION. It is cleared when a payment-type result arrives
	 * or validation runs again.
	 */
	boolean invokeValidation;

	/**
	 * Read from the launching intent. When true, initControls opens the pickup search at once, and
	 * the flag is forwarded to the search activity.
	 */
	boolean quickBooking;
	/**
	 * Changes the time label to the return-time wording, keeps preparePickupTime from altering the
	 * time and stops the automatic dropoff search after a quick pickup.
	 */
	boolean returnBooking;
	/**
	 * Handler of the latest booking request. BookJobAsyncListener reads its exception id, and the
	 * quote reply checks its status before re-enabling the confirm button.
	 */
	JsonReqRespHandler jsonBookReqHandler = null;
	/**
	 * Counts failed validations. The first two failures show an OK alert; the third
	 * (CALL_ERR_COUNT) shows OK/Call and resets the count to 0. A successful validation does not
	 * reset it.
	 */
	int validationErrCount = 0;
	final int CALL_ERR_COUNT = 3;
	/**
	 * Cleared after the first automatic dropoff search, so that search opens by itself at most
	 * once per activity instance.
	 */
	boolean autoDropffView = true;
	/**
	 * Working copy of the job notes. Pickup address notes are appended here, and setJobDriverNotes
	 * copies it into job.notes.
	 */
	String driverNotes = "";

	/**
	 * Forwarded to the quick search activity only on its first launch and then cleared. A
	 * cancelled result carrying SHOW_HOME_FOR_BACK sends the user home.
	 */
	boolean showHomeForBack = false;
	/**
	 * True when the job replaces an existing booking (job.replaces > 0). It changes the title and
	 * lets preparePickupTime move a past pickup time forward.
	 */
	boolean editBooking = false;
	
	@Override
	public void onBackPressed() {
		// The back key shares the back button's confirmation; the activity finishes only when the
		// user answers yes in onAlertDialogDone.
		warnAndFinish();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// onCreate leaves job null when the application has no current job. Going home here avoids
		// dereferencing it.
		if (job == null)
		{
			gotoHome();
		}
		else
		{
			try
			{
				boolean homeAddClicked = false ;
				String addStr;
				String filterdVehType;
				// A cancelled child can still report a vehicle-type filter chosen there, so that
				// filter is applied before the request-specific branches run.
				if (resultCode == RESULT_CANCELED && data != null)
				{
					if (data.getBooleanExtra("SHOW_HOME_FOR_BACK", false)) {
						gotoHome();
						return ;
					}					
					else
					{
						filterdVehType = data.getStringExtra("SEL_FREE_VEH_TYPE");
						if (filterdVehType != null) {
							checkAndSetVehicleType(filterdVehType);
						}
					}					
				}
				
			  // The pickup-time screen reports through the result code: 1 clears the time and 2
			  // sets the returned value. Both are ignored when the returned text is empty.
			  if (requestCode == REQ_PICKUP_TIME && data != null) 
				{
					 String pickupTime = data.getStringExtra("PICKUP_TIME");
					 if (pickupTime != null && pickupTime.length() > 0)
					 {
						 if (resultCode == 1)
						 {
							 setPickupTime("");
						 }
						 else if (resultCode == 2)
						 {
							 setPickupTime(pickupTime);
						 }
					 }
				}
				else if (requestCode == REQ_PICKUP && resultCode == 1)
				{
					addStr = data.getStringExtra("SEL_ADDRESS");
					setPickupDropoff(addStr, true, true);
					
				}
				else if (requestCode == REQ_DROPOFF && resultCode == 1)
				{
					addStr = data.getStringExtra("SEL_ADDRESS");
					setPickupDropoff(addStr, true, false);
				}
				else if (requestCode == REQ_PAY_TYPES && resultCode == 1)
				{
					// A missing PAY_TYPE extra yields -1, which leaves the job without a payment
					// type. Account references are shown only for account payment with a non-empty
					// reference list.
					invokeValidation = false;
					int pt = data.getIntExtra("PAY_TYPE", -1);
					setPaymentType(pt);
					setAccRefs(pt, job.references.isEmpty());					
				}
				else if (requestCode == REQ_VEH_TYPE && data != null && data.getStringExtra("SEL_VT") != null)
				{
					String vt = data.getStringExtra("SEL_VT");
					boolean showQ = false; 
					// The comparison runs before setVehicleType overwrites job.vehicleType, so the
					// quote refreshes only on a real change. It ignores case, so "Saloon" and
					// "saloon" count as the same.
					if (vt.compareToIgnoreCase(job.vehicleType) != 0)
					{
						showQ = true; 
					}
					setVehicleType(vt);
					if (showQ) showQuoteButton();
					
				}
				else if (requestCode == REQ_ADV_SET && resultCode == 1)
				{
					// Driver notes are copied without affecting the quote. showQ collects changes
					// to every supported option, so showQuoteButton runs at most once for the
					// whole result.
					driverNotes = data.getStringExtra("DR_NOTE");
					setJobDriverNotes();
					
					boolean showQ = false;
					/* Buddy phone number*/
					if (SeldalioSharedApplication.getInstance().canContactBuddy())
					{
						String buddyPhone = data.getStringExtra("BUDDY_PHONE");
						
						// Without a BUDDY_PHONE extra, all buddy fields in the job stay as they
						// were, including the arrival and completion text flags.
						if (buddyPhone != null )
						{
							if (job.buddy == null)
								showQ = true;
							else if (buddyPhone.equalsIgnoreCase(job.buddy) == false)
								showQ = true;
							job.buddy = buddyPhone;
							
							boolean bat = data.getBooleanExtra("BUDDY_ARR_TEXT", false);
							
							if (SeldalioSharedApplication.getInstance().buddyArriveText())
							{
								if (bat != job.buddyArriveText)
									showQ = true;
								job.buddyArriveText = bat;
							}
							boolean bct = data.getBooleanExtra("BUDDY_COMP_TEXT", false);							
							if (SeldalioSharedApplication.getInstance().buddyCompleteText())
							{
								if (bct != job.buddyCompleteText)
									showQ = true;
								job.buddyCompleteText = bct;
							}
						}
					}
					
					/* ring back & text back*/
					boolean rb = false;
					if (SeldalioSharedApplication.getInstance().isRingBackSupported())
					{
						// The default is false, so a missing RING_BK extra switches ringback off
						// when ringback is supported; text back below works the same way.
						rb = data.getBooleanExtra("RING_BK", rb);
						if (rb != job.ringback)
							showQ = true;
						job.ringback = rb;
					}
					
					boolean tb = false;
					if (SeldalioSharedApplication.getInstance().isTextBackSupported())
					{
						tb = data.getBooleanExtra("TEXT_BK", tb);
						if (tb != job.textback)
							showQ = true;						
						job.textback = tb;											
					}
										
					
					setAdvSettings();
					if (showQ)
						showQuoteButton();
				}
				else if (requestCode == REQ_QUICK_BOOK_PICKUP )
				{
					// RESULT_FIRST_USER means the search returned an address. Any other result
					// code leaves the job untouched.
					if (resultCode == RESULT_FIRST_USER)
					{
						addStr = data.getStringExtra("SEL_ADDRESS");
						homeAddClicked = data.getBooleanExtra("HOME_CLICKED", false);
						setPickupDropoff(addStr, true, true);
						
						/* Users current selected vehicle type preferences */
						filterdVehType = data.getStringExtra("SEL_FREE_VEH_TYPE");								
						checkAndSetVehicleType(filterdVehType);
						
						/* When the home entry was clicked, the favourite home address becomes the dropoff,
						 * otherwise the dropoff search may be shown
						 */
						if (homeAddClicked)
						{
							// Home address id -1 means no favourite home is registered. In that
							// case, and when the id has no map entry, the dropoff is left
							// unchanged.
							int haid = FavAddress.getInstance().getHomeAddressId();
							if (haid != -1)
							{
								Address dest = FavAddress.getInstance().getFavAddress().get(haid);
								if (dest != null)
								{
									addStr = new Gson().toJson(dest);
									setPickupDropoff(addStr, true, false);	
								}
							}							
						}
						else 
						{
							// Opens the dropoff search automatically only when a destination is
							// required, this is not a return booking and it has not already been
							// opened once.
							if (SeldalioSharedApplication.getInstance().isDestinationRequired() && autoDropffView && returnBooking == false)
							{
								autoDropffView = false ;
								showQuickBookingPickupDropoff(REQ_QUICK_BOOK_DROPOFF);
							}	
						}
					}
				}
				else if (requestCode == REQ_QUICK_BOOK_DROPOFF )
				{
					if (resultCode == RESULT_FIRST_USER)
					{
						addStr = data.getStringExtra("SEL_ADDRESS");
						setPickupDropoff(addStr, true, false);
						filterdVehType = data.getStringExtra("SEL_FREE_VEH_TYPE");
						checkAndSetVehicleType(filterdVehType);
					}
				}
				else if (requestCode == REQ_QUICK_BOOK_VIA )
				{
					if (resultCode == RESULT_FIRST_USER)
					{
						addStr = data.getStringExtra("SEL_ADDRESS");
						// VIA_INDEX 0 or more replaces that via and -1 appends one. The default -2
						// (extra absent) changes nothing, but the via dialog is still reopened.
						int viaIndex = data.getIntExtra("VIA_INDEX", -2);
						Address add = new Gson().fromJson(addStr, Address.class);
						filterdVehType = data.getStringExtra("SEL_FREE_VEH_TYPE");
						checkAndSetVehicleType(filterdVehType);
						
						if (add != null)
						{							
							if (viaIndex >= 0)
								job.vias.setVia(viaIndex, add);
							else if (viaIndex == -1)
								job.vias.addVia(add);
						}
						manageVia(true);								
					}
				}
			}
			catch(Exception e)
			{
				// Any failure while applying a result is logged and sends the user home.
				// super.onActivityResult still runs afterwards.
				LOG.e("Booker", "Book Job Activity " + e.getMessage());
				gotoHome();
				
			}
			
			super.onActivityResult(requestCode, resultCode, data);	
		}		
	}
	
	/**
	 * A null or empty filter leaves the vehicle type unchanged. The quote check runs before
	 * setVehicleType because that call overwrites job.vehicleType.
	 */
	private void checkAndSetVehicleType(String filterdVehType) {
		if (filterdVehType != null && filterdVehType.length() > 0)
		{
			if (filterdVehType.compareToIgnoreCase(job.vehicleType) != 0)
			{
				showQuoteButton();
			}
			setVehicleType(filterdVehType);
		}

	}

	@Override // Call back to AlertDialogFragment
	public void onAlertDialogDone(int requestId, int buttons, int clicked) {
		
		// One listener serves warnAndFinish's yes/no prompt and the error alerts. Yes on the
		// yes/no prompt cancels the booking screen, Call phones the company and OK does nothing.
		if ( clicked == SeldalioSharedAlertDialogFragment.ALERT_YES &&
			 buttons == SeldalioSharedAlertDialogFragment.BUTTON_YESNO )
		{
			setResult(RESULT_CANCELED);
			finish();	
		}
		else if (clicked == SeldalioSharedAlertDialogFragment.ALERT_CALL)
		{
			SeldalioSharedApplication.getInstance().callTaxiCompany();
		}
		
	}

	@Override
	public void onClick(View v) {

		// Dispatches on the clicked view's id; the pickup and dropoff labels open the quick search
		// rather than the plain address screens.
		int id = v.getId();
		Intent i = null;
		
		if (id == R.id.imageButtonBack )
		{
			warnAndFinish();
		}
		else if (id == R.id.textViewPickupTime) 
		{
			showPickupTimeView();
		}
		else if (id == R.id.textViewPickup) 
		{
			showQuickBookingPickupDropoff(REQ_QUICK_BOOK_PICKUP);
		}
		else if (id == R.id.textViewDropoff) 
		{
			showQuickBookingPickupDropoff(REQ_QUICK_BOOK_DROPOFF);
		}
		else if (id == R.id.textViewPaytype) 
		{
			requestCode = REQ_PAY_TYPES;
			i = new Intent(this, SeldalioSharedPayTypeActivity.class);
			Integer pt = job.paymentType;
			i.putExtra("PAY_TYPE", pt);
			i.putExtra("SAVEBACK", false);
			i.putExtra("INVOKE_VALIDATION", invokeValidation);
			startActivityForResult(i, requestCode);
		}
		else if (id == R.id.textViewVehType )
		{
			requestCode = REQ_VEH_TYPE;
			i = new Intent(this, SeldalioSharedVehTypeActivity.class);
			String selVT = job.vehicleType;
			i.putExtra("SEL_VT", selVT);
			ArrayList<String> vt = SeldalioSharedApplication.getInstance().getVehicleTypes();
			i.putStringArrayListExtra("VEH_TYPES", vt);
			i.putExtra("SAVEBACK", false);
			startActivityForResult(i, requestCode);
		}
		else if (id == R.id.textViewLoyaltyVoucher) 
		{
			showVoucherPrompt();
		}
		else if (id == R.id.textViewAdvSettings) 
		{
			i = new Intent(this, SeldalioSharedAdvSettingsActivity.class);
			i.putExtra("DR_NOTE", job.notes);
			i.putExtra("RING_BK", job.ringback);
			i.putExtra("TEXT_BK", job.textback);
			if ( SeldalioSharedApplication.getInstance().canContactBuddy())
			{
				i.putExtra("BUDDY_PHONE", job.buddy);				
				i.putExtra("BUDDY_ARR_TEXT", job.buddyArriveText);
				i.putExtra("BUDDY_COMP_TEXT", job.buddyCompleteText);
			}
			startActivityForResult(i, REQ_ADV_SET);
		}
		else if (id == R.id.textViewAccRefs) 
		{
			i = new Intent(this, SeldalioSharedAccRefActivity.class);
			startActivityForResult(i, REQ_ACC_REFS);
		}
		else if (id == R.id.buttonBookJob) 
		{
			if (job == null)
			{
				gotoHome();
			}
			else
			{
				try {
				// bookedTime is stamped only after validation passes, using the configured
				// timezone. Any exception while stamping or sending sends the user home.
				if (validateCurrentJob())
				{
					job.bookedTime	 = job.getFormattedTime(this, getFormattedCurrentTime());
					bookJob();						
				}
				}
				catch(Exception e)
				{
					gotoHome();
				}
			}
		}
		else if (id == R.id.buttonBookJobQuote) 
		{
			// A manual quote clears isAutoQuote, so a progress message and any error alert are
			// shown.
			isAutoQuote = false;
			requestQuote();
		}
		else if (id == R.id.textViewBookJobVia)
		{
			manageVia(false);
		}	
	}
	
	private void showVoucherPrompt() {
		SeldalioSharedEditDialog edf = new SeldalioSharedEditDialog(this,
				 null, 
				 getString(R.string.loyalty_voucher), 0, job.voucher);			
	
		edf.setClickListener(new SeldalioSharedEditDialog.EditDialogDoneListener() {
								
			@Override
			public void OnEditDialogDone(int which, String editValue,
					String notes, int position, int groupPosition) {
				// Whitespace-only input clears the voucher to null and restores the prompt label.
				// TextUtils.equals accepts null on either side, so going from null to null does
				// not refresh the quote.
				String vc = editValue.trim();
				String pvc = job.voucher;

				if (vc != null && vc.length() > 0)
				{
					tvLoyaltyVoucher.setText(vc);
					job.voucher = vc;
				}
				else
				{
					tvLoyaltyVoucher.setText(getString(R.string.loyalty_voucher));
					job.voucher = null;
				}
				if (!TextUtils.equals(job.voucher, pvc)) showQuoteButton();
			}
		});
		edf.show();
		
	}

	private void bookJob() {
		// The confirm button stays disabled until a booking reply re-enables it; a quote reply
		// only re-enables it once this request has finished. Card payments use the three-argument
		// handler constructor.
		buttonReviewConfirm.setEnabled(false);
		Book book = new Book();
		book.initReq(job, true);
		BookJobAsyncListener bj = new BookJobAsyncListener();
		
		if (job.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD)
			jsonBookReqHandler = new JsonReqRespHandler(bj, true, true);
		else
			jsonBookReqHandler = new JsonReqRespHandler(bj);
		
		jsonBookReqHandler.sendJSON(this, book, getString(R.string.making_booking));		
	}

	/**
	 * Handles only booking replies; quote replies go to the activity's own onTaskComplete. It uses
	 * jsonBookReqHandler to find out why a request failed.
	 */
	private class BookJobAsyncListener implements AsyncTaskCompleteListener {
		
		@Override
		public void onTaskComplete(String result) {
			LOG.i("Booker", "Book :" + result);
			boolean error = false ;
			String errorString = "";
			JobBookings jb;
			int exid;
			Verb.Error err;
			
			buttonReviewConfirm.setEnabled(true);

			Book book = new Book() ;
			Object obj = book.response(result);
			
			// A null response object means no usable reply. The handler's exception id picks the
			// message: SSL and protocol failures become alerts. A connection failure only shows a
			// toast and leaves error false, so the job continues with status STATUS_UNKNOWN into
			// the save and booked-view path below.
			if (obj == null)
			{
				LOG.i("Booker", "Book job NULL  object");
				job.priceAvailable = -1;
				job.jobStatus.status = SeldalioDefs.STATUS_UNKNOWN;
				exid = jsonBookReqHandler.getExceptionId();
				if ( exid == JsonReqRespHandler.EXCEPTION_SSL_CERT )
				{
					error = true ;
					errorString = getString(R.string.conn_server_failed) + "\n" + getString(R.string.ssl_problem);
				}
				else if ( exid == JsonReqRespHandler.EXCEPTION_PROTOCOL )
				{
					error = true ;
					errorString = getString(R.string.conn_server_failed);
				}
				else if ( exid == JsonReqRespHandler.EXCEPTION_CONNECTION )
				{
					Toast.makeText(getApplicationContext(), R.string.timeout_check_booking, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				if (book.isErrorObj(obj))
				{
					// Error and offline replies both set status and priceAvailable to -1. That
					// keeps the job out of storage even though the alert path is taken.
					job.priceAvailable = -1;
					job.jobStatus.status = -1;
					err = (Verb.Error)obj;
					job.error = err.error;
					error = true ;
					errorString = err.error;
				}
				else if (book.isOfflineObj(obj))
				{
					LOG.i("Booker", "Book Job - system is off-line now");
					job.priceAvailable = -1;
					job.jobStatus.status = -1;
					error = true ;
					Verb.Offline o = (Verb.Offline)obj;
					errorString = o.getOfflineMessage(getString(R.string.system_offline));
				}
				else
				{
					book.resp = (Book.BookResponse)obj;
					
					job.priceAvailable = book.resp.priceAvailable;
					job.price = book.resp.price;					
					job.jobid = book.resp.jobID;
					
					/* Take over the pickup address returned with the booking */
					if (book.resp != null && book.resp.pickup != null && book.resp.pickup.isValid())
					{
						job.pickup = book.resp.pickup;
						if (job.vias != null) {
							job.vias.setPickup(job.pickup);
						}
					}

					/* Take over the dropoff address returned with the booking */
					if (book.resp != null && book.resp.dropoff != null && book.resp.dropoff.isValid())
					{
						job.dropoff = book.resp.dropoff;
						if (job.vias != null) {
							job.vias.setDropOff(job.dropoff);
						}
					}
					
					if (book.resp != null && book.resp.via != null 
							&& book.resp.via.size() > 0)
					{
						// Returned vias go to via index i + 1 because index 0 of the via list
						// holds the pickup, as setVias shows by reading its first via at index 1.
						for(int i=0;i<book.resp.via.size();i++) {
							Address viaadd = book.resp.via.get(i);
							if (viaadd != null) {
								job.vias.setVia(i + 1, viaadd);
							}
						}
					}					
										
					job.jobStatus.status = SeldalioDefs.STATUS_WAITING;
					// The authorisation result is copied only for card payments; other payment
					// types keep their previous value.
					if (job.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD)
					{
						job.authorised = book.resp.authorised;
					}
					
					if (book.resp.review != null) {
						job.review = book.resp.review;
					}
				}				
			}
			
			if (error)
			{
				boolean hideHelp = false;
				// An empty error text is replaced by a generic message naming the company, and the
				// need-help text is then hidden.
				if (errorString.length() == 0) {
					errorString =  getString(R.string.unable_to_proceed) + " " + getString(R.string.company_name);
					hideHelp = true;
				}
				displayAlertWithCallOption(errorString, hideHelp);
			}
			else
			{
				// Only jobs whose status is not -1 are stored. Errors from the replacement lookup
				// are swallowed so the booked view still opens.
				if (job.jobStatus.status != -1)
				{
					LOG.i("Booker", "Booked Time :" + job.bookedTime);
					/* Now we can save the job to our data base */															
					jb = JobBookings.getInstance();
					jb.insert(job);
					
					/* If this is an edit booking then cancel the replaced booking */
					try {
						// When editing, the job whose jobid equals replaces is looked up among
						// active jobs and given status 7. If no jobid matches, no job changes.
						if (job.replaces > 0)
						{
							Job j = null;
							int id=-1;							
							Map<Integer, Job> activejobs = jb.getActiveJobs();
							
							for (Map.Entry<Integer, Job> entry : activejobs.entrySet())
							{
								j = entry.getValue();
								id = entry.getKey();
								if (j.jobid == job.replaces)
									break;
							}
							
							// The loop leaves j at the last entry when nothing matches, so the
							// jobid is checked again before cancelling.
							if (j != null && j.jobid == job.replaces)
							{
								j.jobStatus.status = SeldalioDefs.STATUS_CANCELLED;								  
								jb.update(j, id);
							}
						}
					}
					catch(Exception e){}					
				}
				
				showBookedView();				
			}
		}
	}
	
	private String getFormattedCurrentTime()
	{
		String time = "" ;
		SimpleDateFormat sdf = null;
		TimeZone tz = null;
		Calendar c;
		
		sdf = new SimpleDateFormat("yyMMddHHmmss");
		tz = TimeZone.getTimeZone(getString(R.string.timezone));
		sdf.setTimeZone(tz);
		
		c = Calendar.getInstance(tz);
		time = sdf.format(c.getTime());
		
		return time;

	}
	
	/**
	 * With localised true it returns display text. With false it returns the "account", "card" or
	 * "cash" token stored in paymentTypeStr. Unknown types give "", which setPaymentType replaces
	 * with the payment prompt.
	 */
	private String getPayTypeString(int pt, boolean localised)
	{
		String ptStr;
		if (pt == SeldalioDefs.PAYMENT_TYPE_ACCOUNT) {
			if (localised) {
				ptStr = getString(R.string.account);
			}
			else return "account";
		}
		else if (pt == SeldalioDefs.PAYMENT_TYPE_CARD) {
			if (localised) {
				ptStr =  getString(R.string.credit_card);
			}
			else 	ptStr = "card";
		}
		else if (pt == SeldalioDefs.PAYMENT_TYPE_CASH ) {
			if (localised) {
				ptStr =  getString(R.string.cash);
			}
			else 	ptStr = "cash";
		}
		else ptStr = "";
		return ptStr;
	}
	
	private void gotoHome() {
		// With FLAG_ACTIVITY_CLEAR_TOP, if the main activity is already in the task, the
		// activities above it (this one included) are finished and it opens on the home fragment.
		Intent i = new Intent(getApplicationContext(), SeldalioSharedActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_HOME);
		startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookjob);
		
		// The job is the application's shared current job, so every edit on this screen changes
		// that object directly.
		job = SeldalioSharedApplication.getInstance().currentJob();
		if (job == null)
		{
			gotoHome();
		}
		else
		{
			int supportedPayTypes=0;
			
			/* With only one supported payment type, preselect it */
			if (job.paymentType == -1)
			{
				boolean cash = SeldalioSharedApplication.getInstance().isCashSupported();
				boolean account = SeldalioSharedApplication.getInstance().isAccountSupported();
				boolean card = SeldalioSharedApplication.getInstance().isCardSupported();
				if (cash) supportedPayTypes++;
				if (account) supportedPayTypes++;
				if (card) supportedPayTypes++;
				if (supportedPayTypes == 1) {
					if (cash) job.paymentType = SeldalioDefs.PAYMENT_TYPE_CASH;
					if (account) job.paymentType = SeldalioDefs.PAYMENT_TYPE_ACCOUNT;
					if (card) job.paymentType = SeldalioDefs.PAYMENT_TYPE_CARD;
				}
				
			}
			validationErrCount = 0;

			initControls();	
		}
 }

	/**
	 * isInitialising stops the setters below from starting automatic quotes. The last
	 * showQuoteButton call then runs once with it false, so setup fires at most one automatic
	 * quote. Views must be bound before the setters because showQuoteButton uses them.
	 */
	private void initControls() {
		returnBooking = false;
		invokeValidation = false;
		isInitialising = true;
		
		Bundle b = getIntent().getExtras();
		if (b != null)
		{
			returnBooking = b.getBoolean("RETURN_BOOKING", false);
			quickBooking = b.getBoolean("QUICK_BOOKING", false);
			showHomeForBack  = b.getBoolean("SHOW_HOME_FOR_BACK", false);
			
		}
		
		if (job != null)
		{
			viewSaveCancelBookJob  = (SeldalioSharedSaveCancelView)findViewById(R.id.viewSaveCancelBookJob);
			
			editBooking = false;
			
			String title = getString(R.string.make_a_booking);
			if (job.replaces > 0)
			{
				editBooking = true;
				title = getString(R.string.edit_booking);
			}
			
			viewSaveCancelBookJob.SetSubTitile(title);
			viewSaveCancelBookJob.SetClickListener(this);
			
			tvPickupTime = (TextView)findViewById(R.id.textViewPickupTime);
			tvPickupTime.setOnClickListener(this);
			
			tvPickup = (TextView)findViewById(R.id.textViewPickup);
			tvPickup.setOnClickListener(this);
			
			tvDropoff =(TextView)findViewById(R.id.textViewDropoff);
			tvDropoff.setOnClickListener(this);
			
			tvPayType =(TextView)findViewById(R.id.textViewPaytype);
			tvPayType.setOnClickListener(this);
			
			tvVehType = (TextView)findViewById(R.id.textViewVehType);
			tvVehType.setOnClickListener(this);
			
			tvAdvSettings = (TextView)findViewById(R.id.textViewAdvSettings);
			tvAdvSettings.setOnClickListener(this);
			
			tvAccRefs = (TextView)findViewById(R.id.textViewAccRefs);
			tvAccRefs.setOnClickListener(this);
			
			buttonReviewConfirm = (Button)findViewById(R.id.buttonBookJob);
			buttonReviewConfirm.setOnClickListener(this);
			buttonReviewConfirm.setText(R.string.confirm_booking);
			buttonReviewConfirm.setEnabled(true);
			
			buttonQuote = (Button)findViewById(R.id.buttonBookJobQuote);
			buttonQuote.setOnClickListener(this);
			buttonQuote.setVisibility(View.GONE);
			tvProQuotation = (TextView)findViewById(R.id.TextViewProQuotation);
			vProQuotation = findViewById(R.id.viewProQuotation);
			
			tvLoyaltyVoucher = (TextView)findViewById(R.id.textViewLoyaltyVoucher);
			tvLoyaltyVoucher.setOnClickListener(this);
			if (SeldalioSharedApplication.getInstance().voucherAccepted() == false) 
			{
				tvLoyaltyVoucher.setVisibility(View.GONE);
				findViewById(R.id.viewDivLoyVou).setVisibility(View.GONE);	
			}
			
			tvBookJobVia = (TextView)findViewById(R.id.textViewBookJobVia);
			tvBookJobVia.setOnClickListener(this);
			
			// With init true, preparePickupTime may fill in a default or corrected time before it
			// is shown.
			preparePickupTime(job.pickuptime, true);
		
			// lastPickup starts as the current pickup, so notes are appended only when a different
			// pickup is chosen. The json=false calls just display the address text and leave the
			// job unchanged.
			lastPickup = job.pickup;
			setPickupDropoff(job.pickup.toString(), false, true);
			setPickupDropoff(job.dropoff.toString(), false, false);
				
			driverNotes = job.notes;
			setAdvSettings();
			setAccRefs(job.paymentType, job.references.isEmpty());
			setPaymentType(job.paymentType);
			
			setVehicleType(job.vehicleType);
			
			// onStart true keeps setVias from triggering a quote during setup.
			setVias(true,false);
			isInitialising = false;
			
			if (returnBooking)
			{
				showPickupTimeView();
			}
		}
		
		if (quickBooking)
		{
			showQuickBookingPickupDropoff(REQ_QUICK_BOOK_PICKUP);
		}
		
		// An auto_quote resource of exactly "0" turns automatic quotes off; any other value keeps
		// them on.
		isAutoQuoteAllowed = !getString(R.string.auto_quote).equals("0");
		showQuoteButton();		
	}

	private void showQuickBookingPickupDropoff(int reqCode) {
		Intent i = new Intent(this, SeldalioSharedQuickSearchActivity.class);
		i.putExtra("REQ_CODE", reqCode);
		// The search map is centred on the current pickup or dropoff only when that address is
		// valid; otherwise no centre is passed.
		if (reqCode == REQ_QUICK_BOOK_PICKUP && job.pickup.isValid())
		{
			i.putExtra("CENTER_MAP_LAT", job.pickup.latitude);
			i.putExtra("CENTER_MAP_LNG", job.pickup.longitude);
		}
		
		if (reqCode == REQ_QUICK_BOOK_DROPOFF && job.dropoff.isValid())
		{
			i.putExtra("CENTER_MAP_LAT", job.dropoff.latitude);
			i.putExtra("CENTER_MAP_LNG", job.dropoff.longitude);
		}
		
		if (job != null)
			i.putExtra("SELECTED_VEH_TYPE", job.vehicleType);

		i.putExtra("QUICK_BOOKING", quickBooking);
		if (showHomeForBack) {
			i.putExtra("SHOW_HOME_FOR_BACK",  showHomeForBack);
			showHomeForBack = false;
		}
		startActivityForResult(i, reqCode);		
	}
	
	/**
	 * True between sending a quote and receiving its reply. requestQuote uses it to cancel an
	 * older quote before sending a new one.
	 */
	boolean isQuoteInProgress = false;
	
	/**
	 * Quote reply. Automatic quotes fail silently, while manual quotes show an alert. Error
	 * replies reset priceAvailable to -1; offline replies leave the previous price in place.
	 */
	@Override
	public void onTaskComplete(String result) {
		LOG.i("Booker", "Quote :" + result);
		isQuoteInProgress = false;
		
		// A booking still in flight keeps the confirm button disabled.
		buttonReviewConfirm.setEnabled(jsonBookReqHandler == null || jsonBookReqHandler.getStatus() == AsyncTask.Status.FINISHED);

		Book book = new Book() ;
		Object obj = book.response(result);
		
		if (obj == null)
		{
			job.priceAvailable = -1;
			if (isAutoQuote == false)
				displayAlertWithCallOption(getString(R.string.conn_server_failed), true);
		}
		else
		{
			if (book.isErrorObj(obj))
			{
				Verb.Error err = (Verb.Error)obj;
				if (err.error.length() > 0 ) {
					if (isAutoQuote == false)
						displayAlertWithCallOption(err.error, true);
				}
				else {
					String stdError = getString(R.string.unable_to_proceed) + " " + getString(R.string.company_name);
					if (isAutoQuote == false)
						displayAlertWithCallOption(stdError, false);
				}
				job.priceAvailable = -1;
			}
			else 
			{
				if (book.isOfflineObj(obj))
				{
					Verb.Offline o = (Verb.Offline)obj;
					String offMsg = o.getOfflineMessage(getString(R.string.system_offline));
					if (isAutoQuote == false)
						displayAlertWithCallOption(offMsg, false);
					
				}
				else
				{
					book.resp = (Book.BookResponse)obj;
					job.priceAvailable = book.resp.priceAvailable;
					job.price  = book.resp.price;
					setQuotation();
				}				
			}
		}		
	}
 
	/**
	 * The references row and its divider are shown only for account payment with at least one
	 * reference; otherwise both are hidden.
	 */
	private void setAccRefs(int payType, boolean empty) {
		
		if (payType == SeldalioDefs.PAYMENT_TYPE_ACCOUNT && empty == false)
		{
			tvAccRefs.setVisibility(View.VISIBLE);
			findViewById(R.id.viewDivAccRefs).setVisibility(View.VISIBLE);
			String txt = getString(R.string.acc_refs) + "\n";
			tvAccRefs.setText(txt);
		}
		else
		{
			tvAccRefs.setVisibility(View.GONE);	
			findViewById(R.id.viewDivAccRefs).setVisibility(View.GONE);
		}
	}
	
	private void setAdvSettings() {
		// Shows the settings label with the job's formatted advanced settings on the next line.
		String txt =  getString(R.string.adv_settings) + "\n";
		txt += job.getFormattedAdvSettings(this);
		tvAdvSettings.setText(txt);
	}

	private void setPaymentType(int pt) {
		// The previous type is captured first so the quote refreshes only when the payment type
		// actually changes.
		int oldpt = job.paymentType;
		job.paymentType = pt;
		job.paymentTypeStr = getPayTypeString(pt,false);
		
		String ptStr = getPayTypeString(pt,true);
		String txt = getString(R.string.method_of_payment);
		if (ptStr != null && ptStr.length() > 0)
		{
			txt = ptStr;
		}
		tvPayType.setText(txt);
		
		if (oldpt != pt)
			showQuoteButton();
	}

	
	private void setJobDriverNotes() {
		
		job.notes = driverNotes;		
	}

	boolean isInitialising = false;
	
	/**
	 * With json true it parses addStr into an Address and stores it as the pickup or dropoff; with
	 * json false it only displays addStr. A null parse leaves the job unchanged and shows the
	 * choose-address prompt. The quote refreshes whenever the displayed text changes, ignoring
	 * case.
	 */
	private void setPickupDropoff(String addStr, boolean json, boolean pup) {
		  String temp = "";
		  boolean pupUpdated;
		if (json)
		{
			Address add = new Gson().fromJson(addStr, Address.class);
			LOG.i("BOOKER", (add==null)?"null address" : "address =" + add.toString());
			
			if (add != null) {
				temp = add.toString();
				pupUpdated = false;
				if (pup) {					
					if (lastPickup.isEqualTo(add) == false) {
						pupUpdated = true;
						lastPickup = add;
					}
									
					job.pickup = add;
					
					/* Notes of a newly chosen pickup address are appended to the driver notes */
					if (pupUpdated && add.notes != null && add.notes.length() > 0) {
						// For example, notes "Ring bell" plus address notes "Gate 4" become "Ring
						// bell\nGate 4"; with no existing notes only "Gate 4" is stored.
						driverNotes += (driverNotes.length() > 0)? ("\n" + add.notes):add.notes;
						setJobDriverNotes();
						setAdvSettings();
					}
				}
				else job.dropoff =add;
			}
		}
		else temp = addStr;
		
		if (pup)
		{
			// Only a valid address is mirrored into the via list, so an invalid one leaves the
			// list's previous entry in place.
			if (job.pickup.isValid())
			{
				job.vias.setPickup(job.pickup);
			}
			
			String pt = tvPickup.getText().toString();
			if (pt.compareToIgnoreCase(temp) != 0)
			{
				showQuoteButton();
			}
			tvPickup.setText(temp.length()==0?getString(R.string.choose_pickup_address):temp);
		}
		else
		{
			if (job.dropoff.isValid())
			{
				job.vias.setDropOff(job.dropoff);
			}
			String dt = tvDropoff.getText().toString();
			if (dt.compareToIgnoreCase(temp) != 0)
			{
				showQuoteButton();	
			}
			tvDropoff.setText(temp.length()==0?getString(R.string.choose_dropoff_address):temp);
		}
	}

	
	private void setPickupTime(String pickupTime) {
				
		String oldTime = job.pickuptime;
		job.pickuptime = pickupTime;
		
		// The old time is compared ignoring case. The label falls back to the pickup or return
		// prompt when the formatted time is empty.
		if (oldTime.compareToIgnoreCase(pickupTime) != 0)
			showQuoteButton(); 
			
		String txt = job.getFormattedPickupTime(this);
		if (txt == null || txt.length() == 0)
		{
			txt = returnBooking?getString(R.string.return_time):getString(R.string.pickup_time);
		}
		tvPickupTime.setText(txt);
	}
	
	/**
	 * Adjusts the time only when init is true. Return bookings keep theirs. When editing, a past
	 * time becomes now plus one minute. For a new booking with advance limit atl > 0 and no time,
	 * the default is now, rounded to the whole minute, plus atl + 1 minutes. A parse failure is
	 * logged and the original time kept.
	 */
	private void preparePickupTime(String pickupTime, boolean init) {
		String _pickupTime = pickupTime ;
		try {
			if (init)
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
				sdf.setTimeZone(TimeZone.getTimeZone(getString(R.string.timezone)));
				int atl = SeldalioSharedApplication.getInstance().advanceTimeLimit();
				Date parsedTime ;
				Calendar c = getCalender();
				
				if (returnBooking){
					// Do nothing as the pickup time set above is correct
				}
				else if (editBooking) {
					if (pickupTime.length() > 0) {
						 parsedTime = sdf.parse(pickupTime);
						if (parsedTime.before(c.getTime())) {
							c.add(Calendar.MINUTE,  1);
							_pickupTime=sdf.format(c.getTime());
						}
					}
				}
				else if (atl > 0) 
				{
					if (pickupTime.length() == 0)
					{
						c.set(Calendar.SECOND, 0);
						// Example: atl 30 at 10:15:42 gives 10:46:00.
						c.add(Calendar.MINUTE, atl+1);
						_pickupTime=sdf.format(c.getTime());
					}
				}		
			}
		}
		catch(Exception e) 
		{
			LOG.i("BOOKER", "Error in preparePickupTime " + e.getMessage());
		}		
		
		setPickupTime(_pickupTime);
	}

	/**
	 * Returns the current time in the same configured timezone that the time formatters use, so
	 * the comparisons and the additions agree.
	 */
	private Calendar getCalender() {
		TimeZone tz = TimeZone.getTimeZone(getString(R.string.timezone));
		Calendar c = Calendar.getInstance(tz);
		return c;
	}

	
	private void setVehicleType(String vt) {
		// A null or empty type is stored as the localised any-vehicle text, so the job holds the
		// displayed wording rather than an empty value.
		if (vt == null || vt.length() == 0) {
			vt = getString(R.string.any_vehicle); 	
		}
		job.vehicleType = vt;
		tvVehType.setText(vt);
	}
	
	private void showPickupTimeView() {
		Intent i = new Intent(this, SeldalioSharedPickupTimeActivity.class);
		i.putExtra("PICKUP_TIME", job.pickuptime);
		i.putExtra("RETURN_BOOKING", returnBooking);
		i.putExtra("EDIT_BOKKING", editBooking);
		startActivityForResult(i, REQ_PICKUP_TIME);
		
	}

	private boolean validateCurrentJob() {
		/* validate before booking 
		 * 
		 * Pickup time is mandatory
		 * Valid Pickup address is mandatory
		 * Valid dropoff address is mandatory only if the destination is required
		   Pickup and dropoff address should not be same
		 * Payment type is required
		 * If account accounts info should be valid
		 * If card payment card details should be valid
		 */
		
		boolean error = false;
		String errorString = "";
		
		invokeValidation = false;
		Iterator<References> iterator;
		References r = null;

		// Each later rule is checked only while error is false, so the message always reports the
		// first rule that fails, in the order written.
		if (job.getFormattedPickupTime(this).length() == 0)
		{
			error = true;
			errorString = getString(R.string.invalid) + " " + (returnBooking?getString(R.string.return_time):getString(R.string.pickup_time));
		}
		
		if (job.pickup.isValid() == false && error == false)
		{
			error = true;
			errorString = getString(R.string.invalid_pickup);
		}
		
		
		
		if (job.dropoff.isValid() == false && error == false
				&& SeldalioSharedApplication.getInstance().isDestinationRequired()) {
			error = true;
			errorString = getString(R.string.invalid_dropoff);
		}
		
		/* Pick and dropoff address should be different */
		if (job.pickup.toString().equals(job.dropoff.toString()) 
				&& job.vias.getCount()==2 && error == false)
		{
			error = true;
			errorString = getString(R.string.pup_doff_add_cannot_same);	
		}
		
		if (job.paymentType == -1 && error == false) 
		{
			error = true;
			errorString = getString(R.string.missing_pay_type);					
		}
		
		if (job.paymentType == SeldalioDefs.PAYMENT_TYPE_ACCOUNT
				&& error == false) {
			if (job.user.isValid() == false && error == false )
			{
				error = true;
				// invokeValidation is set only for invalid account user or card details, so the
				// next payment-type screen opens in validation mode.
				invokeValidation = true;
				errorString = getString(R.string.invalid_acc_info);	
			}
			
			
			if (error == false)
			{
				iterator = job.references.iterator();				
				while(iterator.hasNext())
				{
					r = iterator.next();
					if (r.isValid() == false )
					{
						error = true;
						errorString = getString(R.string.mandatory_acc_refs_missing);
						break;
					}
				}				
			}
		}
		
		
		if (job.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD && error == false) {
			if (job.card.isValid() == false && error == false)
			{
				error = true;
				invokeValidation = true;
				errorString = getString(R.string.invalid_card_details);			
			}
		}
		
		SeldalioSharedAlertDialogFragment adf;
		
		// After the third failure the alert adds a Call button and this activity as listener, and
		// the count restarts at 0.
		if (error) {
			validationErrCount++;
			if (validationErrCount >= CALL_ERR_COUNT) {
				validationErrCount = 0;
				adf = SeldalioSharedAlertDialogFragment.instance(0, errorString, 
					 null,
					 SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
				adf.setClickListener(this);
			}
			else {
				adf = SeldalioSharedAlertDialogFragment.instance(0, errorString, 
						 null,
						 SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);				
				
			}
			adf.show(getSupportFragmentManager(), null);			
			return false;
		}
		return true;
	}
		
	private void warnAndFinish() {
		
		// Only a yes answer finishes the activity, through onAlertDialogDone; no closes the dialog
		// and keeps the booking.
		SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(0, 
											 getString(R.string.job_details_will_be_lost_continue), 
											 null,
											 SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
		adf.setClickListener(this);
		adf.show(getSupportFragmentManager(), null);		
	}

	/**
	 * viaCount holds the via count last recorded by setVias; a change from it triggers a quote
	 * refresh.
	 */
	boolean isAutoQuoteAllowed = true;
	int viaCount = 0 ;
	
	/**
	 * Shows the quote button only when quoting is supported, the pickup is valid, a payment type
	 * is chosen, and the dropoff and pickup time are present where required. A shown button hides
	 * the old quotation because its inputs may have changed.
	 */
	private void showQuoteButton()
	{
		if (SeldalioSharedApplication.getInstance().isQuoteSupported() == false) 
		{
			buttonQuote.setVisibility(View.GONE);
			vProQuotation.setVisibility(View.GONE);
			tvProQuotation.setVisibility(View.GONE);
		}
		else
		{
			boolean pickupTimeValid = true ;
			// A pickup time is required for quoting only when an advance time limit is configured.
			if (SeldalioSharedApplication.getInstance().advanceTimeLimit() > 0) 
			{
				if (job.pickuptime.length() == 0)
					pickupTimeValid = false ;
			}

			boolean destValid = true;
			if (SeldalioSharedApplication.getInstance().isDestinationRequired()) {
				if (!job.dropoff.isValid())
					destValid = false;
			}
			
			if (job.pickup.isValid() && destValid && (job.paymentType != -1) &&
				pickupTimeValid) {
				buttonQuote.setVisibility(View.VISIBLE);
				vProQuotation.setVisibility(View.GONE);
				tvProQuotation.setVisibility(View.GONE);
				if (isAutoQuoteAllowed && !isInitialising) {
					isAutoQuote = true;
					requestQuote();
				}
			}
			else {
				buttonQuote.setVisibility(View.GONE);				
			}
			
		}
					
	}

	/**
	 * True for quotes started by showQuoteButton and false for manual ones. It decides whether
	 * progress and error alerts are shown.
	 */
	boolean isAutoQuote = false;
	JsonReqRespHandler jsonQuoteReqHandler = null;
	
	private void requestQuote()
	{
		
		// A newer request supersedes one still in flight: the old task is cancelled and the flag
		// cleared before the new request is built.
		if (isQuoteInProgress)
		{
			if (isQuoteInProgress && jsonQuoteReqHandler != null) {
				isQuoteInProgress = false;
				jsonQuoteReqHandler.cancel(true);				
			}			
		}
		if (job.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD)
		{
			String cardInfoText = SeldalioSharedApplication.getInstance().cardInfoText();
			if (cardInfoText != null && cardInfoText.trim().length() > 0)
			{
				Toast toastCardInfo = Toast.makeText(this, cardInfoText, Toast.LENGTH_LONG );
				toastCardInfo.setGravity( Gravity.BOTTOM, 0, 80 );
				toastCardInfo.show();			
			}
		}
		
		Book book = new Book() ;
		book.initReq(job, false);		
		// The one-argument handler is replaced for card payments by the three-argument form;
		// either way replies come to this activity's onTaskComplete.
		jsonQuoteReqHandler = new JsonReqRespHandler(this);
		if (job.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD)
		{
			jsonQuoteReqHandler = new JsonReqRespHandler(this, false, true);
		}
		/* when called form auto-quote pro-quote show should be
		 * hidden and shouldn't show progress 
		 */
		jsonQuoteReqHandler.sendJSON(this, book, isAutoQuote ? false : true,
				(isAutoQuote ? null : getString(R.string.getting_quotation)));
		isQuoteInProgress = true;
	}	
	
	/**
	 * Kept so each new price toast cancels the previous one instead of queueing behind it.
	 */
	Toast toastPayable = null;
	
	private void setQuotation() {
		// A negative priceAvailable means no price, and nothing is shown. PRICE_ATLEAST prefixes
		// the price and PRICE_EXACT shows it plainly; any other non-negative value shows the
		// price-unavailable text.
		if (SeldalioSharedApplication.getInstance().isQuoteSupported() && 
			job.priceAvailable >= 0) 
		{				
			vProQuotation.setVisibility(View.VISIBLE);
			tvProQuotation.setVisibility(View.VISIBLE);
			tvProQuotation.setClickable(false);
			tvProQuotation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sum, 0, 0, 0);

			String price = job.getFormattedPrice(this);
			String priceStr = getString(R.string.price_unavailable);
			if (job.priceAvailable == SeldalioDefs.PRICE_ATLEAST)
				priceStr = getString(R.string.atleast) + " " + price;
			if (job.priceAvailable == SeldalioDefs.PRICE_EXACT)
				priceStr = price;
			
			String payable = getString(R.string.payable);
			tvProQuotation.setText(payable + "\n" + priceStr);
			try {
			if (toastPayable != null) {
				toastPayable.cancel();
			}
			
			toastPayable = Toast.makeText(this, payable + " " + priceStr, Toast.LENGTH_SHORT);
			toastPayable.setGravity( Gravity.BOTTOM, 0, 60 );
			toastPayable.show();
			}
			catch(Exception e){}
		}
	}

	private void showBookedView() {
		// Opens the booked view without finishing this activity.
		Intent i = new Intent(this, SeldalioSharedBookedViewActivity.class);
		startActivity(i);
	}
	
	private void displayAlertWithCallOption(String errorString,
			boolean hideHelp) {
		SeldalioSharedAlertDialogFragment adf;
		adf = SeldalioSharedAlertDialogFragment.instance(0, errorString, 
						 getString(R.string.error),
						 SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
		// hideHelp suppresses the dialog's need-help text; the OK/Call buttons and this listener
		// are set either way.
		if (hideHelp) 
		{
			adf.SetHideNeedHelpMsg();
		}
		adf.setClickListener(this);
		adf.show(getSupportFragmentManager(), null);
	}

	/**
	 * The dialog edits job.vias directly. On dismiss, the pickup and dropoff are read back and
	 * passed through setPickupDropoff so labels, notes and the quote stay in step, then setVias
	 * updates the via label.
	 */
	private void manageVia(final boolean fromResult)
	{
		SeldalioSharedViaDialog viaDlg = new SeldalioSharedViaDialog(this, R.style.ViaDialogSlide,
    			job, REQ_QUICK_BOOK_VIA);
		viaDlg.setCanceledOnTouchOutside(true);
    	viaDlg.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
    	viaDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				LOG.i("BOOKER", "onDismiss manageVia");
				String add = new Gson().toJson(job.vias.getPickup(), Address.class); 
				setPickupDropoff(add, true, true);
				add = new Gson().toJson(job.vias.getDropOff(), Address.class);
				setPickupDropoff(add, true, false);
				setVias(false, fromResult);
			}
		});
    	viaDlg.show();
	}
	
	private void setVias(boolean onStart, boolean fromResult)
	{
		if (job == null || job.vias == null) {
			return;
		}
		// The via list holds the pickup and dropoff plus the vias, so for example a count of 4
		// means 2 vias and the plural via-addresses text with 2.
		int vc = job.vias.getCount()-2;
		String bText = getString(R.string.via);
		if (vc > 0)
		{
			if (vc == 1) {
				bText += " " + job.vias.getAddress(1).toString();
			}
			else
			{
				bText = getString(R.string.via_addresses, vc);
			}	
			tvBookJobVia.setText(bText);
		}
		else
		{
			tvBookJobVia.setText(R.string.add_via);
		}
		
		// The quote refreshes when the via count changed after start. It also refreshes when a via
		// result left the count unchanged, because an existing via may have been replaced.
		if ((onStart == false && vc != viaCount) || (fromResult && vc == viaCount))
		{
			// User has made some changes either added/deleted
			viaCount = vc;
			showQuoteButton();
		}
	}
}
