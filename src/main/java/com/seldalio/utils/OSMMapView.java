/*
 * osmdroid MapView subclass, inflatable from layout XML through its two-argument constructor, that
 * forwards zoom, centre and animation calls to the map controller.
 */
package com.seldalio.utils;

import android.content.Context;
import android.util.AttributeSet;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class OSMMapView extends MapView
{
    public OSMMapView(Context context, AttributeSet attrs)
     {
        super(context, attrs);
     }
      
    public void setZoom(int zoom)
    {
         this.getController().setZoom(zoom);
    }
      
    public void setCenter(GeoPoint center)
    {
         this.getController().setCenter(center);
         // Invalidate asks the view to redraw with the new centre.
         invalidate();
    }
    
     public void animateTo(GeoPoint point)
     {
   		 this.getController().animateTo(point);
	 	 invalidate();
     }  
}
