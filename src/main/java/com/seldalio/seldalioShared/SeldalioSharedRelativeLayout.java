package com.seldalio.seldalioShared;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that plays one animation when it becomes visible and another when it stops being
 * visible; changes between the hidden states (INVISIBLE and GONE) are not animated.
 */
public class SeldalioSharedRelativeLayout extends RelativeLayout {
	Animation showAnim = null;
	Animation hideAnim = null;
	
	public SeldalioSharedRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Either animation may be null, which leaves that direction without an animation.
	 */
	public void setAnimation(Animation show, Animation hide) {
		showAnim = show;
		hideAnim = hide;
	}
	
	/**
	 * Until setAnimation is called there is nothing to play, and the change is made at once.
	 */
	@Override
	public void setVisibility(int visibility) {
		// This reads the old state before super.setVisibility changes it, so the comparison sees
		// where the view is coming from.
		int current = getVisibility();
		if (visibility == VISIBLE && current != VISIBLE) {
			if (showAnim != null)
				startAnimation(showAnim);
		}
		else if (visibility != VISIBLE && current == VISIBLE) {
			if (hideAnim != null)
				startAnimation(hideAnim);
		}
		// The new visibility is always applied, whether or not an animation was started.
		super.setVisibility(visibility);
	}
}
