/*
 * Shows one booked job on an osmdroid map, with pickup, via and dropoff pins, the vehicle position
 * and, optionally, a route line. It also lets the user refresh the status, call or text the
 * driver, and send a "track me" request to a picked contact. onCreate binds the views and loads
 * the current job, and init runs 200 ms later to build the map and a TrackOverlay from that job.
 * Each refresh sends a JobStatus request through JsonReqRespHandler with this activity as
 * listener; onTaskComplete then rebuilds the map overlays, the driver details and the route from
 * the reply, and leaves the screen once the job is cancelled or complete. Route points come either
 * from the server's predicted route or from the Google Directions API, whose polyline is cached
 * per job id in shared preferences.
 */
package com.seldalio.seldalioShared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.TextPaint;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seldalio.common.Address;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.BaseUrlDecider;
import com.seldalio.utils.LOG;
import com.seldalio.utils.MapLocationHelper;
import com.seldalio.utils.MapLocationOverlay;
import com.seldalio.utils.OSMMapView;
import com.seldalio.verbs.JobStatus;
import com.seldalio.verbs.TrackMe;
import com.seldalio.verbs.Verb;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

public class SeldalioSharedJobTrackActivity extends Activity implements View.OnClickListener, AsyncTaskCompleteListener, MapLocationHelper.LocationChangedListener
{
	/**
	 * Starting zoom set in init; zoomAndCenter later replaces it with a zoom that fits all markers
	 * whenever there is a job.
	 */
	final int DEFAULT_ZOOM = 13;
	
	Button buttonRefresh;
	ImageButton ibCallDriver;
	ImageButton ibSMSDriver;
	ImageButton ibSendSMS;
	TextView tvJobStatus;
	TextView tvDriverBadge;
	TextView tvVehInfo;
	TextView tvVehReg;
	ImageView ivDriver;
	TextView tvYourDriver;
	EditText editSmsText;
	Animation animOut;
	Animation animIn;
	LinearLayout linTrackVehCallSMSDriver;
	LinearLayout linTrackVehSMSText;
	SeldalioSharedRelativeLayout relLayTrackInfo;
	SeldalioSharedSaveCancelView viewSaveCancelTrack;
	
	OSMMapView mapView;
	List<Overlay> overlays;
	TrackOverlay trackOverlay;
	Job job;

	/**
	 * The two fades are combined in onCreate into blinkAnim, which loops on the status text while
	 * a refresh request is pending.
	 */
	AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
    AlphaAnimation fadeOut = new AlphaAnimation(0.1f, 0);
    AnimationSet blinkAnim = new AnimationSet(true);
    final int ANIM_DURATION = 250;
    final double FIT_FACTOR = 1.5;
    Animation animShowSmsEdit;
    Animation animHideSmsEdit;
	
    /**
     * Set in refreshStatus and cleared at the top of onTaskComplete, so an auto-refresh tick or a
     * button press during a pending request sends nothing.
     */
    boolean refreshInProgress = false;
    boolean canCallOrSms = false;
    boolean showingSmsEdit = false;
    /**
     * isDriverImgDownloaded and _driverImage are set together on the UI thread after a successful
     * download, so getDriverImage can skip fetching the same image again.
     */
    boolean isDriverImgDownloaded = false;
    String _driverImage = "";
    
    /**
     * Request code passed to the contact picker and matched in onActivityResult.
     */
    final int REQ_CONTACT_PHONE = 30;
    
    /**
     * Track-me state: the buddy fields come from the picked contact, and the coordinates stay at
     * 0.0 or keep their last values when no last-known location exists.
     */
    String trackMeBuddyName = null;
    String trackMeBuddyPhone = null;
    double trackMeLatitude = 0.0;
    double trackMeLongitude = 0.0;
    MapLocationHelper trackMeLocHelper = null;
    /**
     * True from the moment a track-me request starts until its callback runs or it fails; while
     * true, the Track Me button does not open the contact picker.
     */
    boolean sendingTrackMe = false;
    CheckBox checkTrackAutoRefresh;
    Button buttonTrackMe;
    
    /**
     * Auto-refresh period in milliseconds, chosen on each tick: 15000 on wifi, otherwise 30000.
     * The hide delay is how long the auto-refresh checkbox stays visible after a manual refresh.
     */
    final int AUTO_REFRESH_INTERVAL_SLOW_CONN_MILLI = 30000;
    final int AUTO_REFRESH_INTERVAL_FAST_CONN_MILLI = 15000;
    final int AUTO_REFRESH_HIDE_DELAY_MILLI = 3000;
    /**
     * Number of successful track-me sends per job after which the Track Me button is hidden.
     */
    final int TRACKME_MAX_COUNT = 2;
    
    /**
     * Last error or offline dialog shown by onTaskComplete; refreshStatus cancels it before
     * sending the next request, so dialogs do not pile up under auto-refresh.
     */
    AlertDialog alertDialogJobStatus = null;

    /**
     * routePoints is shared by both route sources and redrawn by addRoutePoints. drawRoutes
     * enables the route overlay and turns off the straight arrow in TrackOverlay.
     * updatePointsInRefresh marks that a predicted route is still to be decoded.
     */
    List<GeoPoint> routePoints = null;
    boolean drawRoutes = false;
    boolean updatePointsInRefresh = false;
    ImageButton ibShowInfo; 
    ImageButton ibCloseInfo;
    
	/**
	 * super is not called, so the back key never simply finishes this screen; it always goes
	 * through finishAndRefresh.
	 */
	@Override
	public void onBackPressed()
	{
		finishAndRefresh();
	}

	@Override
	public void onClick(View v)
	{
		// Dispatches by view id. The refresh, call and SMS buttons first collapse an open SMS
		// editor, so the editor never stays open behind another action.
		int id = v.getId();
		if(id==R.id.buttonGpsTrackRefresh)
		{
			if(showingSmsEdit)
			{
				linTrackVehSMSText.startAnimation(animHideSmsEdit);
				showingSmsEdit = false;
			}
			// Shows the auto-refresh checkbox for a few seconds after each manual refresh.
			showAutoRefreshCheckbox(true);
			refreshStatus();
		}
		else if(id==R.id.imageButtonBack)
		{
			finishAndRefresh();
		}
		else if(id == R.id.imageButtonTrackVehCallDriver)
		{
			if(showingSmsEdit)
			{
				linTrackVehSMSText.startAnimation(animHideSmsEdit);
				showingSmsEdit = false;
			}
			callDriver();
		}
		else if(id == R.id.imageButtonTrackVehSMSDriver)
		{
			if(showingSmsEdit)
			{
				linTrackVehSMSText.startAnimation(animHideSmsEdit);
				showingSmsEdit = false;
			}
			else
			{
				linTrackVehSMSText.setVisibility(View.VISIBLE);
				linTrackVehSMSText.startAnimation(animShowSmsEdit);
				editSmsText.setVisibility(View.VISIBLE);
				editSmsText.requestFocus();
				ibSendSMS.setVisibility(View.VISIBLE);
				showingSmsEdit = true;
			}
		}
		else if(id == R.id.imageButtonTrackVehSMSSend)
		{
			sendSMSDriver();
			showingSmsEdit = false;
			linTrackVehSMSText.startAnimation(animHideSmsEdit);
		}
		else if(id == R.id.checkBoxTrackAutoRefresh)
		{
        	// Posting with no delay runs one refresh at once, and timerRunnable then reschedules
        	// itself; removeCallbacks drops the pending tick and ends the chain.
        	if(checkTrackAutoRefresh.isChecked())
        	{
        		buttonRefresh.setCompoundDrawablesWithIntrinsicBounds(R.drawable.syncg, 0, 0, 0);
        		timerHandler.postDelayed(timerRunnable, 0);
        	}
        	else
        	{
        		buttonRefresh.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sync, 0, 0, 0);
        		timerHandler.removeCallbacks(timerRunnable);
        	}
		}
		else if(id==R.id.buttonTrackTrackMe)
		{
			// Ignored while a track-me request is in flight, so the same buddy cannot be sent
			// twice at once.
			if(!sendingTrackMe)
			{
				showContactList();
			}
		}
		else if(id==R.id.ImageButtonTrackShowInfo)
		{
			// The info panel and the Track Me button take turns on screen. The button only changes
			// when it is in the state the other branch left it in, so a GONE button (limit reached
			// or wrong status) stays GONE.
			relLayTrackInfo.setVisibility(View.VISIBLE);
			if(buttonTrackMe!=null && buttonTrackMe.getVisibility()==View.VISIBLE)
				buttonTrackMe.setVisibility(View.INVISIBLE);
		}
		else if(id==R.id.imageButtonTrackInfoClose)
		{
			relLayTrackInfo.setVisibility(View.GONE);
			if(buttonTrackMe!=null && buttonTrackMe.getVisibility()==View.INVISIBLE)
				buttonTrackMe.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Picks from the phone-number table rather than from whole contacts, so the returned Uri
	 * points to one phone row whose DISPLAY_NAME and NUMBER onActivityResult reads.
	 */
	private void showContactList() 
	{
		Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		// Show user only contacts w/ phone numbers
		i.setType("vnd.android.cursor.dir/phone_v2");
		startActivityForResult(i, REQ_CONTACT_PHONE);	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request code, a cancelled pick or missing data leaves the track-me state
		// untouched.
		if ((requestCode == REQ_CONTACT_PHONE) && (resultCode == RESULT_OK) && (data != null)) 
		{
	        Cursor c = null;
	        try 
	        {
	            Uri contactData = data.getData();
	            c = getContentResolver().query(contactData, new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
	            // Only the first row is used; an empty cursor sends nothing, and sendingTrackMe
	            // keeps its previous value.
	            if (c != null && c.moveToFirst()) {
	                trackMeBuddyName = c.getString(0);
	                trackMeBuddyPhone = c.getString(1);
	                updateLocationAndStartTracking();
	            }
	        } 
	        catch (Exception ex) 
	        {
	        	// A failed query clears the in-flight flag so the user can pick again; the cursor
	        	// is still closed by the finally block.
	        	LOG.i("BOOKER","Error in selected phone "+ex.getMessage());
	        	sendingTrackMe = false;
	        }
	        finally 
	        {
	            if (c != null) {
	                c.close();
	            }
	        }
	     }
	}
	
	/**
	 * Uses only the last known location and never waits for a new fix; with no location, the
	 * previous coordinates, initially 0.0, 0.0, are sent. Any exception clears sendingTrackMe so
	 * the button works again.
	 */
	private void updateLocationAndStartTracking()
	{
		try
	    {
	        trackMeLocHelper = new MapLocationHelper(this);
	        Location loc = trackMeLocHelper.getLastKnownLocation();
	        if(loc!=null)
	        {
	            trackMeLatitude = loc.getLatitude();
	            trackMeLongitude = loc.getLongitude();
	        }
	        // Set before the send, so clicks that arrive before the response are ignored.
	        sendingTrackMe = true;
	        sendTrackingMessage();
	    }
	    catch (Exception e) 
	    {
	    	sendingTrackMe = false;
	    	LOG.e("BOOKER","updateLocationAndStartTracking "+e.getMessage());
		}
	}
	
	/**
	 * Strips parentheses and hyphens and drops a bracketed trunk zero that follows a prefix;
	 * spaces are kept. Example: "+44 (0)20 1234-5678" has "(0" at index 4, so "(0" and ")" are
	 * removed, giving "+44 20 12345678". "(020) 123-4567" has "(0" at index 0, so only the
	 * brackets go, giving "020 1234567".
	 */
	private String formatPhone(String phone)
	{
        String _ph = phone;
    	if(phone.contains("(") && phone.contains(")"))
    	{
    		String ph;
    		int idx;
    		idx = phone.indexOf("(0");
    		if(idx<=0)
    			ph = phone.replace("(", "").replace(")", "");
    		else
    			ph = phone.replace("(0", "").replace(")", "");
    		
    		_ph = ph;
    	}
		// Runs for every number, so a number with only one bracket, or none, still loses brackets
		// and hyphens.
		_ph = _ph.replace("(", "").replace(")", "");
		_ph = _ph.replace("-", "");
		return _ph;
	}
	
	/**
	 * Builds a TrackMe request from the device id, the logged-in user, the job id, the formatted
	 * buddy number and the last known coordinates, then sends it with an inline listener instead
	 * of this activity's onTaskComplete, so the reply is not taken for a job status.
	 */
	private void sendTrackingMessage()
	{
		if(trackMeBuddyPhone==null)
		{
			LOG.i("BOOKER", "sendTrackingMessage NULL buddy phone#");
		}
		else
		{
	        TrackMe trackme = new TrackMe();
	        trackme.req.id = SeldalioSharedApplication.getInstance().getDeviceGuid();
	        trackme.req.device = SeldalioDefs.DEVICE_TYPE;
	        User u = UserInfo.getInstance().getUser();
	        trackme.req.name = u.name;
	        trackme.req.phone = u.phone;
	        trackme.req.email = u.email;
	        trackme.req.job = job.jobid;
	        trackme.req.buddy =formatPhone(trackMeBuddyPhone);
	        trackme.req.latitude = trackMeLatitude;
	        trackme.req.longitude = trackMeLongitude;
	        LOG.i("BOOKER","Sending Tracking message to :"+trackMeBuddyName+" ph :"+trackMeBuddyPhone);
	        
	        new JsonReqRespHandler(new AsyncTaskCompleteListener() 
	        {
				@Override
				public void onTaskComplete(String result) 
				{
					try
					{
				        // Cleared before the reply is parsed, so an error, an offline reply or a
				        // parse exception all let the user try again.
				        sendingTrackMe = false;
				        TrackMe tm = new TrackMe();
				        Object obj = tm.response(result);
				        if(obj==null || tm.isErrorObj(obj))
				        {
				            String conErr = getString(R.string.conn_server_failed);
				            Toast.makeText(getApplicationContext(), conErr, Toast.LENGTH_LONG).show();
				        }
				        else if(tm.isOfflineObj(obj))
				        {
				            String offMsg = ((Verb.Offline)obj).getOfflineMessage(getString(R.string.system_offline));
				            Toast.makeText(getApplicationContext(), offMsg, Toast.LENGTH_LONG).show();        
				        }
				        else
				        {
				            // The count is kept on the job rather than on this activity and goes
				            // up only on success; reaching TRACKME_MAX_COUNT (2) hides the button
				            // at once.
				            job.trackMeCount++;
				            if(job.trackMeCount>=TRACKME_MAX_COUNT)
				                buttonTrackMe.setVisibility(View.GONE);
				            
				            showTrackMeSendMessage();    
				        }
					}
					catch(Exception e)
					{
						LOG.i("BOOKER","Track me send exception "+e.getMessage());
					}
				}
			}).sendJSON(this, trackme, false,null);	
		}
	}
	
	/**
	 * Confirms the send, naming the buddy by contact name, or by phone number when the name is
	 * blank.
	 */
	private void showTrackMeSendMessage()
	{
	    AlertDialog.Builder ad = new AlertDialog.Builder(this);
	    String buddy = trackMeBuddyName;
	    if(buddy==null || buddy.trim().length()==0)
	        buddy = trackMeBuddyPhone;
	    ad.setMessage(getString(R.string.trackme_mode_msg, buddy));
	    ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
	    {
	        @Override
	        public void onClick(DialogInterface dialog, int which) 
	        {
	        }
	    });
	    
	    ad.create().show();
	}

	@Override
	protected void onPause() 
	{
	    super.onPause();
	    // Auto-refresh is stopped and unchecked on every pause, so the handler does not keep
	    // sending status requests for a hidden screen; the user must tick it again on return.
	    buttonRefresh.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sync, 0, 0, 0);
        timerHandler.removeCallbacks(timerRunnable);
        checkTrackAutoRefresh.setChecked(false);
	}
	
	/**
	 * Receives the JobStatus reply requested by refreshStatus. Error and offline replies show a
	 * dialog kept in alertDialogJobStatus; a normal reply updates the job, the map and the driver
	 * views.
	 */
	@Override
	public void onTaskComplete(String result)
	{
		LOG.i("Booker","Track Status:"+result);
		JobStatus js = new JobStatus();
		Object resp = js.response(result);
		// The blink is stopped and refreshInProgress cleared before the reply is examined, so
		// every outcome allows the next refresh.
		tvJobStatus.clearAnimation();
		boolean statusAccArrPob = false;
		refreshInProgress = false;
		if(resp==null || js.isErrorObj(resp))
		{
			try 
			{
			    AlertDialog.Builder ad = new AlertDialog.Builder(this);
	            ad.setMessage(R.string.conn_server_failed);
			    ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			    {
			        @Override
			        public void onClick(DialogInterface dialog, int which) 
			        {
			        }
			    });
	            alertDialogJobStatus = ad.create();
	            alertDialogJobStatus.show();
            }
            catch (Exception e) 
            {
            	LOG.e("Booker","Track onTaskComplete:"+e.getMessage());
            }
		}
		else if(js.isOfflineObj(resp))
		{
			try 
			{
				String offMsg = ((Verb.Offline)resp).getOfflineMessage(getString(R.string.system_offline));
				AlertDialog.Builder ad = new AlertDialog.Builder(this);
	            ad.setMessage(offMsg);
			    ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			    {
			        @Override
			        public void onClick(DialogInterface dialog, int which) 
			        {
			        }
			    });
	            alertDialogJobStatus = ad.create();
	            alertDialogJobStatus.show();
            }
            catch (Exception e) 
            {
            	LOG.e("Booker","Track onTaskComplete:"+e.getMessage());
            }
		}
		else
		{
			js.resp = (JobStatus.JobStatusResponse)resp;
			// refreshStatus puts exactly one job id in the request, so only the first status is
			// read.
			com.seldalio.common.Status st = js.resp.status.get(0);
			// A finished job stops auto-refresh and shows a dialog that cannot be dismissed with
			// back; its OK is the only way out and goes to the previous-bookings page.
			if((st.status==SeldalioDefs.STATUS_CANCELLED || st.status==SeldalioDefs.STATUS_COMPLETE)) //cancelled or completed
			{
			    try
			    {
			        if(checkTrackAutoRefresh.isChecked())
			        {
	                    buttonRefresh.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sync, 0, 0, 0);
                        timerHandler.removeCallbacks(timerRunnable);
                        checkTrackAutoRefresh.setChecked(false);
			        }
			    }
			    catch(Exception e){}
	            
				AlertDialog.Builder ad = new AlertDialog.Builder(this);
				ad.setMessage(R.string.booking_complete_cancelled);
				ad.setCancelable(false);
				ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						finishAndRefresh();
					}
				});
				ad.create().show();
			}
			else
			{
			    if(st.status==SeldalioDefs.STATUS_ACCEPTED || st.status==SeldalioDefs.STATUS_ARRIVED || st.status==SeldalioDefs.STATUS_POB)
			        statusAccArrPob = true;
			    
				// The map's overlay list is emptied and trackOverlay re-added below, so each
				// refresh starts clean; otherwise each refresh would stack another route
				// PathOverlay on the list.
				overlays.clear();

				// keep the predicted route already known for this job
				if(job.isPredictedRouteAvailable())
				{
	                // Done before the assignment below, so the new status object carries the route
	                // the job already had.
	                st.route = job.getPredictedRoute();
				}
				
				job.jobStatus = st;
				
				// The call and SMS row depends only on the driver phone being non-blank here.
				if(job.jobStatus.driverPhone==null || job.jobStatus.driverPhone.trim().length()==0)
				{
					linTrackVehCallSMSDriver.setVisibility(View.GONE);
				}
				else
				{
					linTrackVehCallSMSDriver.setVisibility(View.VISIBLE);
				}

				setDriverBadge();
				getDriverImage(job.jobStatus.driverImage);
				
				if(statusAccArrPob)
				{
					// The vehicle pin moves only for accepted, arrived and passenger-on-board
					// statuses; setVehStatus also ignores a position of exactly 0,0.
					trackOverlay.setVehStatus(st);
			        tvVehInfo.setText(job.jobStatus.vehicle);
                    tvVehInfo.setVisibility(View.VISIBLE);
                    if(job.jobStatus.vehicleReg!=null && job.jobStatus.vehicleReg.length()>0)
                    {
                        tvVehReg.setText(job.jobStatus.vehicleReg);
                        tvVehReg.setVisibility(View.VISIBLE);
                    }
					
					ibShowInfo.setVisibility(View.VISIBLE);
					// Track Me is offered only while the per-job count is below 2 and the
					// application setting allows the button.
					if(job.trackMeCount < TRACKME_MAX_COUNT && SeldalioSharedApplication.getInstance().showTrackMeButton())
					{
					    buttonTrackMe.setVisibility(View.VISIBLE);
					}
					else
					{
					    buttonTrackMe.setVisibility(View.GONE);
					}
				}
				else
				{
					// For any other status, the vehicle pin, vehicle text, Track Me and the info
					// button are all removed.
					trackOverlay.removeVehMarker();
					tvVehInfo.setVisibility(View.GONE);
					tvVehReg.setVisibility(View.GONE);
					buttonTrackMe.setVisibility(View.GONE);
                    ibShowInfo.setVisibility(View.GONE);
				}
				
				overlays.add(trackOverlay);
				
				// With routes enabled, either the newly arrived predicted route is decoded (which
				// adds its own overlay) or the stored routePoints are re-added, because the
				// overlay list was cleared above.
				if(drawRoutes)
				{
					// Route points are decoded on the first refresh that brings a predicted route,
					// then the flag is cleared so later refreshes reuse them. Decoding adds the
					// overlay itself.
					if(updatePointsInRefresh && job.isPredictedRouteAvailable())
					{
						updatePointsInRefresh = false;
						decodeJobRoutePoints();
					}
					else
						addRoutePoints(false);
				}
				
				// The map is refitted only when a vehicle is shown, so for other statuses the
				// user's pan and zoom are kept.
				if(statusAccArrPob)
					zoomAndCenter();
				
				mapView.postInvalidate();
			}
		}

		// Runs for every outcome; after an error or offline reply it shows the status the job
		// already had.
		updateStatusText(false);
	}

	/**
	 * While refreshing, shows the fetching text. Otherwise, accepted and passenger-on-board
	 * statuses show the bare status string, and any other status gets a job-id prefix. Example:
	 * job 1234 in another state shows "[1234] " plus the status label, a space, and the status
	 * string.
	 */
	private void updateStatusText(boolean refreshing)
	{
		if(refreshing)
		{
			tvJobStatus.setText(R.string.getting_job_status);
		}
		else
		{
			String statusString = job.getStatusString(this);
	    	if(job.jobStatus.status==SeldalioDefs.STATUS_ACCEPTED || job.jobStatus.status==SeldalioDefs.STATUS_POB)
	    	{
	    	}
	    	else
	    	{
		    	String jobidStatus =  "["+job.jobid+"]"+" "+getString(R.string.status)+" ";
		    	statusString = jobidStatus + statusString;
	    	}
	    	
			tvJobStatus.setText(statusString);
		}
	}
	
	private void setDriverBadge()
	{
		// Badge, photo and "your driver" label appear only for accepted, arrived and
		// passenger-on-board jobs; a null job or status hides them.
		if(job==null || job.jobStatus==null || 
		  (!(job.jobStatus.status==SeldalioDefs.STATUS_ACCEPTED || job.jobStatus.status==SeldalioDefs.STATUS_ARRIVED || job.jobStatus.status==SeldalioDefs.STATUS_POB)) )
		{
			tvDriverBadge.setVisibility(View.GONE);
			ivDriver.setVisibility(View.GONE);
			tvYourDriver.setVisibility(View.GONE);
		}
		else
		{
			// The badge text is left unchanged when the badge is blank, but the view is hidden in
			// that case.
			boolean hasBadge = job.jobStatus.driverBadge!=null && job.jobStatus.driverBadge.length()>0;
			tvDriverBadge.setVisibility((hasBadge)?View.VISIBLE:View.GONE);
			tvYourDriver.setVisibility(View.VISIBLE);
			ivDriver.setVisibility(View.VISIBLE);
			String drBadge = job.jobStatus.driverBadge;
			if(drBadge!=null && drBadge.length()>0)
			{
				tvDriverBadge.setText(getString(R.string.driver_badge_num)+": "+drBadge);
			}
		}
	}
	
	/**
	 * Returns to the main activity on its previous-bookings page through the SET_FRAG extra.
	 * FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing instance of it in the task.
	 */
	private void finishAndRefresh()
	{
	    System.gc();
		Intent i = new Intent(getApplicationContext(), SeldalioSharedActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
		startActivity(i);
	}
	
	/**
	 * Same navigation as finishAndRefresh, but opens the home page; onCreate uses it when there is
	 * no current job.
	 */
	private void gotoHome()
	{
		Intent i = new Intent(getApplicationContext(), SeldalioSharedActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_HOME);
		startActivity(i);
	}

	/**
	 * Installs the failure-counting tile provider, and on wifi asks the tiles overlay to keep 9
	 * extra tiles in its cache. If the provider cannot be set up, the map falls back to the MAPNIK
	 * source with its default provider.
	 */
	private void setTileSource(ITileSource pTileSource)
	{
	    try
	    {
	        MyMapTileProviderBasic mapTileProviderBasic = new MyMapTileProviderBasic(this, pTileSource);
	        mapView.setTileProvider(mapTileProviderBasic);
	        if(SeldalioSharedApplication.getInstance().isWifiConnected())
            {
                mapView.getOverlayManager().getTilesOverlay().setOvershootTileCache(9);
            }
	    }
	    catch(Exception e)
	    {
	        mapView.setTileSource(TileSourceFactory.MAPNIK);
	    }
	}
	
	/**
	 * Builds the map and the job markers once the activity is running. The user agent is set
	 * before the tile source so that tile requests carry the application name.
	 */
	private void init()
	{
	    Drawable locDrawable = getResources().getDrawable(R.drawable.location);	    
	    trackOverlay = new TrackOverlay(locDrawable, new DefaultResourceProxyImpl(this));
        
        mapView = (OSMMapView)findViewById(R.id.mapviewGpsTrack);
        
        mapView.setTilesScaledToDpi(true);
        OpenStreetMapTileProviderConstants.setUserAgentValue(getString(R.string.app_name)+" Android");
        setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
        mapView.setMultiTouchControls(true);
        mapView.setVisibility(View.VISIBLE);
        mapView.setZoom(DEFAULT_ZOOM);
        
		// This is the map's own overlay list, so the clear and add calls in onTaskComplete change
		// what the map draws.
		overlays = mapView.getOverlays();
		if(job!=null)
        {
		    boolean addVT = false;
			// Only accepted, arrived and passenger-on-board jobs get a vehicle pin and vehicle
			// text at start-up.
			if(job.jobStatus.status==SeldalioDefs.STATUS_ACCEPTED || job.jobStatus.status==SeldalioDefs.STATUS_ARRIVED || job.jobStatus.status==SeldalioDefs.STATUS_POB)
			    addVT = true;
			
            updateStatusText(false);
            trackOverlay.setAddress(job);
            if(addVT)
            {
                trackOverlay.setVehStatus(job.jobStatus);
                
                tvVehInfo.setText(job.jobStatus.vehicle);
                if(job.jobStatus.vehicleReg!=null && job.jobStatus.vehicleReg.length()>0)
                {
                    tvVehReg.setText(job.jobStatus.vehicleReg);
                    tvVehReg.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                tvVehInfo.setVisibility(View.GONE);
                tvVehReg.setVisibility(View.GONE);
            }
            overlays.add(trackOverlay);
            zoomAndCenter();
        }
        
		try
		{
			// Predicted routes win over Directions routes. A route already on the job is decoded
			// now. Otherwise decoding waits for the first refresh that returns one, and when
			// opened with the FROM_BOOKED extra that refresh is started after 100 ms.
			if(SeldalioSharedApplication.getInstance().showPredictedRoute())
			{
				drawRoutes = true;
				if(job.isPredictedRouteAvailable())
				{
					updatePointsInRefresh = false;
					decodeJobRoutePoints();
				}
				else
				{
					updatePointsInRefresh = true;
					if(this.getIntent().getBooleanExtra("FROM_BOOKED", false))
					{
						new Handler().postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								refreshStatus();
							}
						},100);
					}
				}
			}
			else if(getString(R.string.draw_route).equals("1"))
			{
				if((job.vias.getCount()-2)<=8)
				{
					drawRoutes = true;
					new RouteDownloader().execute();
				}
			}
		}
		catch(Exception e){}
	}
	
	/**
	 * Sends one JobStatus request for the current job. A stale dialog is cancelled first, and the
	 * call does nothing while a request is pending or when there is no job.
	 */
	private void refreshStatus()
	{
	    try
	    {
        	if(alertDialogJobStatus!=null)
            {
	            alertDialogJobStatus.cancel();
	            alertDialogJobStatus = null;
            }
	    }
	    catch(Exception e){}
	    
		if(job!=null && !refreshInProgress)
		{
		    System.gc();
			refreshInProgress = true;
			tvJobStatus.clearAnimation();
			updateStatusText(true);
			tvJobStatus.startAnimation(blinkAnim);
			JobStatus js = new JobStatus();
			
			ArrayList<Integer> jid = new ArrayList<Integer>();
			jid.add(job.jobid);
			js.req.job = jid;
			
			// The route is asked for only while the job has none, so later refreshes keep replies
			// small and onTaskComplete copies the known route across.
			if(SeldalioSharedApplication.getInstance().showPredictedRoute())
			{
				List<Integer> route = new ArrayList<Integer>();
				if(!job.isPredictedRouteAvailable())
				{
					route.add(job.jobid);
					js.req.route = route;
				}
			}
			
			new JsonReqRespHandler(this).sendJSON(this, js, false,null);
		}
	}
	
	/**
	 * Fits the map to the bounding box of every pin in trackOverlay, vehicle included, and first
	 * centres on the midpoint of their extremes.
	 */
	private void zoomAndCenter() 
	{
	    BoundingBoxE6 bb = BoundingBoxE6.fromGeoPoints(trackOverlay.getOverlayGeoPoints());
	    GeoPoint center = trackOverlay.getCenterPoint();
	    mapView.setCenter(center);
	    mapView.zoomToBoundingBox(bb, true);
	}
	
    @Override 
    protected void onCreate(Bundle icicle)
	{
        // Binds the views and listeners, loads the current job, sets driver details, builds the
        // blink animation and Track Me visibility, and defers the map set-up to init.
        super.onCreate(icicle);
		
        setContentView(R.layout.track);
        buttonRefresh = (Button)findViewById(R.id.buttonGpsTrackRefresh);
        buttonRefresh.setOnClickListener(this);
        tvJobStatus = (TextView)findViewById(R.id.textViewTrackJobStatus);
        tvVehInfo = (TextView)findViewById(R.id.textViewTrackVehInfo);
		viewSaveCancelTrack = (SeldalioSharedSaveCancelView)findViewById(R.id.viewSaveCancelTrack);
		
        tvDriverBadge = (TextView)findViewById(R.id.textViewTrackVehDriverBadge);
        ivDriver = (ImageView)findViewById(R.id.imageViewTrackVehDriver);
 		ibCallDriver = (ImageButton)findViewById(R.id.imageButtonTrackVehCallDriver);
		ibCallDriver.setOnClickListener(this);
 		ibSMSDriver = (ImageButton)findViewById(R.id.imageButtonTrackVehSMSDriver);
		ibSMSDriver.setOnClickListener(this);
 		ibSendSMS = (ImageButton)findViewById(R.id.imageButtonTrackVehSMSSend);
		ibSendSMS.setOnClickListener(this);
		tvYourDriver = (TextView)findViewById(R.id.textViewTrackYourDriver);
	    editSmsText = (EditText)findViewById(R.id.editTextTrackVehSMSMsg);
		linTrackVehCallSMSDriver = (LinearLayout)findViewById(R.id.linTrackVehCallSMSDriver);
		linTrackVehSMSText = (LinearLayout)findViewById(R.id.linTrackVehSMSText);
		linTrackVehSMSText.setVisibility(View.GONE);
		
		relLayTrackInfo = (SeldalioSharedRelativeLayout)findViewById(R.id.relLayTrackInfo);
		relLayTrackInfo.setVisibility(View.GONE);
		
		// Enter and exit animations are handed to the info panel, which uses them when it shows
		// and hides.
		animIn = AnimationUtils.loadAnimation(this, R.anim.zoom_enter);
        animOut = AnimationUtils.loadAnimation(this, R.anim.slidedown);
        relLayTrackInfo.setAnimation(animIn, animOut);
        
        tvVehReg = (TextView)findViewById(R.id.TextViewTrackRegNo);
        tvVehReg.setVisibility(View.GONE);
        
        ibCloseInfo = (ImageButton)findViewById(R.id.imageButtonTrackInfoClose);
        ibCloseInfo.setOnClickListener(this);
        
        ibShowInfo = (ImageButton)findViewById(R.id.ImageButtonTrackShowInfo);
        ibShowInfo.setOnClickListener(this);
        
		job = SeldalioSharedApplication.getInstance().currentJob();
		// gotoHome does not return here; the try below then fails on the null job and calls
		// gotoHome again via the catch; the Track Me check below skips a null job.
		if(job==null)
		{
			gotoHome();
		}
		
		try
		{
			// Call and SMS need a non-empty driver phone and telephony support on the device.
			canCallOrSms = (job.jobStatus.driverPhone!=null && job.jobStatus.driverPhone.length()>0 && SeldalioSharedApplication.getInstance().isTelephonySupported()); 
			linTrackVehCallSMSDriver.setVisibility((canCallOrSms)?View.VISIBLE:View.GONE);
			isDriverImgDownloaded = false;
			setDriverBadge();
			if(job.jobStatus!=null && job.jobStatus.driverImage!=null)
				getDriverImage(job.jobStatus.driverImage);
		}
		catch(Exception e)
		{
			LOG.e("Booker","TrackJob oncreate exception "+e.getMessage());
			gotoHome();
		}
		viewSaveCancelTrack.SetSubTitile(getString(R.string.track_job));
		viewSaveCancelTrack.SetClickListener(this);
	    
        // Each fade lasts 250 ms. The set repeats without end and keeps its last frame, so only
        // clearAnimation in refreshStatus or onTaskComplete stops the blinking.
        fadeIn.setDuration(ANIM_DURATION);
        fadeOut.setDuration(ANIM_DURATION);
        blinkAnim.addAnimation(fadeOut);
        blinkAnim.setStartOffset(ANIM_DURATION);
        blinkAnim.addAnimation(fadeIn);
        blinkAnim.setFillAfter(true);
        blinkAnim.setRepeatCount(Animation.INFINITE);
        blinkAnim.setRepeatMode(Animation.RESTART);

        // Posted runnables run only after onCreate returns, so everything init triggers, including
        // refreshStatus and blinkAnim, finds the fields set later in onCreate ready.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                init();
            }
        }, 200);
        
        TextView tvCopy = (TextView) findViewById(R.id.tvTrackOsmCopy);
        tvCopy.setTextColor(getResources().getColor(android.R.color.black));
        tvCopy.setText("\u00A9 OpenStreetMap contributors");
        animShowSmsEdit = AnimationUtils.loadAnimation(this, R.anim.growfrommiddle);
        animHideSmsEdit = AnimationUtils.loadAnimation(this, R.anim.shrinktomiddle);
        
        // The SMS row is set GONE only when the shrink ends, so the animation stays visible and
        // the layout then collapses.
        animHideSmsEdit.setAnimationListener(new Animation.AnimationListener()
        {
            
            @Override
            public void onAnimationStart(Animation animation) {}
            
            @Override
            public void onAnimationRepeat(Animation animation) {}
            
            @Override
            public void onAnimationEnd(Animation animation)
            {
                linTrackVehSMSText.setVisibility(View.GONE);
            }
        });
        
        checkTrackAutoRefresh = (CheckBox)findViewById(R.id.checkBoxTrackAutoRefresh);
        checkTrackAutoRefresh.setOnClickListener(this);
        buttonTrackMe = (Button)findViewById(R.id.buttonTrackTrackMe);
        buttonTrackMe.setOnClickListener(this);
        
        // Initial Track Me state mirrors onTaskComplete: shown only when the setting allows it,
        // the per-job count is below 2 and the job is accepted, arrived or passenger-on-board.
        if(job!=null && SeldalioSharedApplication.getInstance().showTrackMeButton())
        {
            if(job.trackMeCount<TRACKME_MAX_COUNT)
            {
                if(job.jobStatus.status==SeldalioDefs.STATUS_ACCEPTED || job.jobStatus.status==SeldalioDefs.STATUS_ARRIVED || job.jobStatus.status==SeldalioDefs.STATUS_POB)
                {
                    buttonTrackMe.setVisibility(View.VISIBLE);
                    ibShowInfo.setVisibility(View.VISIBLE);
                }
                else
                {
                    buttonTrackMe.setVisibility(View.GONE);
                    ibShowInfo.setVisibility(View.GONE);
                }
            }
            else
            {
                buttonTrackMe.setVisibility(View.GONE);
            }
        }
        else
        {
            buttonTrackMe.setVisibility(View.GONE);
        }
	}

    /**
     * Removes spaces and hyphens from the driver phone and asks for confirmation; OK starts
     * ACTION_CALL, which dials at once rather than opening the dialer. A blank number shows
     * nothing, and a null phone ends in the catch and is only logged.
     */
    private void callDriver()
	{
		try
		{
			if(job!=null && job.jobStatus!=null)
			{
				String phoneNum = job.jobStatus.driverPhone.replaceAll(" ","").replaceAll("-","").trim();
				if(phoneNum.length()>0)
				{
					AlertDialog.Builder ad = new AlertDialog.Builder(this);
					ad.setMessage(R.string.call_driver);
					ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
					    @Override
					    public void onClick(DialogInterface dialog, int which) 
					    {
					    	 Intent call = new Intent(Intent.ACTION_CALL);
					         call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
					         String tel = "tel:" +phoneNum;
					         call.setData(Uri.parse(tel));
					         startActivity(call);
					    }
					});
					ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
					    {
							dialog.cancel();
					    }
					});
					AlertDialog alert = ad.create();
					alert.show();
				}
			}
		}
		catch(Exception e)
		{
			LOG.e("BOOKER","callDriver error"+e.getMessage());
		}
	}
    
    /**
     * Sends the typed text straight through SmsManager, without opening a messaging app; nothing
     * is sent when the number or the text is empty. Any failure is only logged.
     */
    private void sendSMSDriver()
	{
		try
		{
			if(job!=null && job.jobStatus!=null)
			{
				String phoneNum = job.jobStatus.driverPhone.replaceAll(" ","").replaceAll("-","").trim();
				String smsText = editSmsText.getText().toString();
				if(phoneNum.length()>0 && smsText.length()>0)
				{
				    SmsManager.getDefault().sendTextMessage(phoneNum, null, smsText, null, null);
				}
			}
		}
		catch(Exception e)
		{
			LOG.e("BOOKER","callDriver error"+e.getMessage());
		}
	}
    
    
    /**
     * Created at field initialisation on the UI thread, so the refresh ticks run on the main
     * thread and can touch views.
     */
    Handler timerHandler = new Handler();
    
    /**
     * Each tick refreshes and then schedules the next one, choosing the interval again each time,
     * so a change between wifi and mobile takes effect on the next tick. A tick during a pending
     * request sends nothing but keeps the chain going.
     */
    Runnable timerRunnable = new Runnable() 
    {
        @Override
        public void run()
        {
            int interval = AUTO_REFRESH_INTERVAL_SLOW_CONN_MILLI; // 30 sec default
            boolean wifi = SeldalioSharedApplication.getInstance().isWifiConnected();
            if(wifi)
                interval = AUTO_REFRESH_INTERVAL_FAST_CONN_MILLI; // 15 sec for wifi
            
            LOG.i("BOOKER", "auto refreshing. Interval : "+interval);
            refreshStatus();
            timerHandler.postDelayed(this,interval);
        }
    };
    
    /**
     * Showing grows the checkbox in and schedules a hide after 3000 ms. This happens only if it
     * was not already visible, so repeated refresh taps do not stack hide timers. Hiding sets GONE
     * only when the shrink animation ends.
     */
    private void showAutoRefreshCheckbox(boolean show)
    {
        if(show)
        {
            if(checkTrackAutoRefresh.getVisibility()!=View.VISIBLE)
            {
                Animation ai = AnimationUtils.loadAnimation(this, R.anim.growfrommiddle);
                checkTrackAutoRefresh.startAnimation(ai);
                checkTrackAutoRefresh.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showAutoRefreshCheckbox(false);
                    }
                }, AUTO_REFRESH_HIDE_DELAY_MILLI);
            }
        }
        else
        {
            Animation ao = AnimationUtils.loadAnimation(this, R.anim.shrinktomiddle);
            ao.setAnimationListener(new Animation.AnimationListener()
            {
                
                @Override
                public void onAnimationStart(Animation animation) {}
                
                @Override
                public void onAnimationRepeat(Animation animation) {}
                
                @Override
                public void onAnimationEnd(Animation animation)
                {
                    checkTrackAutoRefresh.setVisibility(View.GONE);
                }
            });
            
            checkTrackAutoRefresh.startAnimation(ao);
        }
    }
    
    /**
     * Downloads the driver photo from the content base URL plus "driver/" plus the image name on a
     * background thread; the view updates are posted to the UI thread. A failed decode leaves the
     * current image in place.
     */
    private class DriverImageDownloader extends AsyncTask<String, Void, Boolean>
	{
    	@Override
    	protected Boolean doInBackground(final String... params)
    	{
			try 
			{
				String contentUrl = BaseUrlDecider.getInstance().getContentUrl()+"driver/";
				String dm = params[0];
				String url = contentUrl+dm;
				URL u = new URL(url);
				InputStream in = u.openConnection().getInputStream();
				final Bitmap b = BitmapFactory.decodeStream(in);
				in.close();
				if(b!=null)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run() 
						{
							ivDriver.setVisibility(View.VISIBLE);
							tvYourDriver.setVisibility(View.VISIBLE);
							ivDriver.setImageBitmap(b);
							isDriverImgDownloaded = true;
							_driverImage = params[0];
						}
					});
				}
			}
			catch (Exception e) 
			{
				LOG.e("BOOKER","DriverImageDownloader "+e.getMessage());
				return false;
			}
			return true;
    	}
	}
    
    /**
     * A blank name shows the bundled driver drawable. Otherwise the image is downloaded unless the
     * same name, compared without case, was already downloaded successfully.
     */
    private void getDriverImage(String driverImage)
	{
		if(driverImage!=null && driverImage.trim().length()>0)
		{
			if(!isDriverImgDownloaded || !driverImage.equalsIgnoreCase(_driverImage))
			{
				new DriverImageDownloader().execute(driverImage);
			}
		}
		else
		{
			ivDriver.setImageResource(R.drawable.driver);
		}
	}
    
    /**
     * Pin overlay for the job. overlayItemAdd keeps the address items in order (pickup, vias,
     * dropoff), so an index there can be compared with the status's nextStop; vp holds the single
     * vehicle item.
     */
    private class TrackOverlay extends MapLocationOverlay
    {
		OverlayItem vp = null;
        OverlayItem pp = null;
        OverlayItem dp = null;
        /**
         * statusId and nextStop stay -1 until setAddress or setVehStatus supplies them, which
         * leaves out the greying and arrow logic in draw.
         */
        int statusId = -1;
        int nextStop = -1;
        
        private final int FONT_SIZE=20;
        private final int MARGIN=5;
        private final double ARROW_LEN=15.0;

        Drawable vehMark;
        Drawable pupMark;
        Drawable doffMark;
        Drawable viaMark;
        
        Drawable pupMark_grey;
        Drawable doffMark_grey;
        Drawable viaMark_grey;
        
        ArrayList<OverlayItem> overlayItemAdd;
        /**
         * Pin height in pixels, used to place each label box above its pin.
         */
        int markerHeight;
        
		public TrackOverlay(Drawable defaultDrawable, ResourceProxy resourceProxy) 
		{
			super(defaultDrawable, resourceProxy);
			vehMark = getResources().getDrawable(R.drawable.vehicle_pin);
			// The bounds centre the pin horizontally and put its bottom edge on the point, so the
			// tip marks the location; every other marker copies these bounds.
			vehMark.setBounds(-vehMark.getIntrinsicWidth() / 2, -vehMark.getIntrinsicHeight(), vehMark.getIntrinsicWidth() / 2, 0);
			pupMark = getResources().getDrawable(R.drawable.pickip_pin);
			pupMark.setBounds(vehMark.getBounds());
			doffMark = getResources().getDrawable(R.drawable.dropoff_pin);
			doffMark.setBounds(vehMark.getBounds());
			viaMark = getResources().getDrawable(R.drawable.via_pin);
			viaMark.setBounds(vehMark.getBounds());
			
			pupMark_grey = getResources().getDrawable(R.drawable.pickup_pingrey);
			pupMark_grey.setBounds(vehMark.getBounds());
			doffMark_grey = getResources().getDrawable(R.drawable.dropoff_pingrey);
			doffMark_grey.setBounds(vehMark.getBounds());
			viaMark_grey = getResources().getDrawable(R.drawable.via_pingrey);
			viaMark_grey.setBounds(vehMark.getBounds());
			overlayItemAdd = new ArrayList<OverlayItem>();
			
			markerHeight = pupMark.getIntrinsicHeight();
		}

		/**
		 * Draws the pins through the superclass, then on top of them the vehicle-to-next-stop
		 * arrow and the title boxes; nothing is drawn in the shadow pass.
		 */
		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) 
		{
			if(!shadow)
			{
				super.draw(canvas, mapView, shadow);
	            Projection projection = mapView.getProjection();
	            Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	            mPaint.setDither(true);
	            mPaint.setColor(Color.RED);
	            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	            mPaint.setStrokeJoin(Paint.Join.ROUND);
	            mPaint.setStrokeCap(Paint.Cap.ROUND);
	            mPaint.setStrokeWidth(5);
	            
				int size = overlayItemAdd.size();
	            
	            // With the passenger on board, stops before nextStop are greyed. Example: pickup,
	            // two vias and dropoff (size 4) with nextStop 2 grey index 0 (pickup) and index 1
	            // (first via).
	            if(statusId==SeldalioDefs.STATUS_POB && nextStop>0 && nextStop<size)
	            {
	            	for(int i=0;i<nextStop;i++)
	            	{
	            		OverlayItem add = overlayItemAdd.get(i);
	            		if(i==0)
	            		{
	            			add.setMarker(pupMark_grey);
	            		}
	            		else if(i>0 && i<size-1)
	            		{
	            			add.setMarker(viaMark_grey);
	            		}
	            		else if(i==size-1)
	            		{
	            			add.setMarker(doffMark_grey);
	            		}
	            	}
	            }
	            
	            // The arrow runs from the vehicle to the pickup while accepted or arrived. With
	            // the passenger on board it points to the via at nextStop, or to the last item
	            // when nextStop is not a via index.
	            if(vp!=null)
	            {
	            	Path path = new Path();
	            	Point p1 = new Point(); 
	            	Point p2 = new Point();
	            	projection.toPixels(vp.getPoint(), p1);
	            	OverlayItem item = null;
	            	boolean draw = false;
	            	if(statusId==SeldalioDefs.STATUS_ACCEPTED || statusId==SeldalioDefs.STATUS_ARRIVED)
	            	{
	            		item = overlayItemAdd.get(0); 
	            		if(item!=null)
	            		{
	            			projection.toPixels(item.getPoint(), p2);
	            			draw = true;
	            		}
	            	}
	            	else if(statusId==SeldalioDefs.STATUS_POB)
	            	{
	            		if(nextStop>0 && nextStop<overlayItemAdd.size()-1)
	            			item = overlayItemAdd.get(nextStop); 
	            		else
	            			item = overlayItemAdd.get(overlayItemAdd.size()-1); 
	            		
	            		if(item!=null)
	            		{
	            			projection.toPixels(item.getPoint(), p2);
	            			draw = true;
	            		}
	            	}
	            	
	            	if(draw && !drawRoutes)
	            	{
		            	// Both ends are pulled in by 10% of the distance, so the line does not
		            	// cover the pins. Example: p1 (0,0) and p2 (100,0) give a line from (10,0)
		            	// to (90,0).
		            	int xdiff = p2.x-p1.x;
		            	int ydiff = p2.y-p1.y;
		            	
		            	Point p11 = new Point((int)(p1.x+(xdiff*0.1)),(int)(p1.y+(ydiff*0.1)));
		            	Point p21 = new Point((int)(p2.x-(xdiff*0.1)),(int)(p2.y-(ydiff*0.1)));
		            	path.moveTo(p11.x, p11.y);
		            	path.lineTo(p21.x , p21.y);
		            	
		            	canvas.drawPath(path, mPaint);
		         
		            	// draw the arrows
		            	double slopy = Math.atan2(p11.y - p21.y, p11.x - p21.x);
		            	double cosy = Math.cos(slopy);
		            	double siny = Math.sin(slopy);
		            	path.reset();
		            	path.moveTo(p21.x, p21.y);
		            	path.lineTo((float) (p21.x + (ARROW_LEN * cosy - ARROW_LEN / 2.0 * siny)), (float) (p21.y + (ARROW_LEN * siny + ARROW_LEN / 2.0 * cosy)));
		            	path.moveTo(p21.x, p21.y);
		            	path.lineTo((float) (p21.x + (ARROW_LEN * cosy + ARROW_LEN / 2.0 * siny)), (float) (p21.y - (ARROW_LEN / 2.0 * cosy - ARROW_LEN * siny)));
		            	canvas.drawPath(path, mPaint);
	            	}
	            }
	            
	            // The list used here holds OverlayItems, so it is this overlay's item list, not
	            // the activity's List<Overlay>. Items with empty titles, such as the vehicle pin,
	            // get no label.
	            int osize = overlays.size();
	            for(int i=0;i<osize;i++)
	            {
	            	OverlayItem item = overlays.get(i);
	            	String title = item.getTitle();
	            	if(title==null || title.length()<=0)
	            		continue;
	            	
              	    GeoPoint gp = (GeoPoint)item.getPoint();
	                Point p = new Point();
	                projection.toPixels(gp, p);
	                TextPaint tPaint = new TextPaint();
	                tPaint.setAntiAlias(true);
	                tPaint.setTextSize(FONT_SIZE);
	                Rect rect = new Rect();
	                tPaint.getTextBounds(title, 0, title.length(), rect);
	                rect.inset(-MARGIN,-MARGIN);
	                // The label box, padded by MARGIN, is centred on the pin, and its bottom sits
	                // MARGIN pixels above the pin top.
	                rect.offsetTo(p.x-rect.width()/2,p.y-markerHeight-rect.height()-MARGIN);
	                tPaint.setTextAlign(Paint.Align.CENTER);
	                // mPaint is reused for the translucent black box behind the white text; the
	                // arrow has already been drawn by this point.
	                mPaint.setARGB(130, 0, 0, 0);
	                tPaint.setARGB(255, 255, 255, 255);
	                canvas.drawRect(new RectF(rect), mPaint);
	                canvas.drawText(title, rect.left+rect.width()/2 + 2, rect.bottom - MARGIN, tPaint);
	            }
			}
		}
		
		/**
		 * Finds the extremes of all pin coordinates in microdegrees and returns their midpoint.
		 * The edges start at the opposite limits so that the first point sets each one. Example:
		 * latitudes 51500000 and 51700000 give a centre latitude of 51600000.
		 */
		public GeoPoint getCenterPoint() 
		{   
			int northEdge = -90000000; 
			int southEdge = 90000000; 
			int eastEdge = -180000000; 
			int westEdge = 180000000; 

			for(int i = 0; i < this.size();i++)
		    {  
				GeoPoint geoPoint = (GeoPoint)createItem(i).getPoint();
		        if(geoPoint.getLatitudeE6() > northEdge) 
		        	northEdge = geoPoint.getLatitudeE6(); 
		        if(geoPoint.getLatitudeE6() < southEdge) 
		        	southEdge = geoPoint.getLatitudeE6(); 
		        if(geoPoint.getLongitudeE6() > eastEdge)
		        	eastEdge = geoPoint.getLongitudeE6(); 
		        if(geoPoint.getLongitudeE6() < westEdge) 
		        	westEdge = geoPoint.getLongitudeE6(); 
		    }

		    GeoPoint center = new GeoPoint((northEdge + southEdge)/2, (westEdge + eastEdge)/2);
		    return (center);
		}
		
		/**
		 * Drops the vehicle item, if any, so the next setVehStatus adds exactly one.
		 */
		public void removeVehMarker()
		{
			if(vp!=null)
			{
				remove(vp);
				vp = null;
			}
		}
		
		/**
		 * Adds the pickup, via and dropoff pins once, from init. Pickup is grey once nextStop is
		 * past 0, and via i is grey when nextStop is greater than i; the dropoff always starts in
		 * colour.
		 */
		public void setAddress(Job job)
		{
			if(job!=null)
			{
				if(job.jobStatus!=null)
					nextStop = job.jobStatus.nextStop;
				
				if(job.pickup!=null && job.pickup.isValid())
				{
					pp = toOverlayItem(job.pickup.latitude, job.pickup.longitude, getString(R.string.pickup));
					pp.setMarker(nextStop>0?pupMark_grey:pupMark);
					overlayItemAdd.add(pp);
					addOverlay(pp);
				}
				
				try
				{
					if(job.vias!=null)
					{
						// The vias list includes pickup and dropoff at its ends, so the vias are
						// indexes 1 to count-2. Example: a count of 4 gives labels "Via 1" and
						// "Via 2".
						int vc = job.vias.getCount()-2;
						if(vc>0)
						{
							String via = getString(R.string.via);
							for(int i=1;i<=vc;i++)
							{
								Address add = job.vias.getAddress(i);
								if(add!=null && add.isValid())
								{
									OverlayItem oi = toOverlayItem(add.latitude, add.longitude, via+" "+i);
									oi.setMarker(nextStop>i?viaMark_grey:viaMark);
									overlayItemAdd.add(oi);
									addOverlay(oi);
								}
							}
						}
					}
				}
				catch (Exception e) 
				{}
					
				if(job.dropoff!=null && job.dropoff.isValid())
				{
					dp = toOverlayItem(job.dropoff.latitude, job.dropoff.longitude, getString(R.string.dropoff));
					dp.setMarker(doffMark);
					overlayItemAdd.add(dp);
					addOverlay(dp);
				}
			}
		}
		
        /**
         * Status positions of exactly 0,0 are treated as missing, and the previous vehicle pin and
         * status id are kept. A null title becomes "", so the vehicle gets no label.
         */
        public void setVehStatus(com.seldalio.common.Status status)
        {
            if(status!=null && (status.latitude!=0 || status.longitude!=0))
            {
            	statusId = status.status;
            	nextStop = status.nextStop;
                removeVehMarker();
                vp = toOverlayItem(status.latitude, status.longitude, null);
                vp.setMarker(vehMark);
                addOverlay(vp);
            }
        }
        
		/**
		 * Converts degrees to the integer microdegrees GeoPoint takes, truncating. Example:
		 * 51.5074 becomes 51507400.
		 */
		private OverlayItem toOverlayItem(double latitude, double longitude, String title)
		{
			GeoPoint gp = new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6));
			return new OverlayItem((title==null)?"":title, "", gp);
		}
    }
    
    
    //------------- predicted route ----------------
    
	@Override
	public void onLocationChanged(double latitude, double longitude, int precision, boolean lastKnownLocation)
	{
	}
    
    /**
     * Rebuilds routePoints from the job's predicted route: a start at the pickup, then one point
     * per pair of integers, then the dropoff if it is valid. Each pair is subtracted from the
     * previous point after dividing by the status precision, which defaults to 100000. Example:
     * pickup (51.5, 0.0) and the pair (-100, 50) give (51.501, -0.0005).
     */
    private void decodeJobRoutePoints()
    {
    	List<Integer> route = job.getPredictedRoute();
    	routePoints = new ArrayList<GeoPoint>();
    	double lastLat = job.pickup.latitude;
    	double lastLng = job.pickup.longitude;
    	GeoPoint gp = new GeoPoint((int)(lastLat*1E6),(int)(lastLng*1E6));
    	routePoints.add(gp);
    	LOG.i("ROUTE","lat="+lastLat+" lng = "+lastLng);
    	int size = route.size();
    	double precision = job.jobStatus.precision;
    	if(precision<=0)
    		precision = 100000.0;
    	for(int i=0;i<size;i=i+2)
    	{
    		double rlat = route.get(i).intValue();
    		double rlng = route.get(i+1).intValue();
    		lastLat = lastLat-rlat/precision;
    		lastLng = lastLng-rlng/precision;
        	LOG.i("ROUTE","lat="+lastLat+" lng = "+lastLng);
        	gp = new GeoPoint((int)(lastLat*1E6),(int)(lastLng*1E6));
        	routePoints.add(gp);
    	}
    	
    	if(job.dropoff!=null && job.dropoff.isValid())
    	{
        	lastLat = job.dropoff.latitude;
        	lastLng = job.dropoff.longitude;
        	gp = new GeoPoint((int)(lastLat*1E6),(int)(lastLng*1E6));
        	routePoints.add(gp);
    	}
    	
    	// Adds the overlay and invalidates, because this method is also called from init, outside
    	// onTaskComplete's own invalidate.
    	addRoutePoints(true);
    }
    
    /**
     * Appends a new PathOverlay on each call, so callers rely on the overlay list having been
     * cleared first. An empty or null routePoints adds nothing.
     */
    private void addRoutePoints(boolean invalidate)
    {
    	if(routePoints!=null && routePoints.size()>0)
    	{
    		int routeColor = getResources().getColor(R.color.route_draw_color);
    		mapView.getOverlays().add(new PathOverlay(routePoints, routeColor, true));
    		if(invalidate)
    			mapView.postInvalidate();
    	}
    }
    
	/**
	 * Draws a list of GeoPoints as one thick translucent polyline, optionally with blue dots at
	 * the first and last point.
	 */
	private class PathOverlay extends Overlay 
	{
		private final List<GeoPoint> points;
		private int pathColor;
		private boolean drawStartEnd;
		
		public PathOverlay(List<GeoPoint> pointToDraw) 
		{
			this(pointToDraw, Color.RED, true);
		}

		public PathOverlay(List<GeoPoint> points, int pathColor, boolean drawStartEnd) 
		{
			super(getApplicationContext());
			this.points = points;
			this.pathColor = pathColor;
			this.drawStartEnd = drawStartEnd;
			setPaintLine();
		}

		private void setPaintLine() 
		{
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(pathColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(12f);
			// setAlpha after setColor replaces the colour's own alpha, so the route is always
			// drawn at alpha 90.
			paint.setAlpha(90);
		}
		
		/**
		 * Works on a copy of the paint, so the route stroke settings are unchanged; the dot is a
		 * filled circle of radius 7 pixels.
		 */
		private void drawOval(Canvas canvas, Paint paint, Point point)
		{
			Paint ovalPaint = new Paint(paint);
			ovalPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			ovalPaint.setStrokeWidth(2);
			ovalPaint.setColor(Color.BLUE);
			ovalPaint.setAlpha(90);

			int _radius = 7;
			RectF oval = new RectF(point.x - _radius, // left
								   point.y - _radius, // top
								   point.x + _radius, // right
								   point.y + _radius); // bottom
			canvas.drawOval(oval, ovalPaint);
		}
		
		Paint paint;

		/**
		 * Points are projected again on every draw, so the line follows pan and zoom. The end
		 * point is set only when there are at least two points.
		 */
		@Override
		protected void draw(Canvas canvas, MapView mapView, boolean shadow) 
		{
			Projection projection = mapView.getProjection();
			if (shadow == false && points != null) 
			{
				Point startPoint = null, endPoint = null;
				Path path = new Path();
				for (int i = 0; i < points.size(); i++) 
				{
					GeoPoint gPointA = points.get(i);
					Point pointA = new Point();
					projection.toPixels(gPointA, pointA);
					if (i == 0) 
					{ // This is your start point
						startPoint = pointA;
						path.moveTo(pointA.x, pointA.y);
					}
					else 
					{
						if (i == points.size() - 1) 
						{
							endPoint = pointA;
						}
						path.lineTo(pointA.x, pointA.y);
					}
				}
				
				if(drawStartEnd)
				{
					if (startPoint != null)
						drawOval(canvas, paint, startPoint);
				
					if (endPoint != null)
						drawOval(canvas, paint, endPoint);
				}
				
				// A single point produces only a moveTo, which leaves the path empty, so only the
				// start dot is drawn.
				if(!path.isEmpty())
					canvas.drawPath(path, paint);
			}
		}
	}

    /**
     * Tile provider that counts tile failures since the last success. After more than 2500 in a
     * row while the network is online, it switches once to the MAPNIK source.
     */
    class MyMapTileProviderBasic extends MapTileProviderBasic
    {
        Integer count = 0;
        boolean switchedToMapnik = false;
        int MAX_FAILURE = 2500;
        public MyMapTileProviderBasic(Context pContext, ITileSource pTileSource) 
        {
            super(pContext, pTileSource);
        }
        
        @Override
        public void mapTileRequestCompleted( MapTileRequestState aState,  Drawable aDrawable) 
        {
           LOG.i("BOOKER","mapTileRequestCompleted");
           // Locks the provider itself, as count is reassigned by count=0 and count++.
           synchronized (this)
           {
               // Any successful tile resets the run of failures.
               count = 0;
           }
           super.mapTileRequestCompleted(aState, aDrawable);
        }
        
        @Override
         public void mapTileRequestFailed( MapTileRequestState aState) 
        {
            synchronized (this)
            {
                count++;
                if(count>MAX_FAILURE && !switchedToMapnik)
                {
                    if(SeldalioSharedApplication.getInstance().isNetworkOnline())
                    {
                        switchedToMapnik = true;
                        // Inside this class the call resolves to the provider's inherited
                        // setTileSource, not the activity method, so the source changes on this
                        // same provider.
                        setTileSource(TileSourceFactory.MAPNIK);
                    }
                }
            }
            LOG.i("BOOKER","mapTileRequestFailed count="+count);
            super.mapTileRequestFailed(aState);
        }
    }
    
    /**
     * Name of the shared-preferences file that caches encoded Directions polylines, keyed by job
     * id as text.
     */
    private String SH_PREF_ROUTES = "ROUTES";
    
    /**
     * Returns "" when nothing is cached for the job, which RouteDownloader treats as a cache miss.
     */
    private String getRoute(int jobid)
    {
    	String route = "";
		SharedPreferences sp = getSharedPreferences(SH_PREF_ROUTES, 0);
		if(sp!=null)
		{
			route = sp.getString(""+jobid, route);
		}
		return route;
    }

    /**
     * commit writes at once; it is called from RouteDownloader's background thread.
     */
    private void setRoute(int jobid, String encRoute)
    {
		SharedPreferences sp = getSharedPreferences(SH_PREF_ROUTES, 0);
		if(sp!=null)
		{
			sp.edit().putString(""+jobid, encRoute).commit();
		}
    }
    
    /**
     * Removes cached routes whose job id is no longer among the active jobs. Keys are parsed as
     * integers, and any exception, such as a non-numeric key, stops the pruning without notice.
     */
    private void updateRouteStore()
    {
    	try
    	{
	    	List<Integer> ajids = JobBookings.getInstance().getActiveJobIds();
	    	
	    	SharedPreferences sp = getSharedPreferences(SH_PREF_ROUTES, 0);
			if(sp!=null)
			{
				Map<String, ?> keys = sp.getAll();
				if(keys!=null)
				{
					for(Map.Entry<String, ?> entry : keys.entrySet()) 
					{
						if(!ajids.contains(Integer.parseInt(entry.getKey())))
						{
					        sp.edit().remove(entry.getKey()).commit();
						}
					}
				}
			}
    	}
    	catch(Exception e){}
    }
    
    
    /**
     * Uses the cached polyline for the job or fetches one from the Directions API and caches it.
     * It then decodes the points and posts the overlay to the UI thread, and finally prunes cached
     * routes of jobs no longer active. Any failure is printed and nothing is drawn.
     */
    private class RouteDownloader extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params) 
		{
			try
			{
				String encodedString = getRoute(job.jobid);
				if(encodedString==null || encodedString.length()==0)
				{
					HttpClient httpclient = new DefaultHttpClient();
				    HttpPost httppost = new HttpPost(makeUrl());			
				    HttpResponse response = httpclient.execute(httppost);
				    InputStream is = response.getEntity().getContent();
				    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
	    			StringBuilder sb = new StringBuilder();
	    			sb.append(reader.readLine() + "\n");
	    			String line="0";
	    			while ((line = reader.readLine()) != null) 
	    			{
	    				sb.append(line + "\n");
	    			}
	    			is.close();
	    			reader.close();
	    			String result = sb.toString();
	    			// Only routes[0].overview_polyline.points is used; a reply with no routes
	    			// throws and ends in the catch, so nothing is cached.
	    			JSONObject jsonObject = new JSONObject(result);
					JSONArray routeArray = jsonObject.getJSONArray("routes");
					JSONObject routes = routeArray.getJSONObject(0);
					JSONObject overviewPolylines = routes.getJSONObject("overview_polyline");
					encodedString = overviewPolylines.getString("points");
					setRoute(job.jobid, encodedString);
				}
				
				routePoints =  decodePoly(encodedString);
				// Called from the background thread; the overlay is added on the UI thread, which
				// also draws and clears the overlays.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						addRoutePoints(true);
					}
				});
				updateRouteStore();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Builds a Directions query from the pickup to the dropoff, with vias 1 to count-2 as
	 * waypoints separated by %7C and no separator after the last. Example: 4 addresses give
	 * "&waypoints=lat1,lng1%7Clat2,lng2".
	 */
	private String makeUrl() 
	{
		StringBuilder urlString = new StringBuilder();
		urlString.append("http://maps.googleapis.com/maps/api/directions/json");
		urlString.append("?origin=");
		urlString.append(""+job.pickup.latitude);
		urlString.append(",");
		urlString.append(""+job.pickup.longitude);
		urlString.append("&destination=");
		urlString.append(""+job.dropoff.latitude);
		urlString.append(",");
		urlString.append(""+job.dropoff.longitude);
		urlString.append("&sensor=false");
		if(job.vias!=null && job.vias.getCount()>2)
		{
			int size = job.vias.getCount();
			urlString.append("&waypoints=");
			for(int i=1;i<size-1;i++)
			{
				urlString.append(""+job.vias.getAddress(i).latitude);
				urlString.append(",");
				urlString.append(""+job.vias.getAddress(i).longitude);
				if(i<size-2)
					urlString.append("%7C");
			}
		}
		return urlString.toString();
	}

	/**
	 * Decodes an encoded polyline. Each value is read as 5-bit groups, lowest first, from
	 * characters offset by 63, and bit 0x20 marks that more groups follow. Values are signed
	 * deltas added to running latitude and longitude in units of 1e-5 degrees. Example: "A@"
	 * decodes to latitude +1 and longitude -1, giving GeoPoint(10, -10) in microdegrees.
	 */
	private List<GeoPoint> decodePoly(String encoded) 
	{
		List<GeoPoint> poly = new ArrayList<GeoPoint>();
		int index = 0;
		int len = encoded.length();
		int lat = 0;
		int lng = 0;

		while (index < len) 
		{
			int b;
			int shift = 0;
			int result = 0;

			do 
			{
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			
			int dlat;
			if ((result & 1) != 0) 
			{
				// The low bit carries the sign: odd results become negative. Example: result 1
				// gives ~0 = -1, and result 3 gives ~1 = -2, while result 2 gives +1.
				dlat = ~(result >> 1);
			} 
			else 
			{
				dlat = (result >> 1);
			}
			lat += dlat;

			shift = 0;
			result = 0;
			do 
			{
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			
			int dlng;
			if ((result & 1) != 0) 
			{
				dlng = ~(result >> 1);
			} 
			else 
			{
				dlng = (result >> 1);
			}
			lng += dlng;

			// Scales from 1e-5 degree units to microdegrees; 1 unit becomes 10.
			GeoPoint p = new GeoPoint((int) (((double) lat/100000.0) * 1E6), (int) (((double) lng/100000.0) * 1E6));
			poly.add(p);
		}

		return poly;
	}
}
