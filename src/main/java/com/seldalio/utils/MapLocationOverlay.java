package com.seldalio.utils;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import java.util.ArrayList;

/**
 * Map overlay holding a list of OverlayItems. Every change to the list calls populate(), so the
 * items osmdroid draws and hit-tests match the list.
 */
public class MapLocationOverlay extends ItemizedOverlay<OverlayItem>
{
	/** Items shown by this overlay; subclasses read it directly. */
	protected ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();

	public MapLocationOverlay(Drawable defaultMarker, ResourceProxy resourceProxy)
	{
		super(defaultMarker, resourceProxy);
	}

	public void addOverlay(OverlayItem overlay)
	{
		overlays.add(overlay);
		// populate() reads size() and createItem(), so it must run after every change to the list.
		populate();
	}

	public void clear()
	{
		overlays.clear();
		populate();
	}

	public void remove(OverlayItem overlay)
	{
		// Removal uses equals(). If the item is absent, the list is unchanged but populate() still
		// runs.
		overlays.remove(overlay);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i)
	{
		return overlays.get(i);
	}

	@Override
	public int size()
	{
		return overlays.size();
	}

	/**
	 * <p>Returns the points of all items, in list order.</p>
	 * @return List of GeoPoints.
	 */
	public ArrayList<GeoPoint> getOverlayGeoPoints()
	{
		ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
		for (OverlayItem item : overlays)
		{
			// The cast assumes every item was made with a GeoPoint.
			points.add((GeoPoint) item.getPoint());
		}
		return points;
	}

	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView)
	{
		// This never snaps the map to an item.
		return false;
	}
}
