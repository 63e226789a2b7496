/*
 * Runs the main tabbed screen, where five fragments in a ViewPager are kept in step with five
 * action-bar tabs, and drives the path from a booking request to the booking screen. startBooking
 * checks sync state, offline, blacklist, missing user details, unresolved jobs and the active-job
 * limit in that order, and shows an alert dialog at the first one that fails. Alert request ids
 * return through onAlertDialogDone. Job status refreshes are asynchronous: updateJobStatus first
 * resolves any unresolved job, and only after that answer does it request status for the active
 * jobs. Each answer updates JobBookings, refreshes the bookings adapters and updates the home
 * indicator. Server sync results arrive in ServerSynched, which can start a booking that was
 * deferred through the static startBookingAfterSync flag.
 */
package com.seldalio.seldalioShared;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.seldalio.adapters.SeldalioSharedViewStatePagerAdapter;
import com.seldalio.common.Address;
import com.seldalio.common.Status;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.FavAddress;
import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.JobStatus;
import com.seldalio.verbs.ResolveStatus;
import com.seldalio.verbs.Verb;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SeldalioSharedActivity extends SherlockFragmentActivity implements ActionBar.TabListener,
																SeldalioSharedApplication.SyncServerListener,
																SeldalioSharedAlertDialogFragment.AlertDialogListener{
	
	/**
	 * Option-menu item ids, checked in onOptionsItemSelected; which ones are shown depends on
	 * currentTabTag.
	 */
	final int	MENU_INFO_ID		=	10,
				MENU_SETTINGS_ID	=	11,
				MENU_ADD_ID			=	12,
				MENU_SYNC_ID		=	13;
	
	/**
	 * Request ids given to alert dialogs and routed back by requestId in onAlertDialogDone, which
	 * decides whether to switch tab or offer a call.
	 */
	final int	REQ_USER_REG 		= 0,
				REQ_BOOK			= 1,
				REQ_SYNC			= 2,
				REQ_OFFLINE			= 3,
				REQ_BLACKLISTED		= 4,
				REQ_RESOLVE_STATUS	= 5,
				REQ_UPDATE_STATUS	= 6;
	
	/**
	 * Request code for the favourite-address search; it differs from the 0 used to start the
	 * booking activity, so onActivityResult can tell the two apart.
	 */
	final int FAV_SEARCH_REQ_CODE	= 100; 
	

	ViewPager viewPager;
	ActionBar actionBar;
	ActionBar.Tab tab;
	/**
	 * Tag of the visible tab. It is compared with ==, so it only matches when it holds the same
	 * SeldalioDefs constant object that was set as a tab tag in onCreate.
	 */
	String currentTabTag = "";
	/**
	 * Static, so a deferred booking request outlives activity recreation and stays set until a
	 * sync finishes without an alert.
	 */
	private static boolean startBookingAfterSync = false;
	/**
	 * Static, so the automatic booking after a splash sync happens at most once per process, even
	 * when the activity is created again with the same intent.
	 */
	private static boolean bookingFromSplashDone = false;
	SeldalioSharedViewStatePagerAdapter pagerAdapter;
	
	SeldalioSharedSettingsFragment settings;
	SeldalioSharedJobBookingsFragment bookings;
	SeldalioSharedFavAddressFragment favAddress;
	SeldalioSharedHomeFragment home;
	SeldalioSharedAboutFragment about;
	

	/**
	 * Sent to the booking activity; it is set true only after any SET_FRAG positioning in
	 * onCreate.
	 */
	boolean showHomeForBack = false;
	
	private boolean quickBooking = false;
	/**
	 * True means the bookings refresh can be skipped when arriving from the home tab;
	 * onTabUnselected clears it on leaving bookings.
	 */
	private boolean updatedJobStatus = false;
	
	private final String UPDATED_JOB_STATUS = "UPDATED_JOB_STATUS";
	
	/**
	 * Set in onStop and used in onRestart, so the location booster fires only when the activity
	 * comes back after being stopped.
	 */
	boolean boostLoc = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		
		if (savedInstanceState != null) {
			// Restored from onSaveInstanceState, which always saves true, so a recreated activity
			// skips the first refresh when moving from home to bookings.
			updatedJobStatus = savedInstanceState.getBoolean(UPDATED_JOB_STATUS, false);
		}
		
		// Get handle for action bar
		LOG.i("BOOKER", "On CREATE *****");
		actionBar = getSupportActionBar();
		
		// get view pager handle
		viewPager = (ViewPager) findViewById(R.id.pager);
		FragmentManager fm = getSupportFragmentManager();
		
		// Falls back to the welcome string when the stored user name is empty.
		setTitle(UserInfo.getInstance().getUser().name.length() == 0?
				 getString(R.string.welcome): UserInfo.getInstance().getUser().name);
		actionBar.setHomeButtonEnabled(true);
		
		// instantiate fragments
		pagerAdapter = new SeldalioSharedViewStatePagerAdapter(fm, getFragmentList());		
		viewPager.setAdapter(pagerAdapter);
		
		// These casts depend on the list order in getFragmentList matching the SeldalioDefs
		// positions.
		settings = (SeldalioSharedSettingsFragment)pagerAdapter.getItem(SeldalioDefs.FRAG_POS_SETTINGS);
		bookings = (SeldalioSharedJobBookingsFragment)pagerAdapter.getItem(SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
		favAddress = (SeldalioSharedFavAddressFragment)pagerAdapter.getItem(SeldalioDefs.FRAG_POS_FAV_ADD);
		home = (SeldalioSharedHomeFragment)pagerAdapter.getItem(SeldalioDefs.FRAG_POS_HOME);
		about = (SeldalioSharedAboutFragment)pagerAdapter.getItem(SeldalioDefs.FRAG_POS_ABOUT);
		
		// setup action bar stuff
		ViewPager.SimpleOnPageChangeListener viewPagerListerner = new ViewPager.SimpleOnPageChangeListener(){
																	@Override
																	public void onPageSelected(int position) {
																		super.onPageSelected(position);
																		actionBar.setSelectedNavigationItem(position);
																	}					
																};
        
		viewPager.setOnPageChangeListener(viewPagerListerner);
        
		// create tabs. Change this code when number of tabs are changed
        tab = actionBar.newTab()
                .setText(R.string.settings)
                .setTabListener(this);
        tab.setTag(SeldalioDefs.SETTINGS_TAB_TAG);
        actionBar.addTab(tab);
         
        tab = actionBar.newTab()
                .setText(R.string.fav_address)
                .setTabListener(this);
        tab.setTag(SeldalioDefs.FAVS_TAB_TAG);
        actionBar.addTab(tab);
 
        tab = actionBar.newTab()
                .setText(R.string.home)
                .setTabListener(this);
        tab.setTag(SeldalioDefs.WELCOME_TAB_TAG);
        // The home tab is added as selected. currentTabTag is then set by hand so the menu matches
        // even if the select callback has already run.
        actionBar.addTab(tab, true);
        currentTabTag = SeldalioDefs.WELCOME_TAB_TAG;
        
        tab = actionBar.newTab()
                .setText(R.string.bookings)
                .setTabListener(this);
        tab.setTag(SeldalioDefs.BOOKINGS_TAB_TAG);
        actionBar.addTab(tab);
 
        tab = actionBar.newTab()
                .setText(R.string.about)
                .setTabListener(this);
        tab.setTag(SeldalioDefs.ABOUT_TAB_TAG);
        actionBar.addTab(tab);
        
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // find out if user passing any bundle to be set as initial tab
        Bundle bundle = getIntent().getExtras();
        // An optional SET_FRAG extra opens the screen on another page; its value is a pager
        // position such as a SeldalioDefs.FRAG_POS_* constant.
        if (bundle != null) {
			if (bundle.containsKey("SET_FRAG")) {
				int frag_pos = bundle.getInt("SET_FRAG");
				setViewPagerPosition(frag_pos);
			}
		}
        showHomeForBack = true;
        boolean fromSplash = getIntent().getBooleanExtra("FROM_SPLASH_SCREEN", false);
        boolean splashSynced = getIntent().getBooleanExtra("SPLASH_SYNCED", false);
        
        // After a splash screen that finished a sync, the post-sync path runs here directly with
        // quick booking on. With no alert, ServerSynched then starts the booking at once.
        if (fromSplash && splashSynced && !bookingFromSplashDone) {
        	bookingFromSplashDone = true;
        	setStartBookingAfterSync(true);
        	ServerSynched(splashSynced);
		}
        // Cleared so that creating the activity does not fire the booster; only a later stop and
        // restart does.
        boostLoc = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Always saves true, whatever the current value, so the restored activity treats its job
		// status as already fetched.
		updatedJobStatus = true;
		outState.putBoolean(UPDATED_JOB_STATUS, updatedJobStatus);
	}

	/**
	 * The order here must match the tab order added in onCreate and the SeldalioDefs positions. Tab
	 * position, pager item and fragment index are used interchangeably.
	 */
	private ArrayList<Fragment> getFragmentList () {
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(Fragment.instantiate(this, SeldalioSharedSettingsFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, SeldalioSharedFavAddressFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, SeldalioSharedHomeFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, SeldalioSharedJobBookingsFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, SeldalioSharedAboutFragment.class.getName()));
		return fragments;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Rebuilt from scratch on each call. Settings shows sync; bookings shows sync and
		// settings; home shows info and settings; favourites shows add and settings; about shows
		// only settings.
		menu.clear();
		
		if (currentTabTag == SeldalioDefs.SETTINGS_TAB_TAG || currentTabTag == SeldalioDefs.BOOKINGS_TAB_TAG)
			menu.add(0, MENU_SYNC_ID, 0, null)
				.setTitle(R.string.refresh)
				.setIcon(R.drawable.sync)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		if (currentTabTag == SeldalioDefs.WELCOME_TAB_TAG)
			menu.add(0, MENU_INFO_ID, 0, null)
				.setTitle(R.string.about)
				.setIcon(R.drawable.info)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	
		if (currentTabTag == SeldalioDefs.FAVS_TAB_TAG)
			menu.add(0, MENU_ADD_ID, 0, null)
				.setTitle(R.string.add)
				.setIcon(R.drawable.add)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		if (currentTabTag != SeldalioDefs.SETTINGS_TAB_TAG)
			menu.add(0, MENU_SETTINGS_ID, 0, null)
			.setTitle(R.string.settings)
			.setIcon(R.drawable.settings)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
		
	public void setViewPagerPosition (int pos) {
		viewPager.setCurrentItem(pos, true);
	}

	/**
	 * Always arms the deferred booking; the argument only chooses whether it is a quick booking.
	 */
	public void setStartBookingAfterSync (boolean quickBooking) {
		startBookingAfterSync = true;
		this.quickBooking = quickBooking;
	}

	@Override
	public void onBackPressed() {
		// Back from any page other than home goes to home first; only from home does it leave the
		// activity.
		if (viewPager.getCurrentItem() != SeldalioDefs.FRAG_POS_HOME)
			setViewPagerPosition(SeldalioDefs.FRAG_POS_HOME);
		else
			super.onBackPressed();
	}

	@SuppressLint("NewApi")
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Moves the pager before currentTabTag changes, then rebuilds the menu for the new tab.
		viewPager.setCurrentItem(tab.getPosition());
		String prevTag = currentTabTag;
		currentTabTag = (String)tab.getTag();
		invalidateOptionsMenu();
		// Entering bookings fetches job status, except when coming from home with updatedJobStatus
		// already true. Example: home then bookings right after a restore skips the fetch, while
		// settings then bookings always fetches.
		if (currentTabTag == SeldalioDefs.BOOKINGS_TAB_TAG && !(prevTag == SeldalioDefs.WELCOME_TAB_TAG && updatedJobStatus)) {
			updatedJobStatus = true;
			updateJobStatus();
		}
	}
	
	public SeldalioSharedFavAddressFragment getFavFragment() {
		return favAddress;
	}
	
	public SeldalioSharedHomeFragment getHomeFragment() {
		return home;
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// This runs before onTabSelected updates currentTabTag, so it sees the tab being left.
		// Leaving bookings clears the flag so the next entry refreshes again.
		if (currentTabTag == SeldalioDefs.BOOKINGS_TAB_TAG)
			updatedJobStatus = false;
	}
 
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == MENU_SETTINGS_ID) {
			actionBar.setSelectedNavigationItem(SeldalioDefs.FRAG_POS_SETTINGS);
		} else if (id == MENU_SYNC_ID) {
			// The sync icon is shown only on settings and bookings, so any tag other than settings
			// here means bookings and refreshes job status instead of syncing.
			if (currentTabTag == SeldalioDefs.SETTINGS_TAB_TAG) {
				LOG.i("BOOKER", "Syncing from settings");
				SeldalioSharedApplication.getInstance().SyncServer(this);
			} else {
				LOG.i("BOOKER", "Updating job status from bookings");
				updateJobStatus();
			}
		} else if (id == MENU_ADD_ID) {
			// At the favourite limit an OK-only notice is shown and the search is not opened.
			if (FavAddress.getInstance().isMaxLimitReached()) {
				SeldalioSharedAlertDialogFragment adf;
				adf = SeldalioSharedAlertDialogFragment.instance(0, getString(R.string.fav_add_limit_reached), 
														 getString(R.string.fav_address), 
														 SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
				adf.show(getSupportFragmentManager(), null);
			} else {
				startQuickAddressSearchActivity();
			}
		} else if (id == MENU_INFO_ID) {
			actionBar.setSelectedNavigationItem(SeldalioDefs.FRAG_POS_ABOUT);
		} else if (id == android.R.id.home) {
			actionBar.setSelectedNavigationItem(SeldalioDefs.FRAG_POS_HOME);
		}
		// Returns false for every item, including the ones handled here.
		return false;
	}

	@Override
	public void ServerSynched(boolean isSynched) {
		// Tracks whether an alert was shown, because an alert also holds back a deferred booking.
		boolean showAlert = false;
		
		if (isSynched) {
			LOG.i("Booker", "Synched and updading settings");
			String alertText = "";
			SeldalioSharedAlertDialogFragment adf;
			// Only one alert is chosen, in priority order: offline (server message, or the default
			// text when blank), then wrong account info when accounts are supported, then
			// blacklisted.
			if (SeldalioSharedApplication.getInstance().isOffline()) {
				showAlert = true;
				alertText = SeldalioSharedApplication.getInstance().getOfflineMessage();
				if (alertText == null || alertText.trim().length() == 0)
					alertText = getString(R.string.system_offline);
			}
			else if (SeldalioSharedApplication.getInstance().isAccountSupported() &&
					 SeldalioSharedApplication.getInstance().isAccountInfoWrong()) {
				showAlert = true;
				alertText = getString(R.string.invalid_acc_info);
			}
			else if (SeldalioSharedApplication.getInstance().isBlackListed()) {
				showAlert = true;
				alertText = getString(R.string.device_blacklisted) + " " + getString(R.string.company_name);
			}
			
			if (showAlert) {
				adf = SeldalioSharedAlertDialogFragment.instance(0, alertText,
						 									 null,
						 									 SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
				adf.show(getSupportFragmentManager(), null);
			}
		}
		// Settings and home are refreshed whether or not the sync succeeded. An exception from the
		// adapter or home fragment is only logged.
		settings.update();
		try {
			pagerAdapter.notifyDataSetChanged();
			home.showHideFBTW();
		} catch (Exception e) {
			LOG.i("BOOKER", "ServerSynched " + e.getMessage());
		}
		
		// A booking requested before or during a sync starts only after the sync completes without
		// an offline, account or blacklist alert. When an alert is shown, startBookingAfterSync stays
		// true and the booking waits for a later sync.
		if (startBookingAfterSync && !showAlert) {
			startBookingAfterSync = false;
			startBooking(quickBooking);
		}
	}
	
	/**
	 * When an unresolved job exists it is resolved first, and its listener is created with true so
	 * the active-job status request follows. Otherwise the active jobs are queried directly. The
	 * second refresh runs only after the first answer, never alongside it.
	 */
	public void updateJobStatus() {
		try {
			Map.Entry<Integer, Job> entry = JobBookings.getInstance().getUnresolvedJob();
			if (entry != null) {
				JsonReqRespHandler jsonReq; 
				jsonReq = new JsonReqRespHandler(new ResolveStatusListener(true));
				ResolveStatus rs = new ResolveStatus();
				rs.req.uuid = entry.getValue().jobuuid;
				jsonReq.sendJSON(this, rs, getString(R.string.getting_unresolved_job_status));
			} else {
				updateActiveJobStatus(false, false);
			}
		} catch (Exception e) {
			LOG.i("Booker", "updateJobStatus " + e.getMessage());
		}
		
	}
	
	/**
	 * Carries the two flags through the async request so onJobStatusUpdate knows whether to go on
	 * to booking.
	 */
	private class JobStatusListener implements AsyncTaskCompleteListener {
		boolean background, gotoBooking;
		
		public JobStatusListener (boolean background, boolean gotoBooking) {
			this.background = background;
			this.gotoBooking = gotoBooking;
		}

		@Override
		public void onTaskComplete(String result) {
			onJobStatusUpdate(result, background, gotoBooking);
		}
		
	}
	
	/**
	 * A null parse, an error object and an offline object each show an OK/Call alert with
	 * REQ_UPDATE_STATUS. Only a real status response updates the jobs.
	 */
	private void onJobStatusUpdate (String result, boolean background, boolean gotoBooking) {
		SeldalioSharedAlertDialogFragment adf;
		if (result != null)
			LOG.i("BOOKER", "job status=" + result);
		
		JobStatus js = new JobStatus();
		Object obj = js.response(result);
		
		if (obj == null) {
			adf = SeldalioSharedAlertDialogFragment.instance(REQ_UPDATE_STATUS,
					 getString(R.string.conn_server_failed),
					 getString(R.string.error),
					 SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
			adf.setClickListener(this);
			adf.show(getSupportFragmentManager(), null);
		} else if (js.isErrorObj(obj)) {
			adf = SeldalioSharedAlertDialogFragment.instance(REQ_UPDATE_STATUS,
														 getString(R.string.error_in_sync),
														 getString(R.string.error),
														 SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
			adf.setClickListener(this);
			adf.show(getSupportFragmentManager(), null);
		} else if (js.isOfflineObj(obj)) {
			String offMsg = ((Verb.Offline)obj).getOfflineMessage(getString(R.string.system_offline));
			adf = SeldalioSharedAlertDialogFragment.instance(REQ_UPDATE_STATUS,
					 									 offMsg,
					 									 null,
					 									 SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
			adf.setClickListener(this);
			adf.show(getSupportFragmentManager(), null);
			
		} else {
			try {
				JobBookings jb = JobBookings.getInstance();
				js.resp = (JobStatus.JobStatusResponse) obj;
	
				int key;
				
				int ajCount = bookings.activeJobsAdapter.getCount();
				// Each active job in the adapter is matched to a returned status by job id. A job
				// with no matching status keeps its old status, and each match is saved under the
				// adapter's item id as the JobBookings key.
				for (int i = 0; i < ajCount; i++) {
					Job j = (Job) bookings.activeJobsAdapter.getItem(i);
					key = (int)bookings.activeJobsAdapter.getItemId(i);
					for (Status s : js.resp.status) {
						if (j.jobid == s.job) {
							// The locally held predicted route is moved onto the new status
							// object, so the replacement does not drop it.
							if (j.isPredictedRouteAvailable()) {
								s.route = j.getPredictedRoute();
							}
							j.jobStatus = s;
							jb.update(j, key);
						}
					}
				}
				bookings.activeJobsAdapter.refreshData();
				Thread.sleep(10);
				bookings.jobHistoryAdapter.refreshData();
				home.setIndicator();
			
				// Set only on the startBooking path, so the limit is checked again against the
				// fresh statuses before booking goes on.
				if (gotoBooking) 
					startBookingAfterCheckingJobLimitReached();
			} catch (Exception e) {
				LOG.i("Booker", "onJobStatusUpdate " + e.getMessage());
			}
		}
	}

	private void startBookingAfterCheckingJobLimitReached () {
		SeldalioSharedAlertDialogFragment adf;
		Boolean activeJobLimitReached = JobBookings.getInstance().isActiveJobLimitReached();
		// The limit blocks booking only while synced; otherwise booking continues.
		if (activeJobLimitReached && SeldalioSharedApplication.getInstance().isSynched()) {
			adf = SeldalioSharedAlertDialogFragment.instance(REQ_BOOK, 
					 getString(R.string.active_job_limit_reached),
					 getString(R.string.error),
					 SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, R.drawable.cancel);
			adf.setClickListener(this);
			adf.show(getSupportFragmentManager(), null);
		} else {
			startBookingOrShowReg();
		}
	}
	
	/**
	 * Carries checkActiveJobs through the async request, so a resolve can be followed by the
	 * active-job status refresh.
	 */
	public class ResolveStatusListener implements AsyncTaskCompleteListener {
		boolean checkActiveJobs;
		
		public ResolveStatusListener(boolean checkActiveJobs) {
			this.checkActiveJobs = checkActiveJobs;
		}

		@Override
		public void onTaskComplete(String result) {
			onResolveStatusUpdate(result, checkActiveJobs);
		}
	}
	
	/**
	 * Connection failure, server error and offline each show an alert and set error, which stops
	 * the follow-up active-job refresh. A server error shows the server's own text when it is
	 * non-empty.
	 */
	private void onResolveStatusUpdate (String result, boolean checkActiveJobs) {
		SeldalioSharedAlertDialogFragment adf;
		try {
			LOG.i("Booker", "Resolve Status result: " + result);
			ResolveStatus rs = new ResolveStatus();
			Object obj = rs.response(result);
			boolean error = false;
			if (obj == null) {
				adf = SeldalioSharedAlertDialogFragment.instance(REQ_SYNC,
						 getString(R.string.error_in_connection),
						 getString(R.string.error),
						 SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
				adf.setClickListener(this);
				adf.show(getSupportFragmentManager(), null);
				error = true;
			} else if (rs.isErrorObj(obj)) {
				String errString = getString(R.string.error_in_sync);
				try {
					Verb.Error err = (Verb.Error)obj;
					if (err.error != null && err.error.length() > 0)
						errString = err.error;
				} catch (Exception e) {
				}
				adf = SeldalioSharedAlertDialogFragment.instance(REQ_SYNC,
						 errString,
						 getString(R.string.error),
						 SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
				adf.setClickListener(this);
				adf.show(getSupportFragmentManager(), null);
				error = true;

			} else if (rs.isOfflineObj(obj)) {
				String offMsg = ((Verb.Offline)obj).getOfflineMessage(getString(R.string.system_offline));
				adf = SeldalioSharedAlertDialogFragment.instance(REQ_OFFLINE, offMsg,
															 null,
															 SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
				adf.setClickListener(this);
				adf.show(getSupportFragmentManager(), null);
				error = true;
			} else {
				rs.resp = (ResolveStatus.ResolveStatusResponse) obj;
				JobBookings jb = JobBookings.getInstance();
				// Only the first status, and below only the first resolve entry, are used. They
				// apply to the single job returned by getUnresolvedJob.
				Status status = rs.resp.status.get(0);
				Map.Entry<Integer, Job> entry = jb.getUnresolvedJob();
				// A non-zero status means the server knows the job. It receives the server job id,
				// status and any resolve details, and is saved under its existing key. A zero
				// status deletes the local unresolved job instead.
				if (status.status != 0) {
					Job rj = entry.getValue();
					rj.jobStatus = status;
					rj.jobid = status.job;
					try {
						if (rs.resp.resolve != null) {
							ResolveStatus.Resolve r =  rs.resp.resolve.get(0);
							if (r != null) {
								rj.authorised = r.authorised;
								rj.priceAvailable = r.priceAvailable;
								rj.price = r.price;
								rj.review = r.review;
								if (r.pickup != null) rj.pickup = r.pickup;
								if (r.dropoff != null) rj.dropoff = r.dropoff;
								if (r.via != null && r.via.size() > 0) {
									for (int i = 0; i < r.via.size(); i++) {
										Address viaadd = r.via.get(i);
										if (viaadd == null) continue;
										// Server via entries are stored one position higher: the
										// via at list index 0 goes to slot 1, and null entries
										// leave their slot unchanged.
										rj.vias.setVia(i+1, viaadd);
									}
								}
								
							}
						}
					} catch (Exception e) {
					}
					jb.update(rj, entry.getKey());
					bookings.activeJobsAdapter.refreshData();
					Thread.sleep(10);
					bookings.jobHistoryAdapter.refreshData();
					home.setIndicator();
				} else {
					Integer k = entry.getKey();
					if (k != null) {
						jb.delete(k, true);
						bookings.activeJobsAdapter.refreshData();
					}
				}
			}
			if (checkActiveJobs && !error)
				updateActiveJobStatus(false, false);
		} catch (Exception e) {
			LOG.i("Booker", "unresolved exception : " + e.getMessage());
		}
	}
	
	
	/**
	 * Sends no request when there are no active jobs. Route ids are added only when predicted
	 * routes are enabled and at least one exists.
	 */
	private void updateActiveJobStatus(boolean background, boolean gotoBooking) {
		List<Integer> ajid = JobBookings.getInstance().getActiveJobIds();
		LOG.i("Booker", "Updating active jobs status " +ajid.size());
		if (ajid.size() > 0) {
			JsonReqRespHandler jsonReq; 
		        jsonReq = new JsonReqRespHandler(new JobStatusListener(background, gotoBooking));

		    JobStatus js = new JobStatus();
		    js.req.job = ajid;
		    if (SeldalioSharedApplication.getInstance().showPredictedRoute()) {
		    	List<Integer> route = JobBookings.getInstance().getActiveJobRouteIds();
		    	if (route.size() > 0)
		    		js.req.route = route;
			}
		    jsonReq.sendJSON(this, js, getString(R.string.getting_job_status));
		}		
	}

	private void startQuickAddressSearchActivity() {
		Intent i = new Intent(this, SeldalioSharedQuickSearchActivity.class);
		i.putExtra("REQ_CODE", FAV_SEARCH_REQ_CODE); // this is used for identifying which request this was
		i.putExtra("QUICK_BOOKING", false);
		startActivityForResult(i, FAV_SEARCH_REQ_CODE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_FIRST_USER is the only result code read as an address choice; the address arrives
		// as JSON in SEL_ADDRESS.
		if (requestCode == FAV_SEARCH_REQ_CODE && resultCode == RESULT_FIRST_USER) {
			try {
				String selAddStr = data.getStringExtra("SEL_ADDRESS");
				if (selAddStr != null && selAddStr.length() > 0) {
					Address add = new Gson().fromJson(selAddStr, Address.class);
					if (add != null) {
						// A new home address takes the home flag from the current one first. -1
						// means there is no current home, so nothing is changed.
						if (add.isHome) {
							int curHomeId = FavAddress.getInstance().getHomeAddressId();
							if (curHomeId != -1) {
								Address curHome = FavAddress.getInstance().getFavAddress().get(curHomeId);
								curHome.isHome = false;
								FavAddress.getInstance().update(curHome, curHomeId);
							}
							
						}
						// The title is taken from the address text before insertion. Clearing the
						// selection keeps it from pointing at a shifted row.
						add.title = SeldalioSharedFavAddressFragment.getTitle(add.toString());
						FavAddress.getInstance().insert(add);
						favAddress.favAddAdapter.setSelectedItem(-1);
						
						// informing home fragment so that it can update address if that is home
						Intent favHomeUpd = new Intent(SeldalioDefs.INTENT_ID_HOME_ADD_UPDATE_FAVS);
						sendBroadcast(favHomeUpd);
					}
				}
			} catch (Exception e) {
				LOG.e("Booker", "FavAdd activity result : " + e.getMessage());
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Lets other screens stop the splash auto-booking in onCreate from running again.
	 */
	public void setBookingFromSplashDoneTrue () {
		bookingFromSplashDone = true;
	}
	
	/**
	 * Records the quick-booking choice for startBookingOrShowReg, then stops at the first check
	 * that fails and shows its alert. The REQ_* id of each alert sets what onAlertDialogDone does.
	 */
	public void startBooking(boolean quickBooking) {
		this.quickBooking = quickBooking; 

		SeldalioSharedApplication csa = SeldalioSharedApplication.getInstance();
		int userInfoMissing = UserInfo.getInstance().getUser().isUserInfoMissing();
		SeldalioSharedAlertDialogFragment adf;
		if (!csa.isSynched()) {
			adf = SeldalioSharedAlertDialogFragment.instance(REQ_SYNC,
														 getString(R.string.error_in_sync),
														 null,
														 SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
			adf.setClickListener(this);
			adf.show(getSupportFragmentManager(), null);
		}		
		else if (csa.isOffline()) {
			String offlineMsg = SeldalioSharedApplication.getInstance().getOfflineMessage();
			if (offlineMsg == null || offlineMsg.trim().length() == 0) offlineMsg = getString(R.string.system_offline);
			adf = SeldalioSharedAlertDialogFragment.instance(REQ_OFFLINE, offlineMsg,
														 null,
														 SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
			adf.setClickListener(this);
			adf.show(getSupportFragmentManager(), null);
		} 
		else if (csa.isBlackListed()) {
			String msg = getString(R.string.device_blacklisted) + " "+ getString(R.string.company_name);
			adf = SeldalioSharedAlertDialogFragment.instance(REQ_BLACKLISTED, msg,
													 null,
													 SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
			adf.setClickListener(this);
			adf.show(getSupportFragmentManager(), null);
		} 
		else if (userInfoMissing > 0) {
			// Each flag set in userInfoMissing adds one bulleted line naming that field under the
			// heading text.
			String missing = getString(R.string.user_details_missing) + "\n";
			// bit flags: 1 = name, 2 = phone, 4 = email
			if ((userInfoMissing & User.MISSING_NAME) == User.MISSING_NAME)
				missing = missing + "\n- (" + getString(R.string.user_name) + ")";
			if ((userInfoMissing & User.MISSING_PHONE) == User.MISSING_PHONE)
				missing = missing + "\n- (" + getString(R.string.phone) + ")";
			if ((userInfoMissing & User.MISSING_EMAIL) == User.MISSING_EMAIL)
				missing = missing + "\n- (" + getString(R.string.email) + ")";
			adf = SeldalioSharedAlertDialogFragment.instance(REQ_USER_REG, missing,
														 getString(R.string.user_details),
														 SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
			adf.setClickListener(this);
			adf.show(getSupportFragmentManager(), null);
		} else if (JobBookings.getInstance().getUnresolvedJob() != null) {
			adf = SeldalioSharedAlertDialogFragment.instance(REQ_RESOLVE_STATUS,
														 getString(R.string.unresolved_job_exists),
														 null,
														 SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
			adf.setClickListener(this);
			adf.show(getSupportFragmentManager(), null);
		} else {
			// At the active-job limit, statuses are refreshed first with gotoBooking set, and the
			// limit is checked again when the answer arrives. Otherwise the booking screen opens
			// at once.
			if(JobBookings.getInstance().isActiveJobLimitReached() && csa.isSynched())
				updateActiveJobStatus(true, true);
			else
				startBookingOrShowReg();
		}
	}
	
	/**
	 * Resets the current job and return-booking state on the application before opening the
	 * booking screen, so each booking starts fresh.
	 */
	private void startBookingOrShowReg () {
		try {
			SeldalioSharedApplication csa = SeldalioSharedApplication.getInstance();
			csa.initCurrentJob();
			csa.setReturnBooking(false);
			Intent i = new Intent(this, SeldalioSharedBookJobActivity.class);
			i.putExtra("QUICK_BOOKING", quickBooking);
			i.putExtra("SHOW_HOME_FOR_BACK", showHomeForBack);
			startActivityForResult(i, 0);
		} catch (Exception e) {
			LOG.e("BOOKER", "startBookingOrShowReg error = " + e.getMessage());
		}
	}

	@Override
	public void onAlertDialogDone(int requestId, int buttons, int clicked) {
		// Missing user details sends the user to settings. An unresolved job sends them to
		// bookings and may also place a call. Every other id only acts on the Call button.
		if (requestId == REQ_USER_REG) {
			setViewPagerPosition(SeldalioDefs.FRAG_POS_SETTINGS);
		} else if (requestId == REQ_RESOLVE_STATUS) {
			setViewPagerPosition(SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
			if (clicked == SeldalioSharedAlertDialogFragment.ALERT_CALL)
				SeldalioSharedApplication.getInstance().callTaxiCompany();
		} else if (requestId == REQ_SYNC || requestId == REQ_OFFLINE || 
				   requestId == REQ_BLACKLISTED ||
				   requestId == REQ_UPDATE_STATUS || requestId == REQ_BOOK) {
			if (clicked == SeldalioSharedAlertDialogFragment.ALERT_CALL)
				SeldalioSharedApplication.getInstance().callTaxiCompany();
		} 
	}
	
	@Override
	protected void onResume() {
		try {
			// Adapters and the home indicator are reloaded only when the application reports that
			// bookings changed; any exception here is ignored.
			if (SeldalioSharedApplication.getInstance().refreshBookings()) {
				bookings.activeJobsAdapter.refreshData();
				home.setIndicator();
			}
		} catch (Exception e) {
		}
		super.onResume();
	}

	@Override
	protected void onRestart() {
		// Fires the location booster once per return from a stop, then clears the flag until the
		// next onStop.
		if (boostLoc)  {
			boostLoc = false;
			SeldalioSharedApplication.getInstance().fireLocationListenerBooster();
		}

		super.onRestart();
	}

	@Override
	protected void onStop() {
		boostLoc = true;
		super.onStop();
	}
	
}
