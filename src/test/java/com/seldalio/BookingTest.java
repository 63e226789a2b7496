package com.seldalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.Gson;
import com.seldalio.common.Address;
import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.seldalioShared.R;
import com.seldalio.seldalioShared.SeldalioSharedBookJobActivity;
import com.seldalio.seldalioShared.SeldalioSharedBookedViewActivity;
import com.seldalio.seldalioShared.SeldalioSharedPayTypeActivity;
import com.seldalio.seldalioShared.SeldalioSharedQuickSearchActivity;

import org.junit.Test;

import stub.DispatchServer;

/** Booking a job (issue 5): the form, pickup time, vias, quote, confirm and the booked screen. */
public class BookingTest extends AppCase {
	static final Address BAKER = address("221 Baker Street", "NW1 6XE", 51.5238, -0.1586);
	static final Address KINGS_CROSS = address("King's Cross Station, Euston Road", "N1 9AL", 51.5308, -0.1238);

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
		User u = UserInfo.getInstance().getUser();
		u.name = "Ann Smith";
		u.phone = "07700 900123";
		u.email = "ann@example.com";
		UserInfo.getInstance().update();
	}

	/** Hands the form the address a picker started by it returns (as QuickSearch's setResult). */
	static void pick(Activity form, Address add) throws InterruptedException {
		Intent picker = nextStarted();
		assertEquals(SeldalioSharedQuickSearchActivity.class.getName(), picker.getComponent().getClassName());
		Intent data = new Intent().putExtra("SEL_ADDRESS", new Gson().toJson(add)).putExtra("HOME_CLICKED", false);
		if (picker.hasExtra("VIA_INDEX"))
			data.putExtra("VIA_INDEX", picker.getIntExtra("VIA_INDEX", -2));
		shadowOf(form).receiveResult(picker, Activity.RESULT_FIRST_USER, data);
	}

	/** The form the booking after the splash sync opens, with the pickup picked. */
	SeldalioSharedBookJobActivity formAfterSplash(Address pickup) throws Exception {
		userDetails();
		startApp();
		Intent i = nextStarted();
		assertEquals(SeldalioSharedBookJobActivity.class.getName(), i.getComponent().getClassName());
		SeldalioSharedBookJobActivity form = launch(SeldalioSharedBookJobActivity.class, i);
		pick(form, pickup);
		return form;
	}

	static void payCash(SeldalioSharedBookJobActivity form) throws InterruptedException {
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
		SeldalioSharedBookJobActivity form = formAfterSplash(BAKER);
		form.findViewById(R.id.textViewDropoff).performClick();
		pick(form, KINGS_CROSS);
		payCash(form);
		assertEquals(form.getString(R.string.asap), text(form, R.id.textViewPickupTime));
		form.findViewById(R.id.buttonBookJob).performClick();
		Intent i = nextStarted();
		assertEquals(SeldalioSharedBookedViewActivity.class.getName(), i.getComponent().getClassName());
		DispatchServer.Job stored = server.jobs().get(0);
		Job job = JobBookings.getInstance().getActiveJobs().values().iterator().next();
		assertEquals(stored.id, job.jobid);
		assertEquals(1, job.jobStatus.status);
		SeldalioSharedBookedViewActivity booked = launch(SeldalioSharedBookedViewActivity.class, i);
		assertEquals(form.getString(R.string.booking_confirmed), text(booked, R.id.textViewBookedResult));
		assertTrue(text(booked, R.id.textViewBookedRefNo).endsWith(" " + stored.id));
	}
}
