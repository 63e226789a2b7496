package com.seldalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.seldalio.seldalioShared.R;
import com.seldalio.seldalioShared.SeldalioSharedActivity;
import com.seldalio.seldalioShared.SeldalioSharedApplication;

import org.junit.Test;

/** The start (issue 2): splash, sync with hello, main screen with its tabs. */
public class StartTest extends AppCase {
	@Test
	public void splashSyncsAndOpensTheMainScreen() throws Exception {
		SeldalioSharedActivity main = startApp();
		assertTrue(SeldalioSharedApplication.getInstance().isSynched());
		// Only the splash is checked here; the main screen is expected to stay open.
		assertTrue(splash.isFinishing()); // back from the main screen leaves the app
		ActionBar bar = main.getSupportActionBar();
		assertEquals(5, bar.getTabCount());
		String[] tabs = { "Settings", "Favourites", "Home", "Bookings", "About" };
		for (int i = 0; i < 5; i++)
			assertEquals(tabs[i], bar.getTabAt(i).getText().toString());
		// Index 2 is "Home" in the list above, so the app opens on the home tab.
		assertEquals(2, bar.getSelectedNavigationIndex());
		// after a splash sync the booking starts at once: with no user details it asks for them
		waitFor(() -> alertMessage() != null);
		assertTrue(alertMessage().startsWith(main.getString(R.string.user_details_missing)));
		// the vehicle images of hello were downloaded from the server's content/
		assertTrue(new java.io.File(main.getFilesDir(), "vtimg/saloon.png").exists());
	}

	@Test
	public void withNoServerTheSettingsTabShowsTheSyncError() throws Exception {
		// Stopped before startApp, so the splash's sync has nothing to reach and fails.
		server.stop();
		server = null;
		SeldalioSharedActivity main = startApp();
		// Position 0 is the Settings tab, which shows the sync error.
		main.setViewPagerPosition(0);
		// The error layout is polled for rather than looked up once, as it can appear after the
		// page is built.
		waitFor(() -> main.findViewById(R.id.linLayoutSyncError) != null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.linLayoutSyncError).getVisibility());
		TextView error = (TextView) main.findViewById(R.id.textViewSyncErrorText);
		assertNotNull(error);
		assertTrue(error.getText().toString().startsWith(main.getString(R.string.error_in_sync)));
	}
}
