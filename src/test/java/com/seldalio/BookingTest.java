/*
 * Drives the booking flow end to end through Robolectric activities against the DispatchServer
 * that AppCase starts for each test. Most tests reach the form through formAfterSplash, which
 * saves user details, starts the app and picks the pickup. Small helpers answer the screens the
 * form starts (address picker, pay type, pickup time) by handing their results back with
 * receiveResult, because the activities the app starts are only recorded, not run. Each test then
 * checks the app's own state (JobBookings, the current job, screen text) against what the server
 * recorded in server.jobs().
 */
package com.seldalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.TextView;

import com.google.gson.Gson;
import com.seldalio.common.Address;
import com.seldalio.common.CreditCard;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.Settings;
import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.seldalioShared.R;
import com.seldalio.seldalioShared.SeldalioSharedActivity;
import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.seldalioShared.SeldalioSharedBookJobActivity;
import com.seldalio.seldalioShared.SeldalioSharedBookedViewActivity;
import com.seldalio.seldalioShared.SeldalioSharedPayTypeActivity;
import com.seldalio.seldalioShared.SeldalioSharedPickupTimeActivity;
import com.seldalio.seldalioShared.SeldalioSharedQuickSearchActivity;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.DispatchServer;

/** Booking a job (issue 5): the form, pickup time, vias, quote, confirm and the booked screen. */
public class BookingTest extends AppCase {
	/**
	 * Fixed stops, also used by BookingsTabTest; the tests compare them by address text and
	 * toString(), so changing one changes expected values in both files.
	 */
	static final Address BAKER = address("221 Baker Street", "NW1 6XE", 51.5238, -0.1586);
	static final Address CAMDEN = address("8 Camden High Street", "NW1 0JH", 51.5364, -0.1404);
	static final Address KINGS_CROSS = address("King's Cross Station, Euston Road", "N1 9AL", 51.5308, -0.1238);

	/**
	 * Sets only these four fields; every other Address field keeps its default.
	 */
	static Address address(String a, String pc, double lat, double lng) {
		Address add = new Address();
		add.address = a;
		add.postcode = pc;
		add.latitude = lat;
		add.longitude = lng;
		return add;
	}

	/** User details saved the way the user-details screen saves them. */
	static void userDetails() {
		// Writes name, phone and email onto the UserInfo singleton's user and saves them with
		// update(); it runs before startApp, so the app starts with the details already saved.
		User u = UserInfo.getInstance().getUser();
		u.name = "Ann Smith";
		u.phone = "07700 900123";
		u.email = "ann@example.com";
		UserInfo.getInstance().update();
	}

	/** Hands the form the address a picker started by it returns (as QuickSearch's setResult). */
	static void pick(Activity form, Address add) throws InterruptedException {
		// The form must already have started the picker, and it must be QuickSearch; the chosen
		// address goes back as Gson JSON under SEL_ADDRESS.
		Intent picker = nextStarted();
		assertEquals(SeldalioSharedQuickSearchActivity.class.getName(), picker.getComponent().getClassName());
		Intent data = new Intent().putExtra("SEL_ADDRESS", new Gson().toJson(add)).putExtra("HOME_CLICKED", false);
		// VIA_INDEX is copied only when the picker's intent carries it, so a pickup or drop-off
		// pick sends none and a via pick sends back the slot the form asked for.
		if (picker.hasExtra("VIA_INDEX"))
			data.putExtra("VIA_INDEX", picker.getIntExtra("VIA_INDEX", -2));
		// The result goes back with RESULT_FIRST_USER as its code, not RESULT_OK.
		shadowOf(form).receiveResult(picker, Activity.RESULT_FIRST_USER, data);
	}

	/**
	 * Set by formAfterSplash so that later steps of a test can press Home's Book button on the
	 * same main screen.
	 */
	SeldalioSharedActivity main;

	/** The form the booking after the splash sync opens, with the pickup picked. */
	SeldalioSharedBookJobActivity formAfterSplash(Address pickup) throws Exception {
		userDetails();
		main = startApp();
		// After startApp the splash sync also starts the booking form, so the next started
		// activity must be that form.
		Intent i = nextStarted();
		assertEquals(SeldalioSharedBookJobActivity.class.getName(), i.getComponent().getClassName());
		SeldalioSharedBookJobActivity form = launch(SeldalioSharedBookJobActivity.class, i);
		// Opening the form starts the address picker for the pickup, which is why pick finds a
		// QuickSearch intent straight away.
		pick(form, pickup);
		return form;
	}

	static SeldalioSharedBookedViewActivity confirm(Activity form) throws InterruptedException {
		// nextStarted idles the main looper and polls for up to 10 seconds, so the book request's
		// round trip finishes inside it before the booked screen is launched.
		form.findViewById(R.id.buttonBookJob).performClick();
		Intent i = nextStarted();
		assertEquals(SeldalioSharedBookedViewActivity.class.getName(), i.getComponent().getClassName());
		return launch(SeldalioSharedBookedViewActivity.class, i);
	}

	static void payCash(SeldalioSharedBookJobActivity form) throws InterruptedException {
		// The pay type screen is launched, Cash is pressed on it, and the result it set is passed
		// back to the form unchanged.
		form.findViewById(R.id.textViewPaytype).performClick();
		Intent i = nextStarted();
		SeldalioSharedPayTypeActivity pt = launch(SeldalioSharedPayTypeActivity.class, i);
		pt.findViewById(R.id.buttonPayTypeCash).performClick();
		shadowOf(form).receiveResult(i, shadowOf(pt).getResultCode(), shadowOf(pt).getResultIntent());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void cashBookingAsSoonAsPossible() throws Exception {
		// With no time chosen the pickup field keeps the ASAP text; the confirmed job must carry
		// the server's first stored id and status 1.
		SeldalioSharedBookJobActivity form = formAfterSplash(BAKER);
		form.findViewById(R.id.textViewDropoff).performClick();
		pick(form, KINGS_CROSS);
		payCash(form);
		assertEquals(form.getString(R.string.asap), text(form, R.id.textViewPickupTime));
		SeldalioSharedBookedViewActivity booked = confirm(form);
		DispatchServer.Job stored = server.jobs().get(0);
		// One booking has been made, so the active map's only value is that job.
		Job job = JobBookings.getInstance().getActiveJobs().values().iterator().next();
		assertEquals(stored.id, job.jobid);
		assertEquals(1, job.jobStatus.status);
		assertEquals(form.getString(R.string.booking_confirmed), text(booked, R.id.textViewBookedResult));
		// The ref-no text ends with a space and the jobid, so endsWith checks the id without
		// depending on the label before it.
		assertTrue(text(booked, R.id.textViewBookedRefNo).endsWith(" " + stored.id));
	}

	@Test
	public void bookingFromHomeWithAChosenTimeAndAVia() throws Exception {
		userDetails();
		SeldalioSharedActivity main = startApp();
		nextStarted(); // the booking the splash sync started is left; Home's Book button starts another
		main.findViewById(R.id.buttonHomeBookJob).performClick();
		Intent i = nextStarted();
		SeldalioSharedBookJobActivity form = launch(SeldalioSharedBookJobActivity.class, i);
		pick(form, BAKER);
		form.findViewById(R.id.textViewDropoff).performClick();
		pick(form, KINGS_CROSS);
		payCash(form);
		// tomorrow 10:30 on the pickup time screen
		form.findViewById(R.id.textViewPickupTime).performClick();
		i = nextStarted();
		SeldalioSharedPickupTimeActivity time = launch(SeldalioSharedPickupTimeActivity.class, i);
		// Tomorrow is computed in Europe/London and the expected string is formatted in that same
		// zone, so the picker's date and the expected yyMMdd agree whatever the JVM's default
		// zone.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
		c.add(Calendar.DAY_OF_MONTH, 1);
		((DatePicker) time.findViewById(R.id.datePickerPickupTime)).updateDate(c.get(Calendar.YEAR),
				c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		((TimePicker) time.findViewById(R.id.timePickerPickupTime)).setCurrentHour(10);
		((TimePicker) time.findViewById(R.id.timePickerPickupTime)).setCurrentMinute(30);
		time.findViewById(R.id.buttonPickupTimeSet).performClick();
		shadowOf(form).receiveResult(i, shadowOf(time).getResultCode(), shadowOf(time).getResultIntent());
		SimpleDateFormat f = new SimpleDateFormat("yyMMdd");
		f.setTimeZone(c.getTimeZone());
		// The expected localTime is six date digits for tomorrow followed by 103000 for 10:30:00,
		// twelve digits in all.
		String when = f.format(c.getTime()) + "103000";
		Job job = SeldalioSharedApplication.getInstance().currentJob();
		assertEquals(job.getFormattedPickupTime(form), text(form, R.id.textViewPickupTime));
		// the time or vehicle type screen closed with no data leaves the form as it was
		form.findViewById(R.id.textViewPickupTime).performClick();
		shadowOf(form).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
		form.findViewById(R.id.textViewVehType).performClick();
		shadowOf(form).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(job.getFormattedPickupTime(form), text(form, R.id.textViewPickupTime));
		// a via: the via list's "add via" row opens the picker, whose address goes between the ends
		form.findViewById(R.id.textViewBookJobVia).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listViewVias)).performItemClick(null, 1, 1);
		// With no vias the list is pickup, "add via", drop-off, so position 1 is the "add via" row
		// whose picker result pick hands back.
		pick(form, CAMDEN);
		// the list again: pickup, the via, "add via" (no address), then the drop-off
		ListView vias = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listViewVias);
		assertNull(vias.getItemAtPosition(2));
		assertEquals(KINGS_CROSS.address, ((Address) vias.getItemAtPosition(3)).address);
		ShadowDialog.getLatestDialog().dismiss();
		// The via label is polled after the dialog closes rather than read at once.
		waitFor(() -> text(form, R.id.textViewBookJobVia).endsWith(CAMDEN.toString()));
		confirm(form);
		DispatchServer.Job stored = server.jobs().get(0);
		// The server must have received the chosen time exactly as computed into when.
		assertEquals(when, stored.request.localTime);
		assertEquals(CAMDEN.address, stored.request.via.get(0).address);
		assertEquals(KINGS_CROSS.address, stored.request.dropoff.address);
	}

	@Test
	public void quoteAutomaticAndByButton() throws Exception {
		SeldalioSharedBookJobActivity form = formAfterSplash(BAKER);
		payCash(form);
		// with no dropoff the stand-in prices its minimum fare, "at least"
		String payable = form.getString(R.string.payable) + "\n";
		// The quote text is the payable label, a newline, then the price, with the "at least"
		// prefix only in the minimum-fare case.
		waitFor(() -> text(form, R.id.TextViewProQuotation).equals(payable + form.getString(R.string.atleast) + " £7.00"));
		form.findViewById(R.id.textViewDropoff).performClick();
		pick(form, KINGS_CROSS);
		waitFor(() -> text(form, R.id.TextViewProQuotation).equals(payable + "£8.31"));
		// the button asks again: a changed tariff gives the new price
		serverData(d -> d.getAsJsonObject("tariff").addProperty("perKm", 3.0));
		assertEquals(View.VISIBLE, form.findViewById(R.id.buttonBookJobQuote).getVisibility());
		form.findViewById(R.id.buttonBookJobQuote).performClick();
		waitFor(() -> text(form, R.id.TextViewProQuotation).equals(payable + "£11.09"));
		// Quotes never make the server store a job.
		assertTrue(server.jobs().isEmpty());
	}

	@Test
	public void cardBookingOverHttps() throws Exception {
		// a card and card as the default payment, saved the way the settings screens save them
		Settings s = DefaultSettings.getInstance().getSettings();
		s.card = new CreditCard();
		s.card.pan = "4111111111111111";
		s.card.expiry = "1230";
		s.card.cvv = "123";
		s.card.address = "221 Baker Street";
		s.card.postcode = "NW1 6XE";
		// Payment type 1 makes card the default, so this test, unlike the cash ones, never visits
		// the pay type screen.
		s.def_payment_type = 1;
		// update() saves the settings before startApp, as the settings screens would.
		DefaultSettings.getInstance().update();
		SeldalioSharedBookJobActivity form = formAfterSplash(BAKER);
		form.findViewById(R.id.textViewDropoff).performClick();
		pick(form, KINGS_CROSS);
		SeldalioSharedBookedViewActivity booked = confirm(form);
		assertEquals(form.getString(R.string.booking_confirmed), text(booked, R.id.textViewBookedResult));
		DispatchServer.Job stored = server.jobs().get(0); // the stand-in takes card details over https only
		assertEquals("4111111111111111", stored.request.card.pan);
		// The card reply's authorised flag ends up on the stored job.
		assertTrue(JobBookings.getInstance().getActiveJobs().values().iterator().next().authorised);
	}

	@Test
	public void validationMessages() throws Exception {
		// The first press fails for the missing pay type; the second, with the drop-off set to the
		// pickup address, expects the same-address message although the pay type is still unset.
		SeldalioSharedBookJobActivity form = formAfterSplash(BAKER);
		form.findViewById(R.id.textViewDropoff).performClick();
		pick(form, KINGS_CROSS);
		form.findViewById(R.id.buttonBookJob).performClick();
		waitFor(() -> form.getString(R.string.missing_pay_type).equals(alertMessage()));
		form.findViewById(R.id.textViewDropoff).performClick();
		pick(form, BAKER);
		form.findViewById(R.id.buttonBookJob).performClick();
		waitFor(() -> form.getString(R.string.pup_doff_add_cannot_same).equals(alertMessage()));
		// Neither press reaches the server.
		assertTrue(server.jobs().isEmpty());
	}

	@Test
	public void errorAndOfflineRepliesStoreNothing() throws Exception {
		SeldalioSharedBookJobActivity form = formAfterSplash(BAKER);
		payCash(form);
		// the company stops taking cash after the sync: the stand-in's error reply is shown
		serverData(d -> d.getAsJsonObject("features").addProperty("cash", false));
		form.findViewById(R.id.buttonBookJob).performClick();
		// startsWith allows whatever the app adds after the server's error text.
		waitFor(() -> alertMessage() != null && alertMessage().startsWith("Payment by 'cash' is not accepted."));
		// With offline set the server refuses with its maintenance text instead.
		serverData(d -> d.addProperty("offline", true));
		form.findViewById(R.id.buttonBookJob).performClick();
		waitFor(() -> alertMessage() != null && alertMessage().startsWith("Bookings are closed for maintenance."));
		// Error replies leave no job in JobBookings and none at the server.
		assertEquals(0, JobBookings.getInstance().getActiveJobsCount());
		assertTrue(server.jobs().isEmpty());
	}

	@Test
	public void aReplyThatNeverComesStoresTheJobUnresolved() throws Exception {
		SeldalioSharedBookJobActivity form = formAfterSplash(BAKER);
		payCash(form);
		// the sync's downloads and the quote queue on AsyncTask's serial executor: let them finish
		// first, as a download of the silent socket below would never end
		boolean[] queued = { false };
		// An empty task on the serial executor runs only after everything queued before it, and
		// its onPostExecute runs on the main looper that waitFor idles, so the flag marks that
		// queue as drained.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... v) {
				return null;
			}

			protected void onPostExecute(Void v) {
				queued[0] = true;
			}
		}.execute();
		waitFor(() -> queued[0]);
		// Cleared so that reset() does not stop the server a second time.
		server.stop();
		server = null;
		int timeout = SeldalioDefs.SHORT_SO_TIMEOUT_MILLISECS;
		// The static timeout is cut to half a second so the read gives up quickly; the saved value
		// is restored in finally because the static outlives this test.
		SeldalioDefs.SHORT_SO_TIMEOUT_MILLISECS = 500;
		try (ServerSocket silent = new ServerSocket(80, 5, InetAddress.getByName("127.0.0.1"))) {
			SeldalioSharedBookedViewActivity booked = confirm(form);
			assertEquals(form.getString(R.string.booking_error), text(booked, R.id.textViewBookedResult));
		} finally {
			SeldalioDefs.SHORT_SO_TIMEOUT_MILLISECS = timeout;
		}
		// The unresolved job has status 0, the same value booked() in BookingsTabTest gives a
		// timed-out booking.
		assertEquals(0, JobBookings.getInstance().getUnresolvedJob().getValue().jobStatus.status);
		// Home's Book button now sends the user to resolve it first
		main.findViewById(R.id.buttonHomeBookJob).performClick();
		waitFor(() -> alertMessage() != null && alertMessage().startsWith(main.getString(R.string.unresolved_job_exists)));
	}

	@Test
	public void theActiveJobLimitIsCheckedAfterAStatusRefresh() throws Exception {
		// With a limit of 1, the press of Book after one confirmed booking must be refused.
		serverData(d -> d.addProperty("activeJobLimit", 1));
		SeldalioSharedBookJobActivity form = formAfterSplash(BAKER);
		payCash(form);
		confirm(form);
		main.findViewById(R.id.buttonHomeBookJob).performClick();
		waitFor(() -> alertMessage() != null && alertMessage().startsWith(main.getString(R.string.active_job_limit_reached)));
		// The server reports status 3 for the job because the app's jobstatus refresh ran before
		// the limit check.
		assertEquals(3, server.jobs().get(0).status()); // the jobstatus refresh moved it on
	}
}
