/*
 * Shows the logo full screen with a zoom animation and starts a server sync that reports back
 * through ServerSynched. The callback opens the main activity, passes whether the sync succeeded,
 * and finishes this screen.
 */
package com.seldalio.seldalioShared;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class SeldalioSharedSplashActivity extends SherlockFragmentActivity implements SeldalioSharedApplication.SyncServerListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash);
		ImageView imgView = (ImageView) findViewById(R.id.imageViewSplashLogo);
		Animation zoom = AnimationUtils.loadAnimation(this, R.anim.zoom_enter);
		// Keeps the logo at its final zoomed size after the animation ends.
		zoom.setFillAfter(true);
		imgView.startAnimation(zoom);
		
		SeldalioSharedApplication.getInstance().SyncServer(this);
	}

	@Override
	public void ServerSynched(boolean isSynched)
	{
		Intent i = new Intent(this, SeldalioSharedActivity.class);
		i.putExtra("FROM_SPLASH_SCREEN", true);
		// The main screen gets the sync result, so it can show the sync error instead of the
		// settings.
		i.putExtra("SPLASH_SYNCED", isSynched);
		startActivity(i);
		// Back from the main screen then leaves the app instead of returning here.
		finish();
	}
}
