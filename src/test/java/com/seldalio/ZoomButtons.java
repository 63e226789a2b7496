package com.seldalio;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Host part (robolectric.properties): Robolectric's stand-in for the map's zoom buttons builds no
 * buttons, so osmdroid's setZoom throws where a device has them. This one lets them be enabled.
 */
@Implements(ZoomButtonsController.class)
public class ZoomButtons extends ShadowZoomButtonsController {
	/**
	 * The empty bodies accept the call without touching any button, which keeps osmdroid's setZoom
	 * from throwing.
	 */
	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
	}
}
