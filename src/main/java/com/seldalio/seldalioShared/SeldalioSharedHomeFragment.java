/*
 * Home screen fragment that inflates the home layout, routes clicks from three navigation buttons
 * and two social buttons through one onClick, and shows a badge with the number of active jobs.
 * The hosting SeldalioSharedActivity does the work: it switches the pager page or starts a
 * booking, or it is handed to the server sync when the application reports that a resync is
 * required. parentActivity and the view fields are set only in InitControls, so onClick,
 * setIndicator and showHideFBTW rely on the view having been created.
 */
package com.seldalio.seldalioShared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.job.JobBookings;

public class SeldalioSharedHomeFragment extends SherlockFragment implements
		View.OnClickListener {

	Button buttonHomeBookJob;
	Button buttonHomeFavAdd;

	Button buttonHomePrevBookings;
	TextView tvHomeIndicator;
	ImageButton ibuttonHomeLogo;
	ImageButton ibFb, ibTw;
	LinearLayout linSocialNet;
	boolean isFbShown = false, isTwShown = false;

	SeldalioSharedActivity parentActivity;
	AnimationSet aset;

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The home book button always asks for a quick booking.
		if (id == R.id.buttonHomeBookJob) {
			startBooking(true);
		} else if (id == R.id.buttonHomeFavAdd) {
			parentActivity.setViewPagerPosition(SeldalioDefs.FRAG_POS_FAV_ADD);
		} else if (id == R.id.buttonHomePrevBookings) {
			parentActivity.setViewPagerPosition(SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
		} else if (id == R.id.imageButtonHomeFB) {
			SeldalioSharedApplication.getInstance().openFaceBook();
		} else if (id == R.id.imageButtonHomeTW) {
			SeldalioSharedApplication.getInstance().openTwitter();
		}

	}

	/**
	 * Marks the booking as started from here, then either books at once or, when a resync is
	 * required, records forQuickBooking on the activity through setStartBookingAfterSync and
	 * starts the sync instead of booking.
	 */
	private void startBooking(boolean forQuickBooking) {
		parentActivity.setBookingFromSplashDoneTrue();
		if (SeldalioSharedApplication.getInstance().isResyncRequired()) {
			parentActivity.setStartBookingAfterSync(forQuickBooking);
			SeldalioSharedApplication.getInstance().SyncServer(parentActivity);
		} else
			parentActivity.startBooking(forQuickBooking);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		// With no container nothing is inflated and InitControls does not run, so all fields stay
		// null.
		if (container == null) {
			return null;
		}
		
		view = inflater.inflate(R.layout.home, container, false);
		InitControls(view);
		return view;
	}
	/**
	 * Public so the badge can be refreshed from outside. A null text view is skipped, a count of 0
	 * hides the badge, and any exception is swallowed, which leaves the badge as it was.
	 */
	public void setIndicator() {
		try {
			int n = JobBookings.getInstance().getActiveJobsCount();
			if (tvHomeIndicator != null) {
				tvHomeIndicator.setText("" + n);
				tvHomeIndicator.setVisibility((n > 0) ? View.VISIBLE : View.GONE);
			}
		} catch (Exception e) {
		}
	}
	private void InitControls(View view) {
		buttonHomeBookJob = (Button) view.findViewById(R.id.buttonHomeBookJob);
		buttonHomeBookJob.setOnClickListener(this);
		buttonHomeFavAdd = (Button) view.findViewById(R.id.buttonHomeFavAdd);
		buttonHomeFavAdd.setOnClickListener(this);
		buttonHomePrevBookings = (Button) view.findViewById(R.id.buttonHomePrevBookings);
		buttonHomePrevBookings.setOnClickListener(this);

        tvHomeIndicator = (TextView) view.findViewById(R.id.textViewHomeIndicator);
        // The fragment must be hosted by SeldalioSharedActivity, or this cast throws.
        parentActivity = (SeldalioSharedActivity) getActivity();
        setIndicator();
		setupSocialNetworkingControls(view);
	}
	private void setupSocialNetworkingControls(View view) {
    	// One animation object is started on both buttons, so they grow together.
    	Animation grow = AnimationUtils.loadAnimation(this.getActivity(), R.anim.growfrommiddle);

    	ibFb = (ImageButton) view.findViewById(R.id.imageButtonHomeFB);
    	ibFb.setOnClickListener(this);
    	ibFb.startAnimation(grow);
    	ibTw = (ImageButton) view.findViewById(R.id.imageButtonHomeTW);
    	ibTw.setOnClickListener(this);
    	ibTw.startAnimation(grow);
    	showHideFBTW();
	}
	/**
	 * Shows each social button only when its link is non-null and non-empty; ibFb and ibTw must
	 * already be set, and setupSocialNetworkingControls sets them before calling this.
	 */
	public void showHideFBTW() {
		String str = SeldalioSharedApplication.getInstance().getFaceBookLink();
		ibFb.setVisibility((str != null && str.length() > 0) ? View.VISIBLE : View.GONE);
		str = SeldalioSharedApplication.getInstance().getTwitterLink();
		ibTw.setVisibility((str != null && str.length() > 0) ? View.VISIBLE : View.GONE);
	}
}
