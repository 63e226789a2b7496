/*
 * Shows the outcome of the current job after a booking attempt and offers follow-up actions.
 * onCreate wires the buttons, applies optional button transparency and social-link visibility,
 * then reads the job from the application: a positive job id counts as confirmed, while anything
 * else hides the return and tracking buttons and shows the error state. Each button either sends
 * the user back to SeldalioSharedActivity with a fragment position, hands the job to the
 * application for a return booking, or opens the tracking screen.
 */
package com.seldalio.seldalioShared;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.job.Job;

/**
 * 
 * Will display the result of the job submitted. This may display an error if
 * the job was not successful.
 * 
 */
public class SeldalioSharedBookedViewActivity extends SherlockFragmentActivity implements View.OnClickListener {
	Job job = null;
	TextView tvBookdStatus, tvBookedRefNum, tvBookedResult, tvRateApp;
	ImageView ivBookedResult;
	Button buttonViewBookings;
	Button buttonBookReturn;
	Button buttonTrackVehicle;
	Button bFaceBook, bTwitter;

	LinearLayout linJobBookedResultMain;
	SeldalioSharedSaveCancelView viewSaveCancelBooked;
	/**
	 * Read in onCreate from the demo_app string resource; only the value "1" turns it on.
	 */
	boolean DEMO_APP = false;

	/**
	 * Request code passed when the tracking screen is started for a result.
	 */
	final int TRACK_JOB_REQ = 4;

	@Override
	public void onBackPressed() {
		gotoHome(SeldalioDefs.FRAG_POS_HOME);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.imageButtonBack) {
			gotoHome(SeldalioDefs.FRAG_POS_HOME);
		} else if (id == R.id.buttonBookedViewBookings) {
			gotoHome(SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
		} else if (id == R.id.buttonBookedViewBookReturn) {
			bookReturnJob();
		} else if (id == R.id.buttonBookedViewFB) {
			SeldalioSharedApplication.getInstance().openFaceBook();
		} else if (id == R.id.buttonBookedViewTW) {
			SeldalioSharedApplication.getInstance().openTwitter();
		} else if (id == R.id.buttonBookedViewTrackVehicle) {
			trackVehicle();
		} else if (id == R.id.textViewBookedRateApp) {
			// The rating link is hidden after one tap so it is not offered again on this screen.
			SeldalioSharedApplication.getInstance().showAppRating();
			tvRateApp.setVisibility(View.GONE);
		}
	}

	private void trackVehicle() {
		// The job is handed back to the application as its current job before the tracking screen
		// opens with FROM_BOOKED set.
		SeldalioSharedApplication.getInstance().initCurrentJob(job, false);
		Intent i = new Intent(this, SeldalioSharedJobTrackActivity.class);
		i.putExtra("FROM_BOOKED", true);
		startActivityForResult(i, TRACK_JOB_REQ);
	}

	private void bookReturnJob() {
		if (job != null) {
			// Nothing happens when no job was loaded; otherwise the application handles the return
			// booking, given this activity and its fragment manager.
			SeldalioSharedApplication.getInstance().bookJobAgain(job, true, false, this, getSupportFragmentManager());
		}
	}

	private void gotoHome(int pos) {
		Intent i = new Intent(this.getApplicationContext(), SeldalioSharedActivity.class);
		// CLEAR_TOP returns to an existing home activity in the task, and pos travels under
		// SET_FRAG; this class passes either the home or the previous-bookings position.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("SET_FRAG", pos);
		this.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.booked);

		viewSaveCancelBooked = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelBooked);
		viewSaveCancelBooked.SetSubTitile(getString(R.string.job_status));
		viewSaveCancelBooked.SetClickListener(this);

		buttonViewBookings = (Button) findViewById(R.id.buttonBookedViewBookings);
		buttonViewBookings.setOnClickListener(this);

		buttonBookReturn = (Button) findViewById(R.id.buttonBookedViewBookReturn);
		buttonBookReturn.setOnClickListener(this);

		buttonTrackVehicle = (Button) findViewById(R.id.buttonBookedViewTrackVehicle);
		buttonTrackVehicle.setOnClickListener(this);

		Animation growAnim = AnimationUtils.loadAnimation(this, R.anim.growfrommiddle);

		bFaceBook = (Button) findViewById(R.id.buttonBookedViewFB);
		bFaceBook.setOnClickListener(this);

		bTwitter = (Button) findViewById(R.id.buttonBookedViewTW);
		bTwitter.setOnClickListener(this);

		// Both helpers use the buttons looked up above, so they must stay after those lookups.
		setAlpha();
		showHideFBTW();

		linJobBookedResultMain = (LinearLayout) findViewById(R.id.linBookedResultMain);
		linJobBookedResultMain.startAnimation(growAnim);

		/*
		 * Hide the book return button, if the job was marked as a return
		 * booking
		 */
		if (SeldalioSharedApplication.getInstance().isReturnBooking()) {
			buttonBookReturn.setVisibility(View.GONE);
		}

		ivBookedResult = (ImageView) findViewById(R.id.imageViewBookedResult);
		tvBookdStatus = (TextView) findViewById(R.id.textViewBookedStatus);
		tvBookedRefNum = (TextView) findViewById(R.id.textViewBookedRefNo);
		tvBookedResult = (TextView) findViewById(R.id.textViewBookedResult);
		tvRateApp = (TextView) findViewById(R.id.textViewBookedRateApp);

		if (SeldalioSharedApplication.getInstance().needToShowAppRating()) {
			tvRateApp.setText(Html.fromHtml("<u>" + getString(R.string.rate_app) + "</u>"));
			tvRateApp.setOnClickListener(this);
		} else
			tvRateApp.setVisibility(View.GONE);

		try {
			DEMO_APP = getString(R.string.demo_app).equals("1");
		} catch (Exception e) {
			DEMO_APP = false;
		}

		viewSaveCancelBooked.DisplayBackWithHomeIcon(true);

		job = SeldalioSharedApplication.getInstance().currentJob();
		if (job != null) {
			// A positive job id, set from the booking reply, means the booking was accepted; zero
			// or less is treated as a failed attempt.
			if (job.jobid > 0) {
				tvBookedResult.setText(getString(R.string.booking_confirmed));
				// In demo builds a non-empty demo_app_warning text is shown in an alert once the
				// booking is confirmed.
				if (DEMO_APP) {
					String daw = getString(R.string.demo_app_warning);
					if (daw.length() > 0) {
						SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(0, daw, null,
								SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);

						adf.show(getSupportFragmentManager(), null);
					}
				}
			} else {
				buttonBookReturn.setVisibility(View.GONE);
				buttonTrackVehicle.setVisibility(View.GONE);
				tvBookedResult.setText(getString(R.string.booking_error));
				ivBookedResult.setImageResource(R.drawable.cancel);
			}

			String stStr = job.getStatusString(this);
			// When the status text is empty the job's error message is used instead, and if both
			// are empty the status line keeps its layout text.
			if (stStr.length() == 0) {
				stStr = job.error;
			}

			if (stStr.length() > 0) {
				tvBookdStatus.setText(getString(R.string.status) + " " + stStr);
			}

			tvBookedRefNum.setText(getString(R.string.ref_num) + " " + job.jobid);
		}
	}

	private void setAlpha() {
		try {
			String alpha = getString(R.string.booked_screen_transparent_button);
			if (alpha.equals("1")) {
				String alphaV = getString(R.string.booked_screen_button_transparency);
				// The resource value is clamped to 0..255, so "300" gives 255 and "-5" gives 0; a
				// non-numeric value throws before any button is touched and is caught, leaving all
				// five as they were.
				int tr = Integer.parseInt(alphaV);

				if (tr < 0)
					tr = 0;

				if (tr > 255)
					tr = 255;

				buttonBookReturn.getBackground().setAlpha(tr);
				buttonTrackVehicle.getBackground().setAlpha(tr);
				buttonViewBookings.getBackground().setAlpha(tr);
				bFaceBook.getBackground().setAlpha(tr);
				bTwitter.getBackground().setAlpha(tr);
			}
		} catch (Exception e) {
		}
	}

	private void showHideFBTW() {
		String link = SeldalioSharedApplication.getInstance().getFaceBookLink();
		// Each social button is shown only when the application has a non-empty link for it.
		bFaceBook.setVisibility(((link != null) && (link.length() > 0)) ? View.VISIBLE : View.GONE);

		link = SeldalioSharedApplication.getInstance().getTwitterLink();
		bTwitter.setVisibility(((link != null) && (link.length() > 0)) ? View.VISIBLE : View.GONE);
	}
}
