/*
 * Tests drive the main activity, the About tab, the booked screen and the Settings refresh under
 * Robolectric, and check each tap by the intent it starts, the toast it shows or the alert it
 * leaves. serverData edits the reply before startApp runs, so each test can change phone, links or
 * the offline flag. Intents are checked in order with nextStarted, so a test must check each start
 * before the next one. The telephony flag on the shadow package manager, the JobBookings and
 * DefaultSettings singletons and the last alert are state shared across calls, and several steps
 * only work after an earlier alert is dismissed.
 */
package com.seldalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.Settings;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.seldalioShared.R;
import com.seldalio.seldalioShared.SeldalioSharedActivity;
import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.seldalioShared.SeldalioSharedBookedViewActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 7: the About tab, "call us", Facebook and Twitter, rating the app, the alerts after a sync. */
public class AboutTest extends AppCase {
	/**
	 * The two actions every assertStarts call below expects: dialling a number or opening a URI.
	 */
	private static final String CALL = Intent.ACTION_CALL, VIEW = Intent.ACTION_VIEW;

	/**
	 * The shadow package manager reports no telephony feature until this sets it. The phone
	 * buttons start a call only when it is on, as the fallback test shows by clicking before and
	 * after.
	 */
	private static void telephony() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
	}

	/**
	 * The About fragment appears only after the tab is selected, so the wait ends once its phone
	 * button exists. The root view is returned so every About view can then be looked up through
	 * it.
	 */
	private static View about(SeldalioSharedActivity main) throws InterruptedException {
		main.getSupportActionBar().getTabAt(SeldalioDefs.FRAG_POS_ABOUT).select();
		waitFor(() -> main.findViewById(R.id.buttonAboutPhone) != null);
		return main.findViewById(R.id.buttonAboutPhone).getRootView();
	}

	/**
	 * String.valueOf turns a missing data URI into the text "null", so the check fails with a
	 * message instead of throwing.
	 */
	private static void assertStarts(String action, String uri) throws InterruptedException {
		Intent i = nextStarted();
		assertEquals(action, i.getAction());
		assertEquals(uri, String.valueOf(i.getData()));
	}

	@Test
	public void aboutTabCallsMailsAndOpensTheLinks() throws Exception {
		// Must come before the phone click, or no call intent would be started.
		telephony();
		SeldalioSharedActivity main = startApp();
		View v = about(main);
		Button phone = (Button) v.findViewById(R.id.buttonAboutPhone);
		assertEquals("Phone: 020 7946 0018", phone.getText().toString());
		phone.performClick();
		// The dialled URI keeps only the digits of the label, e.g. "020 7946 0018" becomes
		// tel:02079460018.
		assertStarts(CALL, "tel:02079460018");
		v.findViewById(R.id.buttonAboutEmail).performClick();
		// The email button starts a chooser; the send intent, with its recipient list, travels
		// inside it as EXTRA_INTENT.
		Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("info@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		v.findViewById(R.id.buttonAboutWebsite).performClick();
		assertStarts(VIEW, "http://www.example.com");
		v.findViewById(R.id.buttonAboutTandC).performClick();
		assertStarts(VIEW, "http://localhost/content/tandc.html");
		v.findViewById(R.id.buttonAboutSeldalio).performClick();
		assertStarts(VIEW, "http://www.example.org");
		// A long press on the version text shows the library version as a toast.
		v.findViewById(R.id.textViewVersion).performLongClick();
		assertEquals(SeldalioDefs.LIBRARY_VERSION, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutHelloLinksAboutFallsBackAndHides() throws Exception {
		// Empty strings for phone, T&C and both social links: the phone label falls back to the
		// app's own number and the other three buttons are hidden.
		serverData(d -> { d.addProperty("phone", ""); d.addProperty("tandcURL", "");
			d.addProperty("facebookLink", ""); d.addProperty("twitterLink", ""); });
		View v = about(startApp());
		Button phone = (Button) v.findViewById(R.id.buttonAboutPhone);
		assertEquals("Phone: 01234 567890", phone.getText().toString());
		assertEquals(View.GONE, v.findViewById(R.id.buttonAboutTandC).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.imageButtonAboutFB).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.imageButtonAboutTW).getVisibility());
		phone.performClick(); // a device that cannot call: nothing happens
		// Runs posted work on the main looper first, so a start queued by the click would already
		// be recorded when the check below looks.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// Once telephony is on, the same button dials the fallback number.
		telephony();
		phone.performClick();
		assertStarts(CALL, "tel:01234567890");
	}

	@Test
	public void callUsInAnAlertCallsTheCompany() throws Exception {
		serverData(d -> d.addProperty("offline", true));
		SeldalioSharedActivity main = startApp(); // Robolectric's phone is a GSM phone
		waitFor(() -> alertMessage() != null);
		// The startup alert from the offline reply is closed first, so the wait below catches the
		// alert raised by the Book Job button.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		main.findViewById(R.id.buttonHomeBookJob).performClick();
		waitFor(() -> alertMessage() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The alert ends with the need-help and call-us strings, joined by one space; its neutral
		// button places the call.
		assertTrue(alertMessage().endsWith(main.getString(R.string.need_help) + " " + main.getString(R.string.call_us)));
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// an offline reply carries no phone: the app's own number is called
		assertStarts(CALL, "tel:01234567890");
	}

	@Test
	public void facebookAndTwitterFromHomeAsTheLinksAre() throws Exception {
		SeldalioSharedActivity main = startApp();
		// a numeric page: the Facebook app's page link (a page name would ask Facebook's graph)
		main.findViewById(R.id.imageButtonHomeFB).performClick();
		assertStarts(VIEW, "fb://page/1234567");
		main.findViewById(R.id.imageButtonHomeTW).performClick();
		// This link has no screen_name query, so it is opened over HTTP as given.
		assertStarts(VIEW, "http://localhost/content/twitter.html");
	}

	@Test
	public void facebookAndTwitterFromAboutAndBookedOpenTheirApps() throws Exception {
		serverData(d -> d.addProperty("twitterLink", "http://localhost/content/tw?screen_name=towncars"));
		View v = about(startApp());
		v.findViewById(R.id.imageButtonAboutFB).performClick();
		assertStarts(VIEW, "fb://page/1234567");
		v.findViewById(R.id.imageButtonAboutTW).performClick();
		assertStarts(VIEW, "twitter://user?screen_name=towncars");
		// The booked screen has its own social buttons, which open the same app URIs as the About
		// tab.
		SeldalioSharedBookedViewActivity booked = booked();
		booked.findViewById(R.id.buttonBookedViewFB).performClick();
		assertStarts(VIEW, "fb://page/1234567");
		booked.findViewById(R.id.buttonBookedViewTW).performClick();
		assertStarts(VIEW, "twitter://user?screen_name=towncars");
	}

	/** The booked screen as the booking flow opens it, for a booked job with one before it. */
	private static SeldalioSharedBookedViewActivity booked() {
		SeldalioSharedApplication app = SeldalioSharedApplication.getInstance();
		// Jobs 5001 and 5002 are made current in turn, so 5002 ends as the current job.
		for (int id = 5001; id <= 5002; id++) {
			Job j = new Job();
			j.jobid = id;
			j.jobStatus.status = 1;
			JobBookings.getInstance().insert(j);
			app.initCurrentJob(j, false);
		}
		// A plain intent: the screen reads its job from the application rather than from extras.
		return launch(SeldalioSharedBookedViewActivity.class, new Intent(app, SeldalioSharedBookedViewActivity.class));
	}

	@Test
	public void rateTheAppFromTheBookedScreenOnce() throws Exception {
		startApp();
		// no market app answers, a browser does
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent web = new Intent(VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.seldalio.seldalioShared"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// Only the web link to the store page resolves, to a made-up browser activity.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
		TextView rate = (TextView) booked().findViewById(R.id.textViewBookedRateApp);
		assertEquals(View.VISIBLE, rate.getVisibility());
		rate.performClick();
		assertStarts(VIEW, web.getData().toString());
		// A fresh booked screen no longer shows the rate row once the app has been rated.
		assertEquals(View.GONE, booked().findViewById(R.id.textViewBookedRateApp).getVisibility());
	}

	@Test
	public void rateTheAppOpensTheMarket() throws Exception {
		startApp();
		booked().findViewById(R.id.textViewBookedRateApp).performClick();
		// Without checkActivities the market intent starts as it is, so the market URI is what
		// gets recorded.
		assertStarts(VIEW, "market://details?id=com.seldalio.seldalioShared");
	}

	@Test
	public void alertsAfterASyncFollowTheServersData() throws Exception {
		serverData(d -> d.addProperty("offline", true));
		SeldalioSharedActivity main = startApp();
		waitFor(() -> alertMessage() != null);
		// The offline alert shows the text given in the server data.
		assertEquals("Bookings are closed for maintenance. Please call us instead.", alertMessage());
		// a stored account that the server no longer knows
		Settings s = DefaultSettings.getInstance().getSettings();
		// A stored account setting, with account name, user and password, is saved before one
		// account is taken out of the server data.
		s.def_payment_type = 2;
		s.acc_name = "ACME01";
		s.acc_user_name = "alice";
		s.acc_user_pwd = "alice123";
		DefaultSettings.getInstance().update();
		serverData(d -> d.getAsJsonArray("accounts").remove(0));
		// The refresh finds the stored account gone and ends with the invalid account alert.
		assertEquals(main.getString(R.string.invalid_acc_info), resync(main));
		String id = SeldalioSharedApplication.getInstance().getDeviceGuid();
		// Adding this device's own id to the blacklist makes the next refresh end with the
		// blacklisted alert followed by the company name.
		serverData(d -> d.getAsJsonArray("blacklistedDeviceIds").add(id));
		assertEquals(main.getString(R.string.device_blacklisted) + " " + main.getString(R.string.company_name),
				resync(main));
	}

	/** The Settings tab's refresh, then the message of the alert it ends with. */
	private String resync(SeldalioSharedActivity main) throws Exception {
		// Closes the alert left by the last step, so the wait below sees the one raised by this
		// refresh.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		main.getSupportActionBar().getTabAt(SeldalioDefs.FRAG_POS_SETTINGS).select();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Item 13 of the Settings tab's menu, the refresh.
		shadowOf(main).clickMenuItem(13);
		waitFor(() -> alertMessage() != null);
		return alertMessage();
	}
}
