/*
 * Subscribes to the GPS, network and passive location providers and forwards a fix to a
 * LocationChangedListener only when it improves on the best fix seen so far. init must run first:
 * it records which providers are enabled, creates the inner listener and calls resume to request
 * updates. stop removes the listener from every provider, and a later resume re-registers it using
 * the flags saved by init. The same listener instance is reused across stop and resume, so its
 * best-fix state carries over.
 */
package com.seldalio.utils;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.seldalio.conf.SeldalioDefs;

public class MapLocationHelper
{
	Context context;
	LocationManager locationManager						= null;
	MapLocationListener mapLocationListener 			= null;  
	LocationChangedListener locationChangedListener; 

	boolean passive_enabled	 							= false;
	boolean network_enabled 							= false;
	boolean gps_enabled 								= false;
	boolean	running 									= false;

	

	public MapLocationHelper(Activity activity)
	{
		context = activity;
		// The activity must implement LocationChangedListener or this cast throws
		// ClassCastException.
		locationChangedListener = (LocationChangedListener) context;
		locationManager			= (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	public MapLocationHelper (Context context, LocationChangedListener _loc)
	{
		this.context = context;
		locationChangedListener = _loc;
		locationManager			= (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	}

	
	 /**
	  * Tries cached fixes from GPS, then network, then passive; returns null when none has one.
	  */
	 public Location getLastKnownLocation()
	 {
		 Location l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		 
		 if (l == null)
		 {
			 l = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			 if (l == null)
				 l = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		 }
		 return l; 
	 }
	
	public boolean init()
	{
		boolean ret = false;

		if (locationManager != null )  
		{
			gps_enabled 		= locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
			network_enabled 	= locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
			passive_enabled 	= locationManager.isProviderEnabled( LocationManager.PASSIVE_PROVIDER );
			
			// When no provider is enabled, init returns false and creates no listener.
			if (gps_enabled || network_enabled || passive_enabled)
				ret = true;
		}
		
		if (!ret ) 
			return ret;
		
		mapLocationListener = new MapLocationListener();				
		resume();
		
		return ret;
	}

	public boolean isRunning()
	{
		return running;
	}
	
	public void  resume()
	{
		// running ends true only if at least one provider was registered.
		running = false;
		if (gps_enabled)
		{
			// Update frequency is bounded by the shared time and distance constants; the same
			// listener receives all three providers.
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 
					SeldalioDefs.LOCATION_UPDATE_TIME_INTERVAL_MILLISECS, 
					SeldalioDefs.LOCATION_UPDATE_DISTANCE_INTERVAL_METERS, 
					mapLocationListener);
			running = true;
		}
		
		if (network_enabled)
		{
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 
					SeldalioDefs.LOCATION_UPDATE_TIME_INTERVAL_MILLISECS, 
					SeldalioDefs.LOCATION_UPDATE_DISTANCE_INTERVAL_METERS, 
					mapLocationListener);
			running = true;
		}
		
		if (passive_enabled)
		{
			locationManager.requestLocationUpdates(
					LocationManager.PASSIVE_PROVIDER, 
					SeldalioDefs.LOCATION_UPDATE_TIME_INTERVAL_MILLISECS, 
					SeldalioDefs.LOCATION_UPDATE_DISTANCE_INTERVAL_METERS, 
					mapLocationListener);
			running = true;
		}
	}
	
	public void stop()
	{
		running = false;
		locationManager.removeUpdates(mapLocationListener);
	}
	
	private class MapLocationListener implements LocationListener 
	{ 
		/**
		 * Best fix so far; null until the first update, which is therefore always accepted.
		 */
		Location _currentBestLocation  = null;
        
        @Override 
        public void onLocationChanged(Location loc) 
        { 
        	if( isBetterLocation( loc, _currentBestLocation ) )
        	{
        		_currentBestLocation = loc;
        		// Accuracy is truncated to whole metres, and realUpdate is always true here.
        		locationChangedListener.onLocationChanged(loc.getLatitude(), loc.getLongitude(), (int)loc.getAccuracy(), true);
        	}
        } 
        
         
        
        @Override 
        public void onProviderDisabled (String provider) 
        { 
        } 
        
         
        
        @Override 
        public void onProviderEnabled (String provider) 
        { 
        } 
        
     

        @Override 
        public void onStatusChanged(String provider, int status, Bundle extras) 
        {
        } 
        
        private boolean isSameProvider( String provider1, String provider2 ) 
        {
            // Two null providers count as the same.
            if( provider1 == null ) 
            {
              return provider2 == null;
            }
            return provider1.equals( provider2 );
        }
        
        private boolean isBetterLocation( Location location, Location currentBestLocation ) 
        {
        	boolean isNewer;
        	boolean isLessAccurate ;
        	boolean isMoreAccurate ;
        	boolean isSignificantlyLessAccurate ;
        	boolean isFromSameProvider ;
        	
        	if( currentBestLocation == null ) 
        	{
        		return true;
        	}

        	// Strictly later timestamp only; an equal time is not newer.
        	isNewer 						= location.getTime() - currentBestLocation.getTime() > 0;
        	// Accuracy is a radius, so a larger value is worse; the cast truncates, e.g. 12.7
        	// minus 10.2 gives 2.
        	int accuracyDiff 				= (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        	isLessAccurate  				= accuracyDiff > 0;
        	isMoreAccurate   				= accuracyDiff < 0;
        	isSignificantlyLessAccurate 	= accuracyDiff > SeldalioDefs.GPS_SEARCH_ACCURACY_PRECISION_METERS;
        	isFromSameProvider 				= isSameProvider( location.getProvider(), currentBestLocation.getProvider() );

        	// Any more accurate fix wins regardless of age; otherwise a newer fix wins if no
        	// worse, or if from the same provider and worse by no more than
        	// GPS_SEARCH_ACCURACY_PRECISION_METERS.
        	if( isMoreAccurate )
        	{
        		return true;
        	} 
        	else if( isNewer && !isLessAccurate )
        	{
        		return true;
        	} 
        	else if( isNewer && !isSignificantlyLessAccurate && isFromSameProvider ) 
        	{
        		return true;
        	}
        	return false;
        }
	} 
	
	/**
	 * Implemented by the caller; receives latitude, longitude and accuracy in metres.
	 */
	public interface LocationChangedListener 
	{
		public void onLocationChanged(double lat, double lon, int acc, boolean realUpdate );
	}

}
