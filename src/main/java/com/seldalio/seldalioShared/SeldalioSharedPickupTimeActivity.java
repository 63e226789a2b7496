package com.seldalio.seldalioShared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.seldalio.utils.LOG;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Picks the pickup (or return) time of the current job. The time comes in and goes back as extra
 * PICKUP_TIME, "yyMMddHHmmss" in the timezone of R.string.timezone, "" meaning as soon as
 * possible. Result 1 means as soon as possible, 2 the time picked; leaving by back or the back
 * button returns RESULT_CANCELED. Every result carries an Intent.
 */
public class SeldalioSharedPickupTimeActivity extends Activity implements View.OnClickListener {
	SeldalioSharedSaveCancelView viewSaveCancelPickupTime;
	DatePicker dpPickupTime;
	TimePicker tpPickupTime;
	Button buttonSet, buttonAsap;
	boolean returnBooking = false;
	boolean editBooking = false;
	/**
	 * Minutes from now before which a time cannot be picked (the advance time limit of Hello).
	 * Edits of an existing booking only need a time that has not passed, as in the booking screen.
	 */
	int minMinutes = 0;
	
	@Override
	public void onBackPressed() {
		cancelAndFinish();
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.imageButtonBack) {
			cancelAndFinish();
		}
		else if (id == R.id.buttonPickupTimeAsap) {
			// Any non-empty PICKUP_TIME will do: the caller clears the job's time for result 1.
			Intent data = new Intent();
			data.putExtra("PICKUP_TIME", "ASAP");
			setResult(1, data);
			finish();
		}
		else if (id == R.id.buttonPickupTimeSet) {
			setTimeAndFinish();
		}
	}
	
	private void cancelAndFinish() {
		// Cancelling sends an empty Intent back, with no PICKUP_TIME.
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}
	
	private void setTimeAndFinish() {
		Calendar c = getCalendar();
		// DatePicker months are 0-based like Calendar's, so they pass straight through; seconds
		// are zeroed, so the result always ends in "00".
		c.set(dpPickupTime.getYear(), dpPickupTime.getMonth(), dpPickupTime.getDayOfMonth(),
				tpPickupTime.getCurrentHour(), tpPickupTime.getCurrentMinute(), 0);
		c.set(Calendar.MILLISECOND, 0);
		
		// Now, cut to the minute, plus minMinutes: at 10:07:45 with minMinutes 30 the earliest is
		// 10:37:00.
		Calendar earliest = getCalendar();
		earliest.set(Calendar.SECOND, 0);
		earliest.set(Calendar.MILLISECOND, 0);
		earliest.add(Calendar.MINUTE, minMinutes);
		
		// A time equal to earliest is accepted; only earlier ones are refused.
		if (c.before(earliest)) {
			// Same text as the booking screen's check of the time.
			AlertDialog.Builder ad = new AlertDialog.Builder(SeldalioSharedPickupTimeActivity.this);
			ad.setMessage(getString(R.string.invalid) + " " + (returnBooking?getString(R.string.return_time):getString(R.string.pickup_time)));
			// OK only closes the dialog; the screen stays open for another choice.
			ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) 
				{
					
				}
			});
			ad.create().show();
		}
		else {
			Intent data = new Intent();
			// Two-digit year, in the zone of R.string.timezone.
			data.putExtra("PICKUP_TIME", getFormat().format(c.getTime()));
			setResult(2, data);
			finish();
		}
	}
	
	private SimpleDateFormat getFormat() {
		// Format and parse both use R.string.timezone, so a time read in and written back is
		// unchanged.
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
		sdf.setTimeZone(TimeZone.getTimeZone(getString(R.string.timezone)));
		return sdf;
	}
	
	private Calendar getCalendar() {
		// An unknown zone ID gives GMT, so pickers and format still use the same zone.
		TimeZone tz = TimeZone.getTimeZone(getString(R.string.timezone));
		return Calendar.getInstance(tz);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pickuptime);
		
		String pickupTime = getIntent().getStringExtra("PICKUP_TIME");
		returnBooking = getIntent().getBooleanExtra("RETURN_BOOKING", false);
		editBooking = getIntent().getBooleanExtra("EDIT_BOKKING", false);
		
		viewSaveCancelPickupTime = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelPickupTime);
		viewSaveCancelPickupTime.SetSubTitile(returnBooking?getString(R.string.return_time):getString(R.string.pickup_time));
		viewSaveCancelPickupTime.SetClickListener(this);
		
		dpPickupTime = (DatePicker) findViewById(R.id.datePickerPickupTime);
		tpPickupTime = (TimePicker) findViewById(R.id.timePickerPickupTime);
		tpPickupTime.setIs24HourView(true);
		buttonSet = (Button) findViewById(R.id.buttonPickupTimeSet);
		buttonSet.setOnClickListener(this);
		buttonAsap = (Button) findViewById(R.id.buttonPickupTimeAsap);
		buttonAsap.setOnClickListener(this);
		
		// In minutes, as it is added with Calendar.MINUTE.
		int atl = SeldalioSharedApplication.getInstance().advanceTimeLimit();
		// With an advance time limit a job cannot be booked as soon as possible.
		if (atl > 0)
			buttonAsap.setVisibility(View.GONE);
		if (!editBooking)
			minMinutes = atl;
		
		// The pickers show the time passed in, or now when there is none.
		Calendar c = getCalendar();
		if (pickupTime != null && pickupTime.length() > 0) {
			try {
				// An unparsable time is logged and the pickers show now.
				c.setTime(getFormat().parse(pickupTime));
			}
			catch (Exception e) {
				LOG.i("Booker", "Pickup time not parsed " + e.getMessage());
			}
		}
		
		// Set from the zone calendar, so the pickers show the time in R.string.timezone, not the
		// device's zone.
		dpPickupTime.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		tpPickupTime.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		tpPickupTime.setCurrentMinute(c.get(Calendar.MINUTE));
	}
}
