/*
 * Exercises the Bookings tab. Each test seeds JobBookings with booked(), which builds a Job,
 * optionally sends its Book request to the DispatchServer with post() and stores it the way the
 * form's reply handling would, then opens the tab with bookingsTab(). Actions go through option(),
 * which taps a list row and then a dialog button found by its label, and waitForRequests() holds
 * the test until no progress dialog is showing. Changes made at the server directly, such as a
 * cancel sent with post(), reach the app through refresh(), and setStatic drops the JobBookings
 * singleton so a reload from the database shows what was saved.
 */
package com.seldalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.seldalio.common.Address;
import com.seldalio.common.CreditCard;
import com.seldalio.conf.FavAddress;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.seldalioShared.R;
import com.seldalio.seldalioShared.SeldalioSharedActivity;
import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.seldalioShared.SeldalioSharedBookConfirmActivity;
import com.seldalio.seldalioShared.SeldalioSharedBookJobActivity;
import com.seldalio.seldalioShared.SeldalioSharedJobTrackActivity;
import com.seldalio.seldalioShared.SeldalioSharedPickupTimeActivity;
import com.seldalio.verbs.Book;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import stub.DispatchServer;

/** The Bookings tab (issue 6): list and refresh, view, track, cancel, edit, book again or return, favourites, delete. */
public class BookingsTabTest extends AppCase {
	/**
	 * Two stops come from BookingTest and two more are added, so multi-stop and two-booking tests
	 * have distinct addresses.
	 */
	static final Address BAKER = BookingTest.BAKER, CAMDEN = BookingTest.CAMDEN,
			UPPER = BookingTest.address("30 Upper Street", "N1 0PN", 51.5362, -0.1033),
			BRICK = BookingTest.address("14 Brick Lane", "E1 6RF", 51.5175, -0.0716);

	/**
	 * A booking as the form leaves it: the user's details saved, the job booked at the stand-in
	 * server (unless {@code send} is false) and stored with what the book reply handling sets; with
	 * {@code resolved} false it is stored as after a timeout (status 0, no jobid).
	 */
	static Job booked(int payment, boolean send, boolean resolved, Address... stops) throws Exception {
		BookingTest.userDetails();
		Job j = new Job();
		j.paymentType = payment;
		// The payment index picks the type string: 0 cash, 1 card, 2 account; any other index
		// throws.
		j.paymentTypeStr = new String[] { "cash", "card", "account" }[payment];
		// Only a card booking gets card details, and only the number and expiry.
		if (payment == 1) {
			j.card = new CreditCard();
			j.card.pan = "4111111111111111";
			j.card.expiry = "1230";
		}
		// The first stop becomes the pickup and the last the drop-off, each copied; stops in
		// between become vias in order, so booked(0, true, true, A, B, C) gives pickup A, one via
		// B and drop-off C.
		j.pickup = new Address(stops[0]);
		j.dropoff = new Address(stops[stops.length - 1]);
		j.vias.setPickup(j.pickup);
		j.vias.setDropOff(j.dropoff);
		for (int i = 1; i < stops.length - 1; i++)
			j.vias.addVia(new Address(stops[i]));
		j.bookedTime = "10:00, Mon, 01 Jan 2024";
		Book b = new Book();
		b.initReq(j, true);
		if (send)
			b.resp = (Book.BookResponse) b.response(post("book", b.request(), payment == 1));
		// This branch reads b.resp, so resolved needs send to be true; it copies the price fields,
		// jobid, feedback link and, for cards, the authorised flag, and sets status 1.
		if (resolved) {
			j.priceAvailable = b.resp.priceAvailable;
			j.price = b.resp.price;
			j.jobid = b.resp.jobID;
			j.jobStatus.status = 1;
			if (payment == 1)
				j.authorised = b.resp.authorised;
			j.review = b.resp.review;
		} else {
			// An unresolved booking keeps jobid at its default, like a booking whose reply timed
			// out; if it was sent, the server still holds it.
			j.priceAvailable = -1;
			j.jobStatus.status = 0;
		}
		// insert stores the job in the JobBookings singleton, which later reloads from the
		// database show was saved.
		JobBookings.getInstance().insert(j);
		return j;
	}

	/** Starts the app and opens the Bookings tab, which refreshes the statuses. */
	SeldalioSharedActivity bookingsTab() throws Exception {
		SeldalioSharedActivity main = startApp();
		// Every intent the start queued is drained, so later nextStarted calls see only what the
		// tab starts.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			; // the booking form the start opens
		// Navigation item 3 is the Bookings tab; selecting it starts the status requests that
		// waitForRequests then waits out.
		main.getSupportActionBar().setSelectedNavigationItem(3);
		waitForRequests();
		return main;
	}

	/** Waits until the app's requests (each shows a progress dialog) are answered. */
	static void waitForRequests() throws InterruptedException {
		// Passes once no ProgressDialog among the shown dialogs is still showing, so each request
		// must have shown its dialog before this check.
		waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	static void refresh(SeldalioSharedActivity main) throws Exception {
		// Presses the options item with id 13, which these tests use as the refresh, then waits
		// out its requests.
		shadowOf(main).clickMenuItem(13);
		waitForRequests();
	}

	/** Taps a row of the active (or history) list and one button of the options dialog. */
	static void option(SeldalioSharedActivity main, boolean active, int row, int text) {
		// row is the list position; the dialog the tap opens is then searched for the button with
		// the given label.
		ListView lv = (ListView) main.findViewById(active ? R.id.listViewActiveBookings : R.id.listViewHistoryBookings);
		lv.performItemClick(null, row, 0);
		click(ShadowDialog.getLatestDialog(), main.getString(text));
	}

	static void click(Dialog d, String text) {
		// The dialog's whole view tree is searched; the assert names the label if no visible
		// button has it, and idling runs whatever the click posted.
		View v = find(d.getWindow().getDecorView(), text);
		assertNotNull(text, v);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View find(View v, String text) {
		// Depth-first in child order: the first visible Button whose text equals the label exactly
		// is returned, null when none does.
		if (v instanceof Button && ((Button) v).getText().toString().equals(text) && v.getVisibility() == View.VISIBLE)
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	/** Presses OK on the alert shown last. */
	static void ok() {
		// Presses the positive button of the latest alert and idles so the work its handler posted
		// runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static JobBookings jobs() {
		return JobBookings.getInstance();
	}

	@Test
	public void listResolvesRefreshesAndMovesFinishedJobsToHistory() throws Exception {
		// a is resolved; b is sent but stored unresolved, so the server holds both, a first.
		Job a = booked(0, true, true, BAKER, CAMDEN);
		Job b = booked(0, true, false, UPPER, BRICK);
		SeldalioSharedActivity main = bookingsTab();
		// the unresolved booking got its jobid from resolvestatus, then both statuses came with jobstatus
		assertEquals(server.jobs().get(1).id, b.jobid);
		assertEquals(2, jobs().getActiveJobsCount());
		assertEquals(1, b.jobStatus.status);
		ListView lv = (ListView) main.findViewById(R.id.listViewActiveBookings);
		assertEquals(2, lv.getAdapter().getCount());
		// The home badge counts active bookings.
		TextView badge = (TextView) main.findViewById(R.id.textViewHomeIndicator);
		assertEquals("2", badge.getText().toString());
		// cancelled at the company; the refresh item moves it to the history drawer
		post("cancel", "{\"job\":" + a.jobid + ",\"reason\":\"by phone\"}", false);
		refresh(main);
		assertEquals(1, jobs().getActiveJobsCount());
		// 7 is the status a cancel leaves: that booking moves to the non-active set while the
		// other has moved on to 3.
		assertEquals(7, jobs().getNonActiveJobs().values().iterator().next().jobStatus.status);
		assertEquals(3, jobs().getActiveJobs().values().iterator().next().jobStatus.status);
		assertEquals(1, ((ListView) main.findViewById(R.id.listViewHistoryBookings)).getAdapter().getCount());
		assertEquals("1", badge.getText().toString());
		// the statuses were saved: a fresh load from the database has them
		setStatic(JobBookings.class, null);
		assertEquals(3, jobs().getActiveJobs().values().iterator().next().jobStatus.status);
	}

	@Test
	public void anUnresolvedBookingTheServerNeverBookedIsRemoved() throws Exception {
		// Never sent, so the server knows no such booking; opening the tab removes it, and the
		// reload shows the removal was saved.
		booked(0, false, false, BAKER, CAMDEN);
		bookingsTab();
		assertEquals(0, jobs().getActiveJobsCount());
		setStatic(JobBookings.class, null);
		assertEquals(0, jobs().getActiveJobsCount());
	}

	@Test
	public void viewShowsTheBookingAndItsFeedbackLink() throws Exception {
		// Three stops so the view has a via to show.
		Job j = booked(0, true, true, BAKER, UPPER, CAMDEN);
		SeldalioSharedActivity main = bookingsTab();
		option(main, true, 0, R.string.view_booking);
		Intent i = nextStarted();
		SeldalioSharedBookConfirmActivity view = launch(SeldalioSharedBookConfirmActivity.class, i);
		assertEquals(BAKER.toString(), text(view, R.id.TextViewPickup));
		assertEquals(CAMDEN.toString(), text(view, R.id.TextViewDropoff));
		assertTrue(text(view, R.id.TextViewViewJobVia).endsWith(UPPER.toString()));
		assertTrue(text(view, R.id.textViewViewBookingRefNo).endsWith(" " + j.jobid));
		assertTrue(text(view, R.id.textViewViewBookingStatus).endsWith(view.getString(R.string.status_booked)));
		assertTrue(text(view, R.id.TextViewPaytype).contains(view.getString(R.string.cash)));
		// In view mode the book button starts ACTION_VIEW on the feedback link the server stored
		// for the job.
		view.findViewById(R.id.buttonBookJob).performClick();
		Intent fb = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, fb.getAction());
		assertEquals(server.job(j.jobid).review, fb.getDataString());
	}

	/**
	 * Same as BookingTest.text; it spells out android.app.Activity because Activity is not
	 * imported here.
	 */
	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void trackShowsTheVehicleAndDriverAndSendsTrackMe() throws Exception {
		Job j = booked(0, true, true, BAKER, UPPER, CAMDEN);
		SeldalioSharedActivity main = bookingsTab(); // waiting
		refresh(main); // accepted
		option(main, true, 0, R.string.track_job);
		SeldalioSharedJobTrackActivity track = launch(SeldalioSharedJobTrackActivity.class, nextStarted());
		// Idles 300 ms of looper time so work the track screen posts with a delay runs before its
		// fields are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		DispatchServer.Driver d = server.job(j.jobid).driver;
		assertEquals(d.vehicle, text(track, R.id.textViewTrackVehInfo));
		assertEquals(d.vehicleReg, text(track, R.id.TextViewTrackRegNo));
		assertEquals(View.VISIBLE, track.findViewById(R.id.buttonTrackTrackMe).getVisibility());
		// The private trackOverlay is read by reflection: four pins for this three-stop booking
		// plus the vehicle.
		java.lang.reflect.Field pins = SeldalioSharedJobTrackActivity.class.getDeclaredField("trackOverlay");
		pins.setAccessible(true);
		assertEquals(4, ((com.seldalio.utils.MapLocationOverlay) pins.get(track)).size()); // pickup, via, dropoff, vehicle
		// refresh: arrived, with the route and the driver's photo from content/driver/
		track.findViewById(R.id.buttonGpsTrackRefresh).performClick();
		// The status text is filled once the reply comes, so it is polled rather than read at
		// once.
		waitFor(() -> text(track, R.id.textViewTrackJobStatus).endsWith(track.getString(R.string.status_arrived)));
		assertTrue(j.isPredictedRouteAvailable());
		// The driver photo comes from a download, so the ImageView is polled until it holds a
		// BitmapDrawable.
		waitFor(() -> ((ImageView) track.findViewById(R.id.imageViewTrackVehDriver)).getDrawable() instanceof BitmapDrawable);
		assertTrue(text(track, R.id.textViewTrackVehDriverBadge).endsWith(d.driverBadge));
		// call the driver, after a confirm
		track.findViewById(R.id.imageButtonTrackVehCallDriver).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The call starts only after OK on the confirm alert, as ACTION_CALL on tel: and the
		// driver's number.
		ok();
		Intent call = shadowOf(track).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + d.driverPhone, call.getDataString());
		// text the driver
		track.findViewById(R.id.imageButtonTrackVehSMSDriver).performClick();
		((EditText) track.findViewById(R.id.editTextTrackVehSMSMsg)).setText("I am at the door");
		track.findViewById(R.id.imageButtonTrackVehSMSSend).performClick();
		// The SMS shadow records the last text sent, checked for the driver's number and the typed
		// message.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(d.driverPhone, sms.getDestinationAddress());
		assertEquals("I am at the door", sms.getText());
		// Track Me: a contact picked, the last location sent with trackme
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(51.52);
		loc.setLongitude(-0.15);
		// The simulated fix is what Track Me sends; its latitude is compared with what the server
		// stored for the passenger.
		shadowOf((LocationManager) track.getSystemService(android.content.Context.LOCATION_SERVICE))
				.simulateLocation(loc);
		track.findViewById(R.id.buttonTrackTrackMe).performClick();
		Intent pick = shadowOf(track).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri contact = Uri.parse("content://com.android.contacts/data/1");
		// The contacts authority is served by the Contacts provider below, so the app's query on
		// the picked URI returns its single row.
		ShadowContentResolver.registerProviderInternal("com.android.contacts", new Contacts());
		shadowOf(track).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(contact));
		// The alert naming the contact means trackme was answered; the server got the jobid and
		// the contact's number with the hyphen gone.
		waitFor(() -> alertMessage() != null && alertMessage().contains("Bob Buddy"));
		assertEquals(j.jobid, server.lastTrackMe().get("job").getAsInt());
		assertEquals("07700900999", server.lastTrackMe().get("buddy").getAsString());
		assertEquals(51.52, server.job(j.jobid).passengerLatitude, 1e-9);
		// on board, then complete: the dialog takes the user back to the Bookings tab
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Each of the three refreshes waits until the status text is no longer the "getting job
		// status" text before the next press.
		for (int i = 0; i < 3; i++) {
			track.findViewById(R.id.buttonGpsTrackRefresh).performClick();
			waitFor(() -> !text(track, R.id.textViewTrackJobStatus).equals(track.getString(R.string.getting_job_status)));
		}
		waitFor(() -> track.getString(R.string.booking_complete_cancelled).equals(alertMessage()));
		ok();
		Intent back = shadowOf(track).getNextStartedActivity();
		// 3 matches the Bookings tab index that bookingsTab selects.
		assertEquals(3, back.getIntExtra("SET_FRAG", -1));
	}

	/** The phone contacts the Track Me picker returns one row of. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded.
			return true;
		}

		@Override
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// The cursor takes its columns from the caller's projection and gets one row of two
			// values, name then number, so the projection must name exactly two columns or addRow
			// throws.
			MatrixCursor c = new MatrixCursor(p);
			c.addRow(new Object[] { "Bob Buddy", "07700-900999" });
			return c;
		}

		@Override
		public String getType(Uri u) {
			// This and the methods below do nothing: no MIME type, and nothing inserted, deleted
			// or updated.
			return null;
		}

		@Override
		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		@Override
		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void cancelNeedsAReasonThenCancelsAndTellsOfTheRefund() throws Exception {
		// A card booking, so the success message also carries the card refund note.
		Job j = booked(1, true, true, BAKER, CAMDEN);
		SeldalioSharedActivity main = bookingsTab();
		option(main, true, 0, R.string.cancel_job);
		Dialog reasons = ShadowDialog.getLatestDialog();
		// Yes with no reason selected only shows the alert; the server's job stays uncancelled.
		reasons.findViewById(R.id.buttonCancelBookingReasonYes).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(alertMessage().startsWith(main.getString(R.string.u_must_give_cancel_reason)));
		assertFalse(server.job(j.jobid).cancelled);
		ListView lv = (ListView) reasons.findViewById(R.id.listViewCancelReasons);
		// Position 1 of the reasons list is the reason the server then records.
		lv.performItemClick(null, 1, 1);
		reasons.findViewById(R.id.buttonCancelBookingReasonYes).performClick();
		waitForRequests();
		assertEquals("Vehicle is taking too long", server.job(j.jobid).cancelReason);
		assertEquals(0, jobs().getActiveJobsCount());
		assertEquals(7, jobs().getNonActiveJobs().values().iterator().next().jobStatus.status);
		// The success text and the refund note are joined by a newline, the note formatted with
		// the company name.
		assertTrue(alertMessage().startsWith(main.getString(R.string.cancel_booking_success) + "\n"
				+ main.getString(R.string.please_contact_for_cc_refund, main.getString(R.string.company_name))));
	}

	@Test
	public void editBooksAgainReplacingTheOldJob() throws Exception {
		Job old = booked(0, true, true, BAKER, CAMDEN);
		SeldalioSharedActivity main = bookingsTab();
		option(main, true, 0, R.string.edit_booking);
		SeldalioSharedBookJobActivity form = launch(SeldalioSharedBookJobActivity.class, nextStarted());
		form.findViewById(R.id.buttonBookJob).performClick();
		waitForRequests();
		// The server now holds the original and the new booking; the original is cancelled there,
		// and in the app only the new one is active while the old moves to history with status 7.
		assertEquals(2, server.jobs().size());
		assertTrue(server.job(old.jobid).cancelled);
		Job edited = jobs().getActiveJobs().values().iterator().next();
		assertEquals(server.jobs().get(1).id, edited.jobid);
		assertEquals(1, jobs().getActiveJobsCount());
		assertEquals(7, jobs().getNonActiveJobs().values().iterator().next().jobStatus.status);
	}

	@Test
	public void editOfABookingThatEndedMeanwhileChangesNoOtherBooking() throws Exception {
		booked(0, true, true, UPPER, BRICK);
		Job old = booked(0, true, true, BAKER, CAMDEN);
		SeldalioSharedActivity main = bookingsTab();
		ListView lv = (ListView) main.findViewById(R.id.listViewActiveBookings);
		// The adapter's order is not assumed; the row is chosen by comparing its jobid with old's.
		option(main, true, ((Job) lv.getAdapter().getItem(0)).jobid == old.jobid ? 0 : 1, R.string.edit_booking);
		SeldalioSharedBookJobActivity form = launch(SeldalioSharedBookJobActivity.class, nextStarted());
		// while the form is open a refresh stores the old booking complete
		for (java.util.Map.Entry<Integer, Job> e : jobs().getActiveJobs().entrySet())
			if (e.getValue().jobid == old.jobid) {
				// Status 6 is written and saved while the form is still open, standing in for a
				// refresh that found the booking finished.
				e.getValue().jobStatus.status = 6;
				// update takes the job's map key, so the key from the active map is passed back.
				jobs().update(e.getValue(), e.getKey());
				break;
			}
		form.findViewById(R.id.buttonBookJob).performClick();
		waitForRequests();
		// Two bookings stay active and none of them has status 7, so the edit cancelled no other
		// booking.
		assertEquals(2, jobs().getActiveJobsCount());
		assertTrue(jobs().getActiveJobs().values().stream().allMatch(j -> j.jobStatus.status != 7));
	}

	@Test
	public void screensOpenedWithNoCurrentJobGoHome() throws Exception {
		bookingsTab();
		// The current job is cleared; each screen opened afterwards must start the main screen
		// instead.
		SeldalioSharedApplication.getInstance().initCurrentJob(null, false); // as in a restarted process
		android.app.Application app = RuntimeEnvironment.getApplication();
		String home = SeldalioSharedActivity.class.getName();
		// PREV_BOOK_VIEW_MODE true opens the confirm screen in view mode.
		Intent view = new Intent(app, SeldalioSharedBookConfirmActivity.class).putExtra("PREV_BOOK_VIEW_MODE", true);
		launch(SeldalioSharedBookConfirmActivity.class, view);
		assertEquals(home, nextStarted().getComponent().getClassName());
		SeldalioSharedBookConfirmActivity review = launch(SeldalioSharedBookConfirmActivity.class,
				new Intent(app, SeldalioSharedBookConfirmActivity.class));
		// Opened without the extra, the screen starts an activity at once; that intent is taken
		// off the queue unchecked before the button press.
		nextStarted();
		review.findViewById(R.id.buttonBookJob).performClick();
		assertEquals(home, nextStarted().getComponent().getClassName());
		// tracking, with the Track Me option on
		launch(SeldalioSharedJobTrackActivity.class, new Intent(app, SeldalioSharedJobTrackActivity.class));
		assertEquals(home, nextStarted().getComponent().getClassName());
	}

	@Test
	public void editOfAnAcceptedJobIsRefused() throws Exception {
		booked(0, true, true, BAKER, CAMDEN);
		SeldalioSharedActivity main = bookingsTab();
		// The refresh moves the job on, and editing it is then refused with an alert and no form
		// started.
		refresh(main);
		option(main, true, 0, R.string.edit_booking);
		assertTrue(alertMessage().startsWith(main.getString(R.string.unable_to_edit_booking)));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void bookAgainAndBookReturnFromHistory() throws Exception {
		// Four stops give two vias so both orders can be checked; the cancel puts the job into
		// history before the tab opens.
		Job j = booked(0, true, true, BAKER, UPPER, BRICK, CAMDEN);
		post("cancel", "{\"job\":" + j.jobid + ",\"reason\":\"by phone\"}", false);
		SeldalioSharedActivity main = bookingsTab();
		option(main, false, 0, R.string.book_again);
		Intent again = nextStarted();
		// Book again keeps the direction: RETURN_BOOKING is false and the current job starts at
		// the old pickup, with index 1 of vias the first via since index 0 holds the pickup.
		assertFalse(again.getBooleanExtra("RETURN_BOOKING", true));
		Job n = SeldalioSharedApplication.getInstance().currentJob();
		assertEquals(BAKER.toString(), n.pickup.toString());
		assertEquals(UPPER.toString(), n.vias.getAddress(1).toString());
		SeldalioSharedBookJobActivity form = launch(SeldalioSharedBookJobActivity.class, again);
		form.findViewById(R.id.buttonBookJob).performClick();
		waitForRequests();
		// The second server job is the one the book-again form sent.
		DispatchServer.BookRequest sent = server.jobs().get(1).request;
		assertEquals(BAKER.address, sent.pickup.address);
		assertEquals(UPPER.address, sent.via.get(0).address);
		assertEquals(CAMDEN.address, sent.dropoff.address);
		// Drains the booked view and anything else started before the next option.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			; // the booked view
		option(main, false, 0, R.string.book_return);
		Intent ret = nextStarted();
		assertTrue(ret.getBooleanExtra("RETURN_BOOKING", false));
		Job r = SeldalioSharedApplication.getInstance().currentJob();
		// Book return reverses every stop: drop-off, second via, first via, pickup, so the old
		// drop-off becomes the pickup.
		String[] want = { CAMDEN.toString(), BRICK.toString(), UPPER.toString(), BAKER.toString() };
		for (int i = 0; i < 4; i++)
			assertEquals(want[i], r.vias.getAddress(i).toString());
		assertEquals(CAMDEN.toString(), r.pickup.toString());
		launch(SeldalioSharedBookJobActivity.class, ret);
		// The return form opens the pickup time screen first.
		assertEquals(SeldalioSharedPickupTimeActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void addToFavouritesThenDeleteFromHistory() throws Exception {
		Job j = booked(0, true, true, BAKER, UPPER, CAMDEN);
		post("cancel", "{\"job\":" + j.jobid + ",\"reason\":\"by phone\"}", false);
		// A favourite that differs from the via only in the letter case of its address text.
		Address known = new Address(UPPER);
		known.address = known.address.toUpperCase();
		FavAddress.getInstance().insert(known);
		SeldalioSharedActivity main = bookingsTab();
		option(main, false, 0, R.string.add_to_fav);
		// The test expects the alert text to equal the status_completed string.
		assertEquals(main.getString(R.string.status_completed), alertMessage());
		// One stored favourite plus three stops would make four; the test expects three, so the
		// via matching the stored one apart from case is not added again.
		assertEquals(3, FavAddress.getInstance().getFavAddress().size());
		option(main, false, 0, R.string.delete_job);
		assertEquals(0, jobs().getNonActiveJobs().size());
		setStatic(JobBookings.class, null);
		// After a reload neither active nor history holds the booking.
		assertEquals(0, jobs().getNonActiveJobs().size() + jobs().getActiveJobsCount());
	}

	/** Sends a verb to the stand-in server as the app does (card bookings over https). */
	static String post(String verb, String body, boolean secure) throws Exception {
		// The verb goes in the query string of the app's endpoint on localhost at the scheme's
		// default port; setDoOutput makes the request a POST once the body is written.
		HttpURLConnection c = (HttpURLConnection) new URL((secure ? "https" : "http") + "://localhost/SmartSrvISAPI.dll?" + verb).openConnection();
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(body.getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws an IOException on an HTTP error status, so a refused verb fails
		// the test here; otherwise the whole reply is returned as UTF-8 text.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Drops a singleton so it loads again from the database. */
	static void setStatic(Class<?> c, Object v) throws Exception {
		// Sets each field whose type is the class itself, its singleton holder; with null the next
		// getInstance() loads anew. Such fields must be static, since set is called with no
		// instance.
		for (java.lang.reflect.Field f : c.getDeclaredFields())
			if (f.getType() == c) {
				f.setAccessible(true);
				f.set(null, v);
			}
	}
}
