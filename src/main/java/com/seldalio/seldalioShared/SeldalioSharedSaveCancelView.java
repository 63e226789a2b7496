package com.seldalio.seldalioShared;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Header bar of a screen: a back button (id imageButtonBack) and a subtitle. Clicks on the back
 * button go to the listener given to SetClickListener.
 */
public class SeldalioSharedSaveCancelView extends LinearLayout {
	ImageButton ibBack;
	TextView tvSubTitle;
	
	/**
	 * The layout is inflated into this view (attach is true), so the two lookups below find ids
	 * from R.layout.savecancelview.
	 */
	public SeldalioSharedSaveCancelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.savecancelview, this, true);
		ibBack = (ImageButton) findViewById(R.id.imageButtonBack);
		tvSubTitle = (TextView) findViewById(R.id.textViewSaveCancelSubTitle);
	}
	
	public void SetSubTitile(String subTitle) {
		tvSubTitle.setText(subTitle);
	}
	
	public void SetClickListener(View.OnClickListener listener) {
		ibBack.setOnClickListener(listener);
	}
	
	/**
	 * Shows the home image on the back button when going back leads home, else the back arrow.
	 */
	public void DisplayBackWithHomeIcon(boolean home) {
		// Only the image changes; the click listener stays the one set through SetClickListener.
		ibBack.setImageResource(home ? R.drawable.favhome : R.drawable.abs__ic_ab_back_holo_light);
	}
}
