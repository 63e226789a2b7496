package com.seldalio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.FavAddress;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.JobBookings;
import com.seldalio.seldalioShared.SeldalioSharedActivity;
import com.seldalio.seldalioShared.SeldalioSharedAlertDialogFragment;
import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.seldalioShared.SeldalioSharedSplashActivity;
import com.seldalio.utils.DatabaseHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.DispatchServer;

/**
 * Test helper: the stand-in server for each test, the start as the launcher does it, waiting on
 * the app's requests, and the reset of the app's singletons that outlive one test's Application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	/**
	 * The build must set the stub.dir system property; with it missing, new File(null) throws a
	 * NullPointerException while the class loads, before any test runs.
	 */
	protected static final File STUBS = new File(System.getProperty("stub.dir"));
	protected DispatchServer server;

	@Before
	public void startServer() throws Exception {
		server = DispatchServer.start(new File(STUBS, "data.json"));
	}

	/** Restarts the stand-in server with its data changed by the given step. */
	protected void serverData(Consumer<JsonObject> change) throws Exception {
		// Each call starts again from data.json, so a second call in the same test drops the
		// change made by the first.
		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(new File(STUBS, "data.json").toPath()),
				StandardCharsets.UTF_8)).getAsJsonObject();
		change.accept(data);
		File f = new File(STUBS, "test-data.json");
		Files.write(f.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		f.deleteOnExit();
		server = DispatchServer.start(f);
	}

	@After
	public void reset() throws Exception {
		if (server != null)
			server.stop();
		// The database is closed before its singleton field is dropped below, since nothing can
		// reach the old instance to close it afterwards.
		DatabaseHelper.getInstance().close();
		// Every static field whose type is its own class is set to null, so the next getInstance
		// builds a new instance for the next test's Application instead of one bound to this
		// test's.
		for (Class<?> c : new Class<?>[] { DatabaseHelper.class, JobBookings.class, UserInfo.class,
				DefaultSettings.class, FavAddress.class })
			for (Field f : c.getDeclaredFields())
				if (f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
		// These statics live in classes, not in the Application, so they keep their values across
		// tests unless they are reset to the values each test starts from.
		setStatic(SeldalioSharedActivity.class, "bookingFromSplashDone", false);
		setStatic(SeldalioSharedActivity.class, "startBookingAfterSync", false);
		setStatic(SeldalioSharedApplication.class, "syncServerListener", null);
		setStatic(SeldalioSharedAlertDialogFragment.class, "showNeedHelpMsg", true);
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper (the app's requests run on real threads) until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is 10 s. Each round runs the tasks that the app's background threads posted
		// to the main looper, then checks the condition.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// The condition is checked once after each idle, so a condition that becomes true at
			// the deadline still passes.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Waits for the next activity the app starts and returns its intent. */
	protected static Intent nextStarted() throws InterruptedException {
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the lambda stores it in the
		// array; calling it again would return the next intent or null.
		waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Builds and shows the activity an intent that the app started names. */
	protected static <T extends Activity> T launch(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/**
	 * This is set by startApp. Because it is static, it holds the previous test's splash until
	 * startApp runs again.
	 */
	protected static SeldalioSharedSplashActivity splash;

	/** The start: the splash as Android's launcher opens it, then the main screen it opens. */
	protected static SeldalioSharedActivity startApp() throws InterruptedException {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), SeldalioSharedSplashActivity.class);
		splash = Robolectric.buildActivity(SeldalioSharedSplashActivity.class, launch).setup().get();
		Intent main = nextStarted();
		return launch(SeldalioSharedActivity.class, main);
	}

	/** The message of the alert shown last, or null. */
	protected static String alertMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog that was dismissed still counts as the latest one, so it is reported as null
		// here.
		return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
	}
}
