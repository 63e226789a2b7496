/*
 * Polls the server for free vehicles around a centre point and adjusts how often it polls to how
 * fast the last reply came back. start stores the centre and radius and runs a Timer task once a
 * second. Each run counts a tick, and once the count reaches the current speed's value it sends a
 * ShowFree request; otherwise it reports an idle tick to the listener. onTaskComplete rates the
 * round trip and passes the list on, or on an error or offline reply slows polling and reports a
 * tick.
 */
package com.seldalio.seldalioShared;

import android.content.Context;

import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.ShowFree;

import java.util.Timer;
import java.util.TimerTask;

public class SeldalioSharedFreeVehicles implements AsyncTaskCompleteListener {
	/**
	 * Each value is the number of one-second ticks between requests at that speed, and also the
	 * upper bound, in whole seconds, of the round trip that calcLatency maps to that speed.
	 */
	public enum CONNECTION_SPEED {
		UNKNOWN(-1),
		VERY_FAST(2),
		FAST(6),
		MEDIUM(10),
		SLOW(20),
		VERY_SLOW(30);
		
		private int value;
		
		CONNECTION_SPEED(int value) {
			this.value = value;
		}
		
		public int getValue() { return this.value; }
		
		public static int getValue(CONNECTION_SPEED cs) {
			return cs.getValue();
		}
	}

	private Context context;
	private CONNECTION_SPEED latency = CONNECTION_SPEED.MEDIUM;
	boolean isStopped = false;
	/**
	 * Counts timer runs since the last request; canFire resets it to zero each time it sends.
	 */
	private long ticks = 0;
	private double centerLat = 0, centerLng = 0;
	private int radius;
	private IFreeVehiclesListener freeVehiclesListener = null;
	
	public interface IFreeVehiclesListener {
		void OnFreeVehicleTick(boolean isOnline);
		void OnFreeVehicleList(ShowFree.FreeVehicleResponse resp);
	}
	
	private class FreeVehicleTimerTask extends TimerTask {

		@Override
		public void run() {
			if (canFire()) {
				send();
			}
			else {
				freeVehiclesListener.OnFreeVehicleTick(true);
			}
		}
		
	}
	
	final int TICK_INTERVAL = 1;
	FreeVehicleTimerTask timerTask;
	private Timer timer;
	
	public SeldalioSharedFreeVehicles(Context _context, IFreeVehiclesListener freeVehiclesListener) {
		this.context = _context;
		this.freeVehiclesListener = freeVehiclesListener; 
		isStopped = true;
	}
	
	private long startMilli;
	@Override
	public void onTaskComplete(String result) {
		LOG.i("Booker" , "ShowFree :" + result);
		ShowFree sf = new ShowFree();
		Object obj = sf.response(result);
		if ((obj == null) || (sf.isErrorObj(obj))) {
			LOG.i("Booker" , "ShowFree connection error");
			latency = SeldalioSharedApplication.getInstance().isWifiConnected() ? CONNECTION_SPEED.MEDIUM 
																			  : CONNECTION_SPEED.SLOW; 
			freeVehiclesListener.OnFreeVehicleTick(true);
		}
		else if (sf.isOfflineObj(obj)) {
			LOG.i("Booker" , "ShowFree offline");
			latency = CONNECTION_SPEED.VERY_SLOW;
			freeVehiclesListener.OnFreeVehicleTick(false);
		}
		else {
			long endMilli = System.currentTimeMillis();
			// Integer division truncates, so a 2900 ms round trip counts as 2 seconds.
			long diff = (endMilli - startMilli)/1000;
			calcLatency(diff);
			ShowFree.FreeVehicleResponse resp = (ShowFree.FreeVehicleResponse) obj;
			freeVehiclesListener.OnFreeVehicleList(resp);
		}
	}

	/**
	 * Maps a round trip in whole seconds to the first speed whose value it does not exceed: 0 to 2
	 * gives VERY_FAST, 3 to 6 FAST, 7 to 10 MEDIUM, 11 to 20 SLOW, and anything above VERY_SLOW.
	 * For example, 8 seconds gives MEDIUM, so the next request waits 10 ticks.
	 */
	private void calcLatency(long diff) {
		if (diff <= CONNECTION_SPEED.getValue(CONNECTION_SPEED.VERY_FAST)) {
			latency = CONNECTION_SPEED.VERY_FAST;
		}
		else if (diff > CONNECTION_SPEED.getValue(CONNECTION_SPEED.VERY_FAST) && diff <= CONNECTION_SPEED.getValue(CONNECTION_SPEED.FAST)) {
			latency = CONNECTION_SPEED.FAST;
		}
		else if (diff > CONNECTION_SPEED.getValue(CONNECTION_SPEED.FAST) && diff <= CONNECTION_SPEED.getValue(CONNECTION_SPEED.MEDIUM)) {
			latency = CONNECTION_SPEED.MEDIUM;
		}
		else if (diff > CONNECTION_SPEED.getValue(CONNECTION_SPEED.MEDIUM) && diff <= CONNECTION_SPEED.getValue(CONNECTION_SPEED.SLOW)) {
			latency = CONNECTION_SPEED.SLOW;
		}
		else {
			latency = CONNECTION_SPEED.VERY_SLOW;
		}
		
	}
	
	private void send() {
		startMilli = System.currentTimeMillis();
		JsonReqRespHandler jsonHandler = new JsonReqRespHandler(this);
		ShowFree sf = new ShowFree();
		sf.req.latitude = centerLat;
		sf.req.longitude = centerLng;
		sf.req.radius = radius;
		jsonHandler.sendJSON(context, sf, false, null);
	}
	
	public void start(double centerLat, double centerLng, int radius) {
		isStopped = false;
		this.centerLat = centerLat;
		this.centerLng = centerLng;
		this.radius = radius;
		timer = new Timer();
		// Speed used before any reply arrives: FAST (6 ticks) on Wi-Fi, else MEDIUM (10).
		this.latency = SeldalioSharedApplication.getInstance().isWifiConnected() ? CONNECTION_SPEED.FAST
				 : CONNECTION_SPEED.MEDIUM;
		timerTask = new FreeVehicleTimerTask();
		// The first run is immediate and counts as tick 1, so on Wi-Fi the first request goes out
		// on the sixth run, about five seconds after start.
		timer.scheduleAtFixedRate(timerTask, 0, 1000);
	}
	
	public void updateParams(double centerLat, double centerLng, int radius) {
		synchronized (this) {
			this.centerLat = centerLat;
			this.centerLng = centerLng;
			this.radius = radius;
		}
	}
	
	public void stop() {
		isStopped = true;
		if (timer != null) {
			timer.cancel();
			timerTask = null;
			timer = null;
		}
	}
	public boolean isRunning() {
		return !isStopped;
	}
	/**
	 * Increments the tick count and fires only while running and once the count has reached the
	 * latency value; a stopped instance never fires.
	 */
	private boolean canFire() {
		boolean fire = false;
		++ticks;
		
		if (!isStopped && ticks >= latency.getValue()) {
			fire = true;
			ticks = 0;
		}
		
		return fire;
	}

}
