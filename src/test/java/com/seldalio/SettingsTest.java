/*
 * Drives the Settings tab of the app under Robolectric. Each test starts the app and selects tab
 * 0, then clicks a control. Any child screen is built from the intent the main screen recorded,
 * and its result is fed back through the activity shadow. The test then checks the views and the
 * rows deserialized from DatabaseHelper tables. Feature flags are changed with serverData before a
 * click on the sync menu item, so the rebuilt rows can be checked against them.
 */
package com.seldalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;
import com.seldalio.common.Address;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.Settings;
import com.seldalio.conf.User;
import com.seldalio.utils.DatabaseHelper;
import com.seldalio.utils.Serializer;
import com.seldalio.seldalioShared.R;
import com.seldalio.seldalioShared.SeldalioSharedActivity;
import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.seldalioShared.SeldalioSharedPayTypeActivity;
import com.seldalio.seldalioShared.SeldalioSharedPaymentAccount;
import com.seldalio.seldalioShared.SeldalioSharedPaymentCard;
import com.seldalio.seldalioShared.SeldalioSharedQuickSearchActivity;
import com.seldalio.seldalioShared.SeldalioSharedUserInfoActivity;
import com.seldalio.seldalioShared.SeldalioSharedVehTypeActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Settings tab (issue 3): re-sync, user details, defaults, ring/text back, buddy, home. */
public class SettingsTest extends AppCase {
	private static final int MENU_SYNC_ID = 13; // the action bar's refresh item (SeldalioSharedActivity)
	/**
	 * Set by openSettings and read by every view lookup and returnTo call, so each test calls
	 * openSettings before touching the screen.
	 */
	private SeldalioSharedActivity main;

	/** Starts the app and opens the Settings tab from the tab bar. */
	private void openSettings() throws Exception {
		main = startApp();
		// Tab 0 is the one holding the settings rows. Selecting it is what adds them to the
		// hierarchy.
		main.getSupportActionBar().getTabAt(0).select();
		// Polls until the user details button exists, so that later view(id) lookups do not return
		// null.
		waitFor(() -> main.findViewById(R.id.buttonShowUserDetails) != null);
	}

	private View view(int id) {
		// Returns null for an id that is not in the current hierarchy, and the caller's cast or
		// click then fails.
		return main.findViewById(id);
	}

	/** Clicks a Settings button and launches the screen it starts. */
	private <T extends Activity> T open(int button, Class<T> c) throws Exception {
		view(button).performClick();
		Intent i = nextStarted();
		// Checks the target class before launching, so a click that starts the wrong screen fails
		// here rather than inside launch.
		assertEquals(c.getName(), i.getComponent().getClassName());
		return launch(c, i);
	}

	/** Opens the payment type screen from Settings, keeping its lifecycle at hand. */
	private ActivityController<SeldalioSharedPayTypeActivity> openPayTypes() throws Exception {
		view(R.id.buttonshowPayTypes).performClick();
		// Unlike open, this keeps the controller, because backTo has to pause, stop, restart and
		// resume the pay-type screen around a grandchild's result. setup already runs it through
		// create, start and resume.
		return Robolectric.buildActivity(SeldalioSharedPayTypeActivity.class, nextStarted()).setup();
	}

	/** Hands a finished child's result back to the main screen. */
	private void returnTo(Activity parent, Activity child) {
		// The result code and data are only final once the child has called finish, so a child
		// still open would hand back nothing useful.
		assertTrue(child.isFinishing());
		// This consumes the parent's next recorded start-for-result. A test must therefore call
		// returnTo once per child, in the order the children were started.
		Intent started = shadowOf(parent).getNextStartedActivityForResult().intent;
		shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Hands a child's result to a screen as Android does when the screen comes back to the front. */
	private static void backTo(ActivityController<?> parent, Intent started, Activity child) {
		// Mirrors Android's order: the parent is stopped while the child is on top, gets the
		// result, and only then restarts and resumes.
		parent.pause().stop();
		shadowOf(parent.get()).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		parent.restart().resume();
		// Runs work posted while the result was handled, such as the card-info alert, before the
		// caller asserts on it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The rows of a table as the next start loads them. */
	private static List<Object> stored(String table) throws Exception {
		List<Object> rows = new ArrayList<>();
		// Each map value is one serialized row. Rows come out in the map's iteration order, and
		// callers use get(0) on that order.
		for (String v : DatabaseHelper.getInstance().getValues(table).values())
			rows.add(Serializer.deserialize(v));
		return rows;
	}

	private static Settings defaults() throws Exception {
		// Throws IndexOutOfBoundsException if nothing has been saved to the table yet.
		return (Settings) stored("DefSettings").get(0);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void clickAlert(int button) {
		// This is the most recently shown dialog. If none has been shown, d is null and the click
		// throws.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(button).performClick();
		// Lets the button's listener finish its follow-up work, such as saving or starting a
		// screen, before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void refreshSendsHelloAgainAndRebuildsTheRows() throws Exception {
		openSettings();
		assertEquals(View.VISIBLE, view(R.id.linLayoutRingBack).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.linLayoutBuddyPhone).getVisibility());
		// Only the ringback and buddy flags are turned off. Text back keeps its flag, which is why
		// it must stay visible after the sync.
		serverData(d -> {
			JsonObject f = d.getAsJsonObject("features");
			f.addProperty("ringback", false);
			f.addProperty("buddy", false);
		});
		shadowOf(main).clickMenuItem(MENU_SYNC_ID);
		// The sync completes asynchronously, so the test waits for the first row to vanish before
		// checking the others.
		waitFor(() -> view(R.id.linLayoutRingBack).getVisibility() == View.GONE);
		assertEquals(View.GONE, view(R.id.linLayoutBuddyPhone).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.linLayoutTextBack).getVisibility());
	}

	@Test
	public void userDetailsAreSavedAndShownAsTheTitle() throws Exception {
		openSettings();
		// With no user saved, the title shows the fixed welcome text. After saving, it shows the
		// user's name.
		assertEquals("Welcome", main.getSupportActionBar().getTitle().toString());
		assertEquals("User details", ((TextView) view(R.id.buttonShowUserDetails)).getHint().toString());
		SeldalioSharedUserInfoActivity ui = open(R.id.buttonShowUserDetails, SeldalioSharedUserInfoActivity.class);
		type(ui, R.id.editUserName, "Ann Smith");
		type(ui, R.id.editUserPhone, "+44 (0)20-7946 0001");
		type(ui, R.id.editUserEmail, "ann@example.com");
		// Ticking the terms is required. Without it the back press shows an alert instead, as the
		// next test shows.
		ui.findViewById(R.id.imageButtonTCTick).performClick();
		// A back press on valid details saves them and finishes the screen. returnTo then lets
		// main refresh the button text and title.
		ui.onBackPressed();
		returnTo(main, ui);
		User u = (User) stored("UserInfo").get(0);
		assertEquals("Ann Smith", u.name);
		assertEquals("+44 (0)20-7946 0001", u.phone);
		assertEquals("Ann Smith", ((TextView) view(R.id.buttonShowUserDetails)).getText().toString());
		assertEquals("Ann Smith", main.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void aSecureTermsLinkIsOpenedAsGiven() throws Exception {
		// Set before openSettings so that the hello made at start carries this link.
		serverData(d -> d.addProperty("tandcURL", "https://localhost/content/tandc.html"));
		openSettings();
		SeldalioSharedUserInfoActivity ui = open(R.id.buttonShowUserDetails, SeldalioSharedUserInfoActivity.class);
		android.text.Spanned link = (android.text.Spanned) ((TextView) ui.findViewById(R.id.textViewUserTandCLink)).getText();
		// The link is rendered as a URLSpan whose URL equals the configured value unchanged.
		assertEquals("https://localhost/content/tandc.html",
				link.getSpans(0, link.length(), android.text.style.URLSpan.class)[0].getURL());
	}

	@Test
	public void wrongUserDetailsKeepTheScreenOpen() throws Exception {
		openSettings();
		SeldalioSharedUserInfoActivity ui = open(R.id.buttonShowUserDetails, SeldalioSharedUserInfoActivity.class);
		type(ui, R.id.editUserEmail, "abc");
		type(ui, R.id.editUserPhone, "01-2x");
		// Both fields fail validation, so the back press leaves the screen open and sets an error
		// on each field.
		ui.onBackPressed();
		assertFalse(ui.isFinishing());
		assertEquals(ui.getString(R.string.invalid_user_email), ((EditText) ui.findViewById(R.id.editUserEmail)).getError());
		assertEquals(ui.getString(R.string.invalid_user_phone), ((EditText) ui.findViewById(R.id.editUserPhone)).getError());
		// all filled in and valid, but the terms (hello sends a link) not ticked
		type(ui, R.id.editUserName, "Ann");
		type(ui, R.id.editUserEmail, "ann@example.com");
		type(ui, R.id.editUserPhone, "020 7946 0001");
		ui.onBackPressed();
		assertFalse(ui.isFinishing());
		// The form is valid but the terms are not ticked. The alert appears and nothing is written
		// to UserInfo.
		assertEquals(ui.getString(R.string.please_accept_t_and_c), alertMessage());
		assertTrue(stored("UserInfo").isEmpty());
	}

	@Test
	public void vehicleTypeIsChosenWithItsImageAndClearedByChoosingAgain() throws Exception {
		openSettings();
		SeldalioSharedVehTypeActivity vt = open(R.id.buttonShowVehTypes, SeldalioSharedVehTypeActivity.class);
		ListView list = vt.getListView();
		// Four rows. Row 0 gives the any-vehicle image and row 1 gives Saloon, as the assertions
		// below show.
		assertEquals(4, list.getCount());
		Bitmap any = ((BitmapDrawable) ((ImageView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.imageViewVehicleTypeImage)).getDrawable()).getBitmap();
		Bitmap saloon = ((BitmapDrawable) ((ImageView) list.getAdapter().getView(1, null, list)
				.findViewById(R.id.imageViewVehicleTypeImage)).getDrawable()).getBitmap();
		// sameAs compares pixels, so this proves the rows draw different images, not just
		// different Bitmap objects.
		assertFalse(any.sameAs(saloon));
		shadowOf(list).performItemClick(1);
		returnTo(main, vt);
		assertEquals("Saloon", defaults().def_vehicle_type);
		assertEquals("Saloon", ((TextView) view(R.id.buttonShowVehTypes)).getText().toString());
		vt = open(R.id.buttonShowVehTypes, SeldalioSharedVehTypeActivity.class);
		// Clicking the already chosen row a second time clears the choice back to the any-vehicle
		// string.
		shadowOf(vt.getListView()).performItemClick(1);
		returnTo(main, vt);
		String anyVehicle = main.getString(R.string.any_vehicle);
		assertEquals(anyVehicle, defaults().def_vehicle_type);
		assertEquals(anyVehicle, ((TextView) view(R.id.buttonShowVehTypes)).getText().toString());
	}

	@Test
	public void cashIsSavedAndATypeHelloDropsIsResetOnSync() throws Exception {
		openSettings();
		SeldalioSharedPayTypeActivity pt = open(R.id.buttonshowPayTypes, SeldalioSharedPayTypeActivity.class);
		pt.findViewById(R.id.buttonPayTypeCash).performClick();
		returnTo(main, pt);
		// Cash is stored as payment type 0.
		assertEquals(0, defaults().def_payment_type);
		assertEquals(main.getString(R.string.cash), ((TextView) view(R.id.buttonshowPayTypes)).getText().toString());
		// Once the server stops offering cash, a sync resets the saved type to -1 and blanks the
		// button text.
		serverData(d -> d.getAsJsonObject("features").addProperty("cash", false));
		shadowOf(main).clickMenuItem(MENU_SYNC_ID);
		// Polls the in-memory settings, because the reset happens after the sync completes. The
		// stored row is checked next.
		waitFor(() -> DefaultSettings.getInstance().getSettings().def_payment_type == -1);
		assertEquals(-1, defaults().def_payment_type);
		assertEquals("", ((TextView) view(R.id.buttonshowPayTypes)).getText().toString());
	}

	@Test
	public void storedAccountIsCheckedWithCredentials() throws Exception {
		openSettings();
		Settings s = DefaultSettings.getInstance().getSettings();
		s.acc_name = "GLOBEX";
		s.acc_user_name = "bob";
		s.acc_user_pwd = "wrong";
		// Persists the wrong credentials, so the pay-type screen checks them when the account
		// button is clicked.
		DefaultSettings.getInstance().update();
		// a wrong account: the alert, then the account screen, where it is mended
		ActivityController<SeldalioSharedPayTypeActivity> ptc = openPayTypes();
		SeldalioSharedPayTypeActivity pt = ptc.get();
		pt.findViewById(R.id.buttonPayTypeAccount).performClick();
		// The credential check completes asynchronously, so the test waits for the invalid-account
		// alert.
		waitFor(() -> pt.getString(R.string.invalid_acc_info).equals(alertMessage()));
		// The negative button starts the account screen, which is taken from pt's own start queue,
		// not main's.
		clickAlert(DialogInterface.BUTTON_NEGATIVE);
		Intent i = shadowOf(pt).getNextStartedActivity();
		SeldalioSharedPaymentAccount acc = launch(SeldalioSharedPaymentAccount.class, i);
		type(acc, R.id.editPaymentAccPassword, "bob123");
		acc.onBackPressed();
		// The account screen's result goes to pt first. Only after that does pt finish and hand
		// its own result to main.
		backTo(ptc, i, acc);
		returnTo(main, pt);
		assertEquals("bob123", defaults().acc_user_pwd);
		// the right account is checked and its references kept
		SeldalioSharedPayTypeActivity pt2 = open(R.id.buttonshowPayTypes, SeldalioSharedPayTypeActivity.class);
		pt2.findViewById(R.id.buttonPayTypeAccount).performClick();
		// Valid stored credentials let the pay-type screen finish by itself once the check passes.
		waitFor(pt2::isFinishing);
		returnTo(main, pt2);
		// Account is stored as payment type 2. The account's references are filled from the
		// check's reply.
		assertEquals(2, defaults().def_payment_type);
		assertEquals(main.getString(R.string.account), ((TextView) view(R.id.buttonshowPayTypes)).getText().toString());
		assertEquals("PO number", SeldalioSharedApplication.getInstance().getReferences().get(0).reference);
	}

	@Test
	public void cardIsCheckedThenSavedAfterTheCardInfoAndCanBeCleared() throws Exception {
		openSettings();
		ActivityController<SeldalioSharedPayTypeActivity> ptc = openPayTypes();
		SeldalioSharedPayTypeActivity pt = ptc.get();
		pt.findViewById(R.id.buttonPayTypeCard).performClick();
		Intent i = shadowOf(pt).getNextStartedActivity();
		SeldalioSharedPaymentCard card = launch(SeldalioSharedPaymentCard.class, i);
		// This number differs from the one accepted below only in its last digit, and the screen
		// rejects it with an error on the number field.
		type(card, R.id.editPaymentCardNumber, "4111 1111 1111 1112");
		type(card, R.id.editPaymentCardExpiry, "12/99");
		type(card, R.id.editPaymentCardCVV, "123");
		type(card, R.id.editPaymentCardAddress, "1 High Street");
		type(card, R.id.editPaymentCardPostcode, "EC1V 9HL");
		card.onBackPressed();
		assertFalse(card.isFinishing());
		assertNotNull(((EditText) card.findViewById(R.id.editPaymentCardNumber)).getError());
		type(card, R.id.editPaymentCardNumber, "4111 1111 1111 1111");
		card.onBackPressed();
		backTo(ptc, i, card);
		// After the card screen returns, the pay-type screen shows the application's card-info
		// text. Dismissing it with the negative button still saves the card as type 1.
		assertEquals(SeldalioSharedApplication.getInstance().cardInfoText(), alertMessage());
		clickAlert(DialogInterface.BUTTON_NEGATIVE);
		returnTo(main, pt);
		Settings s = defaults();
		assertEquals(1, s.def_payment_type);
		assertEquals("4111 1111 1111 1111", s.card.pan);
		pt = open(R.id.buttonshowPayTypes, SeldalioSharedPayTypeActivity.class);
		pt.findViewById(R.id.buttonPaytypeCardClear).performClick();
		// Lets the clear button's confirmation dialog appear, so that clickAlert finds it.
		shadowOf(Looper.getMainLooper()).idle();
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		// Confirming with the positive button empties the stored card number.
		assertEquals("", defaults().card.pan);
	}

	@Test
	public void ringBackAndTextBackExcludeEachOtherAndAreSaved() throws Exception {
		openSettings();
		ToggleButton ring = (ToggleButton) view(R.id.toggleButtonRingBack);
		ToggleButton text = (ToggleButton) view(R.id.toggleButtonTextBack);
		ring.performClick();
		// Each toggle click saves at once, so the stored row changes without leaving the screen.
		assertTrue(defaults().ring_back);
		text.performClick();
		// Turning text back on switches ring back off, and both flags are saved that way.
		assertFalse(ring.isChecked());
		Settings s = defaults();
		assertFalse(s.ring_back);
		assertTrue(s.text_back);
	}

	/** A contacts provider with one contact, for the contact picker and the name look-up. */
	public static class Contacts extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < row.length; i++)
				row[i] = projection[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? "(020) 7946-0002" : "Bea";
			c.addRow(row);
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void buddyPhoneIsPickedOrTypedAndSaved() throws Exception {
		// Registered under the contacts authority, so both the picker result and the name look-up
		// reach this provider.
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
		openSettings();
		view(R.id.buttonShowContactList).performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
		EditText phone = (EditText) view(R.id.editTextSettingsBuddyPhone);
		// The picked number is normalized: "(020) 7946-0002" loses its brackets and hyphen and
		// becomes "020 79460002".
		assertEquals("020 79460002", phone.getText().toString());
		assertEquals("Bea", ((TextView) view(R.id.textViewSettingsBuddyName)).getText().toString());
		view(R.id.toggleButtonBuddyArriveText).performClick();
		assertTrue(defaults().buddyArriveText);
		phone.setText("abc");
		// The phone field validates as it changes, so bad text gets an error at once.
		assertEquals(main.getString(R.string.invalid_user_phone), phone.getError());
		phone.setText("07700 900123");
		// leaving the main screen pauses the Settings page, which saves the phone
		new android.app.Instrumentation().callActivityOnPause(main);
		assertEquals("07700 900123", defaults().buddy_phone);
	}

	@Test
	public void pickedAddressBecomesTheHomeFavourite() throws Exception {
		openSettings();
		for (String street : new String[] { "1 Old Street", "2 New Street" }) {
			view(R.id.buttonSetHomeAdd).performClick();
			Intent search = shadowOf(main).getNextStartedActivityForResult().intent;
			assertEquals(SeldalioSharedQuickSearchActivity.class.getName(), search.getComponent().getClassName());
			// The home-address search is started with request code 400 passed as an extra.
			assertEquals(400, search.getIntExtra("REQ_CODE", 0));
			Address a = new Address();
			a.address = street;
			a.postcode = "EC1V 9HL";
			Intent data = new Intent().putExtra("SEL_ADDRESS", new com.google.gson.Gson().toJson(a))
					.putExtra("HOME_CLICKED", false);
			// The search reports a chosen address with RESULT_FIRST_USER and the address as JSON.
			// HOME_CLICKED is false, so this is a picked address, not a shortcut press.
			shadowOf(main).receiveResult(search, Activity.RESULT_FIRST_USER, data);
		}
		List<Object> favs = stored("FavAddress");
		assertEquals(2, favs.size());
		// Picking a second home takes the flag off the earlier address. Both addresses are still
		// kept as favourites.
		assertFalse(((Address) favs.get(1)).isHome);
		Address home = (Address) favs.get(0); // newest first
		assertTrue(home.isHome);
		assertEquals("2 New Street", home.address);
		// The home button shows the address and postcode joined with a comma.
		assertTrue(((TextView) view(R.id.buttonSetHomeAdd)).getText().toString().contains("2 New Street, EC1V 9HL"));
	}
}
