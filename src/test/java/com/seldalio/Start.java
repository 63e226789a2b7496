package com.seldalio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.seldalio.seldalioShared.SeldalioSharedSplashActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stub.DispatchServer;

/**
 * The start (README): does the host's part and no more. Starts the stand-in server, launches the
 * splash as Android's launcher would, follows each activity it starts and saves a screenshot of
 * each screen under target/screens/. Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// The system property stub.dir must name the directory that holds data.json.
		DispatchServer server = DispatchServer.start(new File(System.getProperty("stub.dir"), "data.json"));
		try {
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClass(RuntimeEnvironment.getApplication(), SeldalioSharedSplashActivity.class);
			Activity activity = Robolectric.buildActivity(SeldalioSharedSplashActivity.class, launch).setup().get();
			// The walk stops after 10 screens, or earlier when nothing more is started.
			for (int n = 1; activity != null && n <= 10; n++) {
				// The test waits before the screenshot, so work posted at start has run and the
				// screen is captured settled.
				Intent next = waitForNextActivity(5000);
				screenshot(activity, n + "-" + activity.getClass().getSimpleName());
				// A start with no component, such as an implicit intent, ends the walk because
				// there is no class to build.
				if (next == null || next.getComponent() == null)
					break;
				Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				activity = Robolectric.buildActivity(c, next).setup().get();
			}
		} finally {
			// The server is stopped even when a screen throws.
			server.stop();
		}
	}

	/** Runs the main looper until the app starts another activity or the time is up. */
	static Intent waitForNextActivity(long millis) throws InterruptedException {
		// The loop polls every 50 ms, so 5000 ms gives about 100 rounds.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// The application's shadow sees starts from any activity.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null)
				return next;
			Thread.sleep(50);
		}
		return null;
	}

	static void screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// A fixed 480 by 800 layout makes every screenshot the same size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		// ARGB_8888 takes 4 bytes per pixel: 480 × 800 × 4 = 1,536,000 bytes.
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
