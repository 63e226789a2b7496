/*
 * Tests the address picker, the lookup screen, free vehicles and the favourites list by simulating
 * GPS fixes, advancing the main looper's clock, typing text and answering the edit dialogs.
 * pickupPicker sets up the booking, its picker and the request intent in the fields book, pick and
 * picker, so tests that use those fields call it first. A picker's result is checked as decoded
 * JSON and then handed back to the opening activity with receiveResult, which is how a pickup,
 * drop-off, favourite or home address reaches the stored data. Favourites inserted before startApp
 * appear as a group in the picker and as rows in the favourites list.
 */
package com.seldalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.seldalio.common.Address;
import com.seldalio.conf.FavAddress;
import com.seldalio.conf.UserInfo;
import com.seldalio.seldalioShared.R;
import com.seldalio.seldalioShared.SeldalioSharedActivity;
import com.seldalio.seldalioShared.SeldalioSharedAddLookupActivity;
import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.seldalioShared.SeldalioSharedBookJobActivity;
import com.seldalio.seldalioShared.SeldalioSharedQuickSearchActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The address picker, free vehicles and favourite addresses (issue 4). */
public class AddressTest extends AppCase {
	/** Runs the main looper's clock on, so the screen's delayed steps (map set-up, searches) run. */
	private static void later(long ms) {
		// idleFor moves the looper's clock on by the given time and runs every task that falls due
		// within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * A fix with an accuracy of 15 metres.
	 */
	private static void fix(double lat, double lng) {
		fix(lat, lng, 15);
	}

	private static void fix(double lat, double lng, float accuracy) {
		// The fix carries the current time and is fed through the shadow LocationManager to the
		// listeners the picker has registered.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(l);
	}

	private static Address address(String text, String postcode, boolean home) {
		Address a = new Address();
		a.address = text;
		a.postcode = postcode;
		a.isHome = home;
		return a;
	}

	/**
	 * The picker sets RESULT_FIRST_USER and puts the chosen address as JSON in the SEL_ADDRESS
	 * extra; Gson decodes it back into an Address.
	 */
	private static Address result(Activity a) {
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(a).getResultCode());
		return new Gson().fromJson(shadowOf(a).getResultIntent().getStringExtra("SEL_ADDRESS"), Address.class);
	}

	/** Fills the edit dialog shown last (name or house number, home box, notes) and presses OK. */
	private static void answer(String text, Boolean home, String notes) {
		shadowOf(Looper.getMainLooper()).idle(); // the dialog takes over its OK button once shown
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		List<View> views = new ArrayList<>();
		// Collects every view of the dialog, parent before child, so the EditTexts come in layout
		// order.
		find(d.getWindow().getDecorView(), views);
		// The first EditText gets the text and any later one gets the notes; check boxes get the
		// home flag.
		int edits = 0;
		for (View v : views)
			if (v instanceof CheckBox)
				((CheckBox) v).setChecked(home);
			else if (v instanceof EditText)
				((EditText) v).setText(edits++ == 0 ? text : notes);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void answer(String text) {
		answer(text, null, null);
	}

	/**
	 * Depth-first and pre-order: the view itself, then each child subtree in child order.
	 */
	private static void find(View v, List<View> found) {
		found.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				find(((ViewGroup) v).getChildAt(i), found);
	}

	/**
	 * Joins each group's header and child count, e.g. "Favourites:1 Airports:4 Stations:4".
	 */
	private static String groups(ExpandableListView list) {
		ExpandableListAdapter a = list.getExpandableListAdapter();
		StringBuilder sb = new StringBuilder();
		for (int g = 0; g < a.getGroupCount(); g++)
			sb.append(((com.seldalio.adapters.ExpandableItem) a.getGroup(g)).headerText).append(':').append(a.getChildrenCount(g)).append(' ');
		return sb.toString().trim();
	}

	/**
	 * Set by pickupPicker and read by the tests that follow: the booking screen, the request it
	 * started and the picker's controller.
	 */
	private SeldalioSharedBookJobActivity book;
	private Intent pick;
	private ActivityController<SeldalioSharedQuickSearchActivity> picker;

	/** The booking as the start opens it with user details stored, and the pickup picker it opens. */
	private SeldalioSharedQuickSearchActivity pickupPicker() throws Exception {
		// Stored user details make startup go straight to the booking screen.
		UserInfo.getInstance().getUser().name = "Ann";
		UserInfo.getInstance().getUser().phone = "07700900123";
		UserInfo.getInstance().getUser().email = "ann@example.com";
		UserInfo.getInstance().update();
		startApp();
		// Waits for the two shortcut groups to load before the booking is opened, so the picker
		// lists them.
		waitFor(() -> SeldalioSharedApplication.getInstance().getAddressShortcuts().group.size() == 2);
		book = launch(SeldalioSharedBookJobActivity.class, nextStarted());
		pick = nextStarted();
		// Request code 10 marks the pickup picker; the drop-off uses 20.
		assertEquals(10, pick.getIntExtra("REQ_CODE", -1));
		// Built through a controller rather than launch, so a test can pause the picker later.
		picker = Robolectric.buildActivity(SeldalioSharedQuickSearchActivity.class, pick).setup();
		// 200 ms lets the picker's delayed map set-up run.
		later(200);
		return picker.get();
	}

	@Test
	public void aFixIsLookedUpAndItsNearestAddressBecomesThePickup() throws Exception {
		SeldalioSharedQuickSearchActivity qs = pickupPicker();
		fix(51.5237, -0.1585);
		TextView nearest = qs.findViewById(R.id.textViewQuickSearchNearestAdd);
		waitFor(() -> nearest.getText().length() > 0);
		assertTrue(nearest.getText().toString().startsWith("221 Baker Street"));
		qs.findViewById(R.id.buttonQuickSearchAddFromHere).performClick();
		assertEquals("NW1 6XE", result(qs).postcode);
		// Hands the picker's result to the booking as its activity result for the original
		// request, which makes the address the current job's pickup.
		shadowOf(book).receiveResult(pick, shadowOf(qs).getResultCode(), shadowOf(qs).getResultIntent());
		assertEquals("NW1 6XE", SeldalioSharedApplication.getInstance().currentJob().pickup.postcode);
	}

	@Test
	public void withNoFixTheMapCentreIsLookedUpAndADragLooksUpTheNewCentre() throws Exception {
		SeldalioSharedQuickSearchActivity qs = pickupPicker();
		later(10500); // no fix within the countdown: the centre (0,0, nowhere near an address)
		TextView error = qs.findViewById(R.id.textViewQuickSearchGpsError);
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		assertEquals(qs.getString(R.string.no_results_found), error.getText().toString());
		MapView map = qs.findViewById(R.id.mapviewQuickSearch);
		// The map is moved and then a down and up touch end the drag; after 400 ms the picker
		// looks up the new centre.
		map.getController().setCenter(new GeoPoint(51.5154, -0.1755));
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		later(400);
		TextView nearest = qs.findViewById(R.id.textViewQuickSearchNearestAdd);
		waitFor(() -> nearest.getText().toString().startsWith("Paddington Station"));
		// the nearest address has no house number: picking it asks for one
		nearest.performClick();
		answer("Gate 3");
		// The answered number goes before the address with one space between them.
		assertEquals("Gate 3 Paddington Station, Praed Street", result(qs).address);
	}

	@Test
	public void theNearestAddressForADropOffTakesNoShortcutPremise() throws Exception {
		pickupPicker();
		book.findViewById(R.id.textViewDropoff).performClick();
		Intent drop = nextStarted();
		// The drop-off picker is opened with request code 20.
		assertEquals(20, drop.getIntExtra("REQ_CODE", -1));
		SeldalioSharedQuickSearchActivity qs = launch(SeldalioSharedQuickSearchActivity.class, drop);
		later(200);
		qs.findViewById(R.id.buttonQuickSearchRefreshClose).performClick(); // from the search page to the map
		fix(51.5154, -0.1755);
		TextView nearest = qs.findViewById(R.id.textViewQuickSearchNearestAdd);
		waitFor(() -> nearest.getText().toString().startsWith("Paddington Station"));
		// the groups below are the shortcuts, Airports (premise "Terminal") first
		nearest.performClick();
		answer("Gate 3");
		// The result matches the pickup case: only the house number is added, no shortcut premise.
		assertEquals("Gate 3 Paddington Station, Praed Street", result(qs).address);
	}

	@Test
	public void typedTextIsSearchedAndListedAboveTheShortcutGroups() throws Exception {
		// A favourite stored before startup, so the picker shows a Favourites group with one item.
		FavAddress.getInstance().insert(address("14 Brick Lane", "E1 6RF", false));
		SeldalioSharedQuickSearchActivity qs = pickupPicker();
		qs.findViewById(R.id.buttonQuickSearchAddSearch).performClick();
		EditText text = qs.findViewById(R.id.editQuickSearchAddLookupText);
		ExpandableListView list = qs.findViewById(R.id.listViewQuickSearchAddSearch);
		TextView error = qs.findViewById(R.id.textViewQuickSearchAddError);
		View progress = qs.findViewById(R.id.progressBarQuickSearchAddLookup);
		text.setText("zz"); // two characters send nothing
		assertFalse(progress.getVisibility() == View.VISIBLE);
		// With no search, only the shortcut groups are listed.
		assertEquals("Favourites:1 Airports:4 Stations:4", groups(list));
		text.setText("zzzz");
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		assertEquals(qs.getString(R.string.no_results_found), error.getText().toString());
		text.setText("station road");
		// The wait ends once the search results are listed, which adds a fourth group above the
		// three shortcut groups.
		waitFor(() -> error.getVisibility() != View.VISIBLE && list.getExpandableListAdapter().getGroupCount() == 4);
		assertEquals(qs.getString(R.string.search_results) + ":2 Favourites:1 Airports:4 Stations:4", groups(list));
		// a shortcut group asks its question; the answer goes before the address with the premise
		list.expandGroup(3);
		later(200);
		// performItemClick needs a flat list position, so the packed position of child 1 in group
		// 3 is converted first.
		assertTrue(list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(3, 1)), 0));
		assertEquals("Which station??", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		answer("2");
		// The shortcut's premise and the answer go before the address, e.g. answer "2" gives
		// "Station:2 Paddington Station, Praed Street".
		assertEquals("Station:2 Paddington Station, Praed Street", result(qs).address);
	}

	@Test
	public void tooManyMatchesAreNotListed() throws Exception {
		// 26 matching addresses are added to the server data, so the search reports too many
		// results instead of a list.
		serverData(d -> {
			for (int i = 0; i < 26; i++) {
				JsonObject a = new JsonObject();
				a.addProperty("address", (i + 1) + " Long Lane");
				a.addProperty("postcode", "SE1 4PL");
				d.getAsJsonArray("addresses").add(a);
			}
		});
		SeldalioSharedQuickSearchActivity qs = pickupPicker();
		qs.findViewById(R.id.buttonQuickSearchAddSearch).performClick();
		((EditText) qs.findViewById(R.id.editQuickSearchAddLookupText)).setText("long lane");
		TextView error = qs.findViewById(R.id.textViewQuickSearchAddError);
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		assertEquals(qs.getString(R.string.too_many_results), error.getText().toString());
	}

	@Test
	public void takeMeHome() throws Exception {
		SeldalioSharedQuickSearchActivity qs = pickupPicker();
		fix(51.5237, -0.1585);
		TextView nearest = qs.findViewById(R.id.textViewQuickSearchNearestAdd);
		waitFor(() -> nearest.getText().length() > 0);
		qs.findViewById(R.id.buttonQuickSearchTakeMeHome).performClick();
		// With no home favourite stored, the button only shows a toast and the picker stays open.
		assertEquals(qs.getString(R.string.home_add_not_set), ShadowToast.getTextOfLatestToast());
		assertFalse(qs.isFinishing());
		FavAddress.getInstance().insert(address("30 Upper Street", "N1 0PN", true));
		qs.findViewById(R.id.buttonQuickSearchTakeMeHome).performClick();
		// in pickup mode the fix is the pickup, and the booking takes home as the drop-off
		assertEquals("NW1 6XE", result(qs).postcode);
		// HOME_CLICKED tells the booking that home was chosen, so it sets the home address as the
		// drop-off.
		assertTrue(shadowOf(qs).getResultIntent().getBooleanExtra("HOME_CLICKED", false));
		shadowOf(book).receiveResult(pick, shadowOf(qs).getResultCode(), shadowOf(qs).getResultIntent());
		assertEquals("N1 0PN", SeldalioSharedApplication.getInstance().currentJob().dropoff.postcode);
	}

	@Test
	public void freeVehiclesArePolledShownFilteredAndStoppedOnPause() throws Exception {
		SeldalioSharedQuickSearchActivity qs = pickupPicker();
		// A fix with 100 m accuracy.
		fix(51.5150, -0.1380, 100);
		MapView map = qs.findViewById(R.id.mapviewQuickSearch);
		TextView eta = qs.findViewById(R.id.textViewQuickSearchFreeVehETA);
		long end = System.currentTimeMillis() + 25000; // the first showfree goes out after 6-10 one-second ticks
		// Polls in real time for up to 25 seconds, idling the main looper every 50 ms, until the
		// ETA text appears.
		while (!eta.getText().toString().startsWith(qs.getString(R.string.eta)) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals("ETA: 1 min\nAny vehicle", eta.getText().toString());
		List<Overlay> overlays = map.getOverlays();
		// The vehicle markers are on the last overlay the map holds.
		ItemizedOverlay<?> cars = (ItemizedOverlay<?>) overlays.get(overlays.size() - 1);
		assertEquals(1, cars.size()); // the map shows about a kilometre round the fix
		// tapping a marker shows its description
		android.graphics.Point p = map.getProjection().toPixels(cars.getItem(0).getPoint(), null);
		long t = SystemClock.uptimeMillis();
		// The tap lands 5 pixels above the marker's point.
		cars.onSingleTapConfirmed(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y - 5, 0), map);
		assertEquals("Saloon near Oxford Circus", ShadowToast.getTextOfLatestToast());
		// the type filter: only vehicles of the chosen type, with that type's ETA
		qs.findViewById(R.id.buttonQuickSearchVehicleType).performClick();
		ListView types = qs.findViewById(R.id.listViewQuickSearchFreeVeh);
		// Row 3 of the type list is MPV; choosing it clears every marker and shows the unavailable
		// text with that type.
		assertEquals("MPV", types.getAdapter().getItem(3));
		types.performItemClick(null, 3, 3);
		assertEquals(qs.getString(R.string.vehicle_unavailable) + "\nMPV", eta.getText().toString());
		assertEquals(0, cars.size());
		// Pausing the picker hides the ETA and stops the polling.
		picker.pause();
		assertEquals(View.GONE, eta.getVisibility());
		// The poller is held in a private field, so it is read by reflection to check that it has
		// stopped.
		java.lang.reflect.Field fv = SeldalioSharedQuickSearchActivity.class.getDeclaredField("fv");
		fv.setAccessible(true);
		assertFalse(((com.seldalio.seldalioShared.SeldalioSharedFreeVehicles) fv.get(qs)).isRunning());
	}

	@Test
	public void aFavouriteIsAddedThroughThePickerAndHomeKeptSingle() throws Exception {
		SeldalioSharedActivity main = startApp();
		// Navigation item 1 is the tab whose menu item 12 opens the picker with request code 100.
		main.getSupportActionBar().setSelectedNavigationItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		for (double[] p : new double[][] { { 51.5154, -0.1755 }, { 51.5031, -0.1132 } }) {
			shadowOf(main).clickMenuItem(12);
			Intent fav = nextStarted();
			assertEquals(100, fav.getIntExtra("REQ_CODE", -1));
			SeldalioSharedQuickSearchActivity qs = launch(SeldalioSharedQuickSearchActivity.class, fav);
			later(200);
			fix(p[0], p[1]);
			TextView nearest = qs.findViewById(R.id.textViewQuickSearchNearestAdd);
			waitFor(() -> nearest.getText().length() > 0);
			qs.findViewById(R.id.buttonQuickSearchAddFromHere).performClick();
			// Empty name, home ticked and notes filled; both addresses are saved this way.
			answer("", true, "Ring twice");
			shadowOf(main).receiveResult(fav, shadowOf(qs).getResultCode(), shadowOf(qs).getResultIntent());
		}
		Map<Integer, Address> favs = FavAddress.getInstance().getFavAddress();
		assertEquals(2, favs.size());
		Address home = favs.get(FavAddress.getInstance().getHomeAddressId());
		assertEquals("SE1 8SW", home.postcode);
		assertEquals("Ring twice", home.notes);
		// Only one favourite keeps the home flag: the second one added takes it from the first.
		assertEquals(1, favs.values().stream().filter(a -> a.isHome).count());
		ListView list = (ListView) main.findViewById(R.id.listViewFavAddress);
		waitFor(() -> list.getAdapter().getCount() == 2);
		Button settingsHome = (Button) main.findViewById(R.id.buttonSetHomeAdd);
		// The Settings tab's home button shows the newest home address.
		waitFor(() -> settingsHome.getText().toString().contains("Waterloo Station"));
	}

	@Test
	public void favouritesAreEditedMovedAndDeleted() throws Exception {
		// Brick Lane starts as home, so the edit below moves home to Upper Street.
		FavAddress.getInstance().insert(address("14 Brick Lane", "E1 6RF", true));
		FavAddress.getInstance().insert(address("30 Upper Street", "N1 0PN", false));
		SeldalioSharedActivity main = startApp();
		main.getSupportActionBar().setSelectedNavigationItem(1);
		// 1500 ms lets the favourites list load.
		later(1500);
		ListView list = (ListView) main.findViewById(R.id.listViewFavAddress);
		// newest first: Upper Street, Brick Lane; edit Upper Street into the home
		list.performItemClick(null, 0, 0);
		main.findViewById(R.id.buttonFavAddressEdit).performClick();
		answer("", true, "Side door");
		Address a = (Address) list.getAdapter().getItem(0);
		// With an empty name the title is taken from the address: "30 Upper Street" gives "30
		// Upper".
		assertEquals("30 Upper", a.title);
		assertTrue(a.isHome);
		// Brick Lane loses the home flag when Upper Street takes it.
		assertFalse(((Address) list.getAdapter().getItem(1)).isHome);
		Button settingsHome = (Button) main.findViewById(R.id.buttonSetHomeAdd);
		waitFor(() -> settingsHome.getText().toString().contains("Upper Street"));
		// Down moves the selected row to position 1; Up moves it back to 0.
		main.findViewById(R.id.buttonFavAddressDown).performClick();
		assertEquals("N1 0PN", ((Address) list.getAdapter().getItem(1)).postcode);
		main.findViewById(R.id.buttonFavAddressUp).performClick();
		assertEquals("N1 0PN", ((Address) list.getAdapter().getItem(0)).postcode);
		// Deleting needs the alert's confirmation; the deleted row was the home, so the home id
		// becomes -1 and the Settings home button goes blank.
		main.findViewById(R.id.buttonFavAddressDelete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(-1, FavAddress.getInstance().getHomeAddressId());
		waitFor(() -> settingsHome.getText().length() == 0);
	}

	@Test
	public void theLookupScreenSearchesTypedText() throws Exception {
		startApp();
		SeldalioSharedAddLookupActivity look = launch(SeldalioSharedAddLookupActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SeldalioSharedAddLookupActivity.class));
		EditText text = look.findViewById(R.id.editAddLookupText);
		TextView error = look.findViewById(R.id.textViewAddLookupError);
		ListView list = look.findViewById(R.id.listViewAddLookupResults);
		// Two characters start no search.
		text.setText("he");
		assertFalse(look.findViewById(R.id.progressBarAddLookup).getVisibility() == View.VISIBLE);
		text.setText("zzzz");
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		assertEquals(look.getString(R.string.no_results_found), error.getText().toString());
		text.setText("heathrow");
		waitFor(() -> list.getAdapter().getCount() == 2);
		// a row tapped while a search for newer text is on its way: its reply lands under the prompt
		text.setText("zzzz");
		list.performItemClick(null, 0, 0);
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		answer("Door 4");
		// The answer goes before the tapped row's address with one space between them.
		assertEquals("Door 4 Heathrow Airport Terminal 5", result(look).address);
	}

	@Test
	public void theHomeAddressIsPickedFromSettings() throws Exception {
		SeldalioSharedActivity main = startApp();
		// Navigation item 0 holds the home address button, which opens the picker with request
		// code 400.
		main.getSupportActionBar().setSelectedNavigationItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.buttonSetHomeAdd).performClick();
		Intent home = nextStarted();
		assertEquals(400, home.getIntExtra("REQ_CODE", -1));
		SeldalioSharedQuickSearchActivity qs = launch(SeldalioSharedQuickSearchActivity.class, home);
		later(200);
		// When picking the home address, the take-me-home button is hidden.
		assertEquals(View.GONE, qs.findViewById(R.id.buttonQuickSearchTakeMeHome).getVisibility());
		fix(51.5154, -0.1755);
		TextView nearest = qs.findViewById(R.id.textViewQuickSearchNearestAdd);
		waitFor(() -> nearest.getText().length() > 0);
		qs.findViewById(R.id.buttonQuickSearchAddFromHere).performClick();
		// Notes are filled and the home box is left alone; the result is still stored as the home
		// address.
		answer("", null, "Blue door");
		shadowOf(main).receiveResult(home, shadowOf(qs).getResultCode(), shadowOf(qs).getResultIntent());
		Address a = FavAddress.getInstance().getFavAddress().get(FavAddress.getInstance().getHomeAddressId());
		assertEquals("Blue door", a.notes);
		Button settingsHome = (Button) main.findViewById(R.id.buttonSetHomeAdd);
		assertTrue(settingsHome.getText().toString().contains("Paddington Station"));
		ListView favs = (ListView) main.findViewById(R.id.listViewFavAddress);
		waitFor(() -> favs.getAdapter().getCount() == 1);
	}

	@Test
	public void atTheLimitThePlusItemAlertsInsteadOfOpeningThePicker() throws Exception {
		// 50 favourites stored before startup; the plus item then alerts fav_add_limit_reached and
		// starts no picker.
		for (int i = 0; i < 50; i++)
			FavAddress.getInstance().insert(address((i + 1) + " Long Lane", "SE1 4PL", false));
		SeldalioSharedActivity main = startApp();
		main.getSupportActionBar().setSelectedNavigationItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(main).clickMenuItem(12);
		waitFor(() -> main.getString(R.string.fav_add_limit_reached).equals(alertMessage()));
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
