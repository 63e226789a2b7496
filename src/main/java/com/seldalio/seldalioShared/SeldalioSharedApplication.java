/*
 * Acts as the app-wide singleton that holds the server's Hello settings and the booking in
 * progress, and drives the work that follows a sync. SyncServer sends a Hello request.
 * onTaskComplete stores the reply and marks the app synched. When access is OK it starts
 * background downloads of vehicle type images and the address shortcut file. Their versions are
 * kept in a private preferences file, so each is fetched again only when the server version
 * changes. Most getters read straight from the stored reply, so their answers change after every
 * sync; other helpers build the call link, open social pages or the store listing, and rebuild a
 * past job for rebooking.
 */
package com.seldalio.seldalioShared;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.widget.Toast;

import com.seldalio.common.AccountUser;
import com.seldalio.common.AddressShortcut;
import com.seldalio.common.CreditCard;
import com.seldalio.common.References;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.Settings;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.BaseUrlDecider;
import com.seldalio.utils.DeviceUuidFactory;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Hello;
import com.seldalio.verbs.Verb;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Extends Application and also serves as the completion listener for the Hello request sent in
 * SyncServer.
 */
public class SeldalioSharedApplication extends Application
		implements
			AsyncTaskCompleteListener {
	/**
	 * Set by the constructor, so getInstance returns null until the platform has built this
	 * object.
	 */
	private static SeldalioSharedApplication instance;
	/**
	 * Static so the Context that started a sync can be reached when the reply comes back;
	 * onTaskComplete clears it after one call.
	 */
	private static SyncServerListener syncServerListener = null;

	private String deviceGuid;
	/**
	 * A new handler is made for each SyncServer call and kept here.
	 */
	JsonReqRespHandler jsonReq = null;

	private Job currentJob = null;
	/**
	 * Time of the last reply that was not an error; while it is null, isResyncRequired returns
	 * false.
	 */
	Date lastSuccessfulSyncDate = null;
	/**
	 * Replaced on each SyncServer call and again on error or offline replies; the feature getters
	 * all read its resp field.
	 */
	private Hello hello = null;
	/**
	 * Built lazily by needHelpCallLink() and then reused.
	 */
	android.text.Spanned needHelpCallLink = null;
	/**
	 * Set by bookJobAgain and cleared when read by refreshBookings(), so a pending refresh is
	 * reported only once.
	 */
	boolean refreshBookings = false;

	/**
	 * Name of the private preferences file that holds the image version, the shortcut version and
	 * the rating flag.
	 */
	private final String VER_FILE = "version";
	private final String VEH_IMG_VER = "img_ver";
	/**
	 * Subfolder of the app files directory where vehicle images are saved; resolved by
	 * getVTImageFolder.
	 */
	private final String VEH_IMG_FOLDER = "vtimg";

	private final String ADD_SHORTCUT_VER = "asc_ver";
	private final String ADD_SHORTCUT_FOLDER = "addsc";
	/**
	 * Fixed local name for the downloaded shortcut file, whatever name the server uses.
	 */
	private final String ADD_SHORTCUT_FILENAME = "shortcuts.txt";

	private final String SHOW_APP_RATING = "showapp_rate";

	/**
	 * Constant true, so fireLocationListenerBooster always runs its body.
	 */
	private final boolean FIRE_LOC_BOOSTER = true;

	/**
	 * Chosen by getSSLHostVerifier from a string resource.
	 */
	public static enum HOST_VERIFIER {
		ALLOW_ALL, BROWSER_COMPAT, STRICT
	}

	// add boolean value to check if application synched
	// with the server
	private boolean isSynched;
	/**
	 * Whether the booking being built is a return trip; set by bookJobAgain.
	 */
	private boolean returnBooking;

	/**
	 * Replaced as a whole by parseAddressShortcuts; callers read it through getAddressShortcuts.
	 */
	AddressShortcut addShortcuts;

	/**
	 * Implemented by the Context passed to SyncServer; ServerSynched receives the isSynched value
	 * after each reply.
	 */
	public interface SyncServerListener {
		public void ServerSynched(boolean synched);
	}

	/*
	 * get the current object, use this method in the app this is a singlton
	 * class
	 */
	public static SeldalioSharedApplication getInstance() {
		return instance;
	}

	public static void setInstance(SeldalioSharedApplication instance) {
		SeldalioSharedApplication.instance = instance;
	}

	/**
	 * Stores itself as the static instance and creates an empty Hello and shortcut set, so getters
	 * and the synchronized blocks have objects before the first sync.
	 */
	public SeldalioSharedApplication() {
		instance = this;
		isSynched = false;
		returnBooking = false;
		hello = new Hello();
		addShortcuts = new AddressShortcut();
	}

	public void fireLocationListenerBooster() {
		if (FIRE_LOC_BOOSTER) {
			try {
				// for quick gps location capture
				final com.seldalio.utils.MapLocationHelper mlh = new com.seldalio.utils.MapLocationHelper(
						getApplicationContext(),
						new com.seldalio.utils.MapLocationHelper.LocationChangedListener() {

							@Override
							public void onLocationChanged(double latitude,
									double longitude, int precision,
									boolean lastKnownLocation) {
								// do nothing
							}

						});
				mlh.init();
				final android.os.Handler handler = new android.os.Handler();
				// The Handler posts to the looper of the calling thread (the main thread when
				// called from onCreate) and stops the helper after the GPS timeout. Any failure
				// during setup is swallowed so start-up continues.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mlh.stop();
					}
				}, SeldalioDefs.GPS_SEARCH_TIMEOUT_INTERVAL_MILLISECS);

			} catch (Exception e) {

			}
		}
	}

	public boolean showPredictedRoute() {
		return hello.resp.route;
	}

	public boolean buddyArriveText() {
		return hello.resp.buddyArriveText;
	}

	public boolean buddyCompleteText() {
		return hello.resp.buddyCompleteText;
	}

	public int activeJobLimit() {
		return hello.resp.activeJobLimit;
	}

	public Job currentJob() {
		return currentJob;
	}

	/**
	 * Falls back to the bundled phone_num resource when the server sends no number or only blanks.
	 */
	public String customerPhoneNumber() {
		String phoneNum = hello.resp.phone;
		if (phoneNum == null || phoneNum.trim().length() == 0) {
			phoneNum = getString(R.string.phone_num);
		}
		return phoneNum;
	}

	public String getDeviceGuid() {
		return deviceGuid;
	}

	public List<References> getReferences() {
		return hello.resp.references;
	}

	public java.util.ArrayList<String> getVehicleTypes() {
		final ArrayList<String> vt = new ArrayList<String>(
				hello.resp.vehicleTypes);
		// Index 0 is the any-vehicle label, so positions here line up with getVehicleImages(true)
		// and getVehicleTypeImage(int).
		vt.add(0, getString(R.string.any_vehicle));
		return vt;
	}

	/**
	 * Maps the host_name_verifier resource: "1" gives BROWSER_COMPAT and "2" gives STRICT. Any
	 * other value, or a failed lookup, gives ALLOW_ALL.
	 */
	public HOST_VERIFIER getSSLHostVerifier() {
		HOST_VERIFIER verifier = null;
		HOST_VERIFIER result = HOST_VERIFIER.ALLOW_ALL;
		try {
			String hnv = getString(R.string.host_name_verifier);
			if (hnv.equalsIgnoreCase("1"))
				verifier = HOST_VERIFIER.BROWSER_COMPAT;
			else if (hnv.equalsIgnoreCase("2"))
				verifier = HOST_VERIFIER.STRICT;
			// default = V_ALLOW_ALL
			result = (verifier != null ? verifier : HOST_VERIFIER.ALLOW_ALL);
		} catch (Exception e) {
			result = HOST_VERIFIER.ALLOW_ALL;
			// do nothing load default = V_ALLOW_ALL
		}
		return result;
	}

	public java.util.ArrayList<String> getVehicleImages(boolean anyVehicle) {
		ArrayList<String> list = null;
		// Returns null when the server sent no image list. With anyVehicle true the label plus
		// ".png" goes first, e.g. [a.png, b.png] becomes [label.png, a.png, b.png].
		if (hello.resp.vehicleImages != null) {
			list = new ArrayList<String>(hello.resp.vehicleImages);
			if (anyVehicle)
				list.add(0, getString(R.string.any_vehicle) + ".png");
		}
		return list;
	}

	public boolean needToShowAppRating() {
		try {
			SharedPreferences prefs = getSharedPreferences(VER_FILE,
					Context.MODE_PRIVATE);
			// The flag defaults to true until showAppRating clears it. The prompt is due only when
			// there is more than one active job or more than one non-active job; any failure
			// answers false.
			boolean showRating = prefs.getBoolean(SHOW_APP_RATING, true);
			return (showRating && (JobBookings.getInstance().getActiveJobsCount() > 1
					|| JobBookings.getInstance().getNonActiveJobs().size() > 1));
		} catch (Exception e) {
			return false;
		}
	}

	private void resetShowAppRating() {
		try {
			SharedPreferences prefs = getSharedPreferences(VER_FILE,
					Context.MODE_PRIVATE);
			prefs.edit().putBoolean(SHOW_APP_RATING, false).commit();
		} catch (Exception e) {
		}
	}

	public void showAppRating() {
		try {
			// The market scheme targets the store app; the web URL is the fallback when no
			// activity handles the first intent.
			Uri uri_m = Uri.parse("market://details?id=" + this.getPackageName());
			Uri uri_p = Uri.parse("http://play.google.com/store/apps/details?id="
					+ getPackageName());
			Intent rate = new Intent(Intent.ACTION_VIEW, uri_m);
			// Needed because startActivity is called from the application context rather than from
			// an activity.
			rate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {

				startActivity(rate);
				// The flag is cleared only after an activity has started, so a failed launch
				// leaves the prompt due.
				resetShowAppRating();
			} catch (Exception e) {
				Intent rate2 = new Intent(Intent.ACTION_VIEW, uri_p);
				rate2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(rate2);
				resetShowAppRating();
			}

		} catch (Exception e) {
		}
	}

	boolean needToDownloadVTImages() {
		boolean result = true;
		try {
			SharedPreferences prefs = getSharedPreferences(VER_FILE,
					Context.MODE_PRIVATE);
			String imgVer = prefs.getString(VEH_IMG_VER, "");
			// Any difference from the stored version, ignoring case, means a download; e.g. stored
			// "" and server "3" gives true. If the server version is null, the comparison throws
			// and result stays true.
			result = hello.resp.vehicleImageVersion
					.compareToIgnoreCase(imgVer) != 0;
		} catch (Exception e) {

		}
		return result;
	}

	boolean needToDownloadAddShortcuts() {
		boolean result = false;
		try {

			SharedPreferences prefs = getSharedPreferences(VER_FILE,
					Context.MODE_PRIVATE);
			String addSVer = prefs.getString(ADD_SHORTCUT_VER, "");
			// When the server has no shortcut file, the stored version is reset to "" and result
			// stays false. A file published later with any non-empty version is then downloaded.
			if (!isAddShortcutsRemovedOrNotExists()) {
				LOG.i("BOOKER", "address shortcut file exists cur Ver= "
						+ addSVer);
				result = hello.resp.addressShortcutVersion.compareToIgnoreCase(addSVer) != 0;
			} else {
				saveAddShortcutVersion("");
			}
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * True when either the server filename or the version is null or blank; both are needed to
	 * fetch the file and track it.
	 */
	boolean isAddShortcutsRemovedOrNotExists() {
		return hello.resp.addressShortcutFilename == null
				|| hello.resp.addressShortcutFilename.trim().length() == 0
				|| hello.resp.addressShortcutVersion == null
				|| hello.resp.addressShortcutVersion.trim().length() == 0;
	}

	/**
	 * async task for downloading vt images from server
	 */
	private void downloadVTImages() {
		try {
			// The download runs in a background AsyncTask; the version is saved only in its
			// onPostExecute.
			if (needToDownloadVTImages()) {
				new ImageDownloader().execute();
			}
		} catch (Exception e) {
			LOG.i("BOOKER", "downloadAndSaveVTImages " + e.getMessage());
		}
	}

	public String addressShortcutFilename() {
		return hello.resp.addressShortcutFilename;
	}

	private void downloadAddShortcuts() {
		try {
			if (needToDownloadAddShortcuts()) {
				LOG.i("BOOKER", "Downloading new shortcut files");
				new AddShortcutsDownloader().execute();
			} else {
				LOG.i("BOOKER", "No need to download shortcut files");
				// With no new version, the copy already on disk is parsed, so shortcuts survive
				// restarts without a download.
				parseAddressShortcuts();
			}
		} catch (Exception e) {
			LOG.i("BOOKER", "downloadAddShortcuts " + e.getMessage());
		}
	}

	private void saveVTImageVersion() {
		try {
			// A null version is not stored; the old value stays, so the next sync compares again.
			if (hello.resp.vehicleImageVersion != null) {
				SharedPreferences prefs = getSharedPreferences(VER_FILE,
						Context.MODE_PRIVATE);
				prefs.edit()
						.putString(VEH_IMG_VER, hello.resp.vehicleImageVersion)
						.commit();
			} else {
				LOG.i("BOOKER", "saveVTImageVersion NULL version string");
			}
		} catch (Exception e) {
			LOG.i("BOOKER", "saveVTImageVersion " + e.getMessage());
		}
	}

	private void saveAddShortcutVersion(String addressShortcutVersion) {
		try {
			// Null is stored as "", so the stored string read back for comparison is never null.
			if (addressShortcutVersion == null)
				addressShortcutVersion = "";
			SharedPreferences prefs = getSharedPreferences(VER_FILE,
					Context.MODE_PRIVATE);
			prefs.edit().putString(ADD_SHORTCUT_VER, addressShortcutVersion)
					.commit();
		} catch (Exception e) {
			LOG.i("BOOKER",
					"saveVTImageVersion error " + e.getMessage());
		}
	}

	private void parseAddressShortcuts() {
		if (this.isAddShortcutsRemovedOrNotExists()) {
			synchronized (addShortcuts) {
				// With no shortcut file on the server the set is emptied, even if an old file
				// remains on disk.
				addShortcuts = new AddressShortcut();
			}
		} else {
			String shortcutFileName = getAddShortcutFolder() + "/"
					+ ADD_SHORTCUT_FILENAME;
			try {
				// If the file is missing, the current set is kept unchanged.
				if (new File(shortcutFileName).exists()) {
					LOG.i("BOOKER", "parsing address shortcut "
							+ shortcutFileName);
					FileInputStream fin = new FileInputStream(shortcutFileName);
					BufferedReader br = new BufferedReader(
							new InputStreamReader(fin));
					StringBuilder sb = new StringBuilder();
					String line;
					// Lines are joined with their line breaks dropped, matching how
					// AddShortcutsDownloader wrote the file.
					while (true) {
						line = br.readLine();
						if (line == null)
							break;
						sb.append(line);
					}
					br.close();

					synchronized (addShortcuts) {
						addShortcuts = new AddressShortcut();
						// Gson builds the set from the joined JSON text. A parse error is logged
						// below and leaves the empty set from the line above.
						addShortcuts = new com.google.gson.Gson().fromJson(
								sb.toString(), AddressShortcut.class);
					}
				}
			} catch (Exception e) {
				LOG.i("BOOKER", "parseAddressShortcuts error " + e.getMessage());
			}
		}
	}

	public AddressShortcut getAddressShortcuts() {
		// Locks on the current object only; parseAddressShortcuts may swap in a new one at any
		// time.
		synchronized (addShortcuts) {
			return addShortcuts;
		}
	}

	public Bitmap getVehicleTypeImage(int index) {
		Bitmap vt = null;
		List<String> vtimgs = getVehicleImages(true);
		String vtimg = null;
		// An index out of range, or a null list, leaves vtimg null, and the String overload then
		// returns the default image.
		try {
			if (vtimgs != null) {
				vtimg = vtimgs.get(index);
			}
		} catch (Exception e) {
			// do nothing
		}
		vt = getVehicleTypeImage(vtimg);
		return vt;
	}

	public Bitmap getVehicleTypeImage(String vehicleType) {
		Bitmap vt = null;
		// The any_vehicle drawable is both the fallback and the size every returned image is
		// scaled to.
		Bitmap def = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.any_vehicle);
		if (vehicleType != null) {
			int length = vehicleType.length();
			try {
				if (length > 0) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inDither = false;
					opts.inPurgeable = true;
					String vtfolder = getVTImageFolder();
					String fs = vtfolder + "/" + vehicleType;
					File f = new File(fs);
					// The exact name is tried first. The isInFolder check refuses names such as
					// "../x" that resolve outside the image folder.
					if (isInFolder(vtfolder, fs) && f.exists()) {
						vt = BitmapFactory.decodeFile(fs, opts);
					} else {
						// Otherwise the extension is swapped for .png, e.g. "van.jpg" becomes
						// "van.png". With no dot, or a dot only at index 0, ".png" is appended to
						// the whole name.
						int p = vehicleType.lastIndexOf('.');
						String s = (p > 0 ? vehicleType.substring(0, p)
								: vehicleType);
						String fs1 = vtfolder + "/" + s + ".png";
						File f1 = new File(fs1);
						if (isInFolder(vtfolder, fs1) && f1.exists()) {
							vt = BitmapFactory.decodeFile(fs1, opts);
						}
					}
					// Any failure in decoding or scaling lands in the catch, which leads to the
					// default image below.
					vt = Bitmap.createScaledBitmap(vt, def.getWidth(),
							def.getHeight(), false);
					System.gc();
				}
			} catch (Exception e) {
				vt = null;
			}
		}
		if (vt == null) {
			vt = def;
		}
		return vt;
	}

	/**
	 * if not already exits create a new folder for vt images
	 * 
	 * @return absolute path of the vt image folder
	 */
	private String getVTImageFolder() {
		// Created on first use under the app's private files directory.
		File vtfolder = new File(getFilesDir(), VEH_IMG_FOLDER);
		if (!vtfolder.exists()) {
			vtfolder.mkdir();
		}

		return vtfolder.getAbsolutePath();
	}

	/**
	 * @return true if fileName resolves to a file inside folder
	 */
	private boolean isInFolder(String folder, String fileName) {
		// Compares canonical paths, so ".." segments are resolved first; e.g. folder /f with name
		// /f/../g gives /g, which does not start with "/f/" and is rejected. The separator suffix
		// also rejects the folder itself and siblings such as /f2.
		try {
			String base = new File(folder).getCanonicalPath();
			String path = new File(fileName).getCanonicalPath();
			return path.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Same pattern as getVTImageFolder, applied to the shortcut file.
	 */
	private String getAddShortcutFolder() {
		File asfolder = new File(getFilesDir(), ADD_SHORTCUT_FOLDER);
		if (!asfolder.exists()) {
			asfolder.mkdir();
		}

		return asfolder.getAbsolutePath();
	}

	// create cerrent job object with default values
	public void initCurrentJob() {
		currentJob = new Job();
	}

	public boolean isReturnBooking() {
		return returnBooking;
	}

	public void setReturnBooking(boolean returnBooing) {
		this.returnBooking = returnBooing;
	}

	// create current job object with the object sent
	public void initCurrentJob(final Job aJob, boolean updateRefs) {
		// Adopts the given job object directly. With updateRefs the server's reference list
		// replaces the job's own list and is shared, not copied.
		currentJob = aJob;
		if (updateRefs) {
			currentJob.references = this.hello.resp.references;
		}
	}

	public boolean isAccountInfoWrong() {
		// access holds a single status code; isAccountInfoWrong, isBlackListed and isOffline each
		// test one value of it.
		return hello.resp.access == SeldalioDefs.ACCESS_ACC_INVALID;
	}

	public boolean isAccountSupported() {
		return hello.resp.account;
	}

	public boolean isBlackListed() {
		return hello.resp.access == SeldalioDefs.ACCESS_BLACKLISTED;
	}

	public boolean isCardSupported() {
		return hello.resp.card;
	}

	public boolean isCashSupported() {
		return hello.resp.cash;
	}

	public boolean isDestinationRequired() {
		return hello.resp.needDestination;
	}

	public boolean isOffline() {
		return hello.resp.access == SeldalioDefs.ACCESS_OFFLINE;
	}

	public String getOfflineMessage() {
		return hello.resp.offlineMessage;
	}

	public int advanceTimeLimit() {
		return hello.resp.advanceTimeLimit;
	}

	public boolean showFreeVehicles() {
		return hello.resp.freeVehicles;
	}

	public String termsAndConditionsLink() {
		return hello.resp.tandcURL;
	}

	public boolean canContactBuddy() {
		return hello.resp.buddy;
	}

	public String cardInfoText() {
		return hello.resp.cardInfoText;
	}

	public boolean voucherAccepted() {
		return hello.resp.voucher;
	}

	// returns true is trackme enabled
	public boolean showTrackMeButton() {
		return hello.resp.trackme;
	}

	public List<String> cancelReasons() {
		return hello.resp.cancelReason;
	}

	public boolean isWifiConnected() {
		boolean result = false;
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Checks the Wi-Fi network entry rather than the active network; a connecting state counts
		// as connected.
		NetworkInfo ni = connManager.getNetworkInfo(connManager.TYPE_WIFI);
		if (ni != null) {
			result = ni.isConnectedOrConnecting();
		}
		return result;
	}

	public boolean isNetworkOnline() {
		boolean result = false;
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives false.
		NetworkInfo ni = connManager.getActiveNetworkInfo();
		if (ni != null) {
			result = ni.isConnectedOrConnecting();
		}
		return result;
	}

	public boolean isQuoteSupported() {
		boolean supported = false;
		// Quote support depends on the current job's payment type and the matching server flag.
		// With no current job, or a payment type outside the three, the answer is false.
		if (currentJob != null) {
			if (currentJob.paymentType == SeldalioDefs.PAYMENT_TYPE_ACCOUNT
					&& hello.resp.accountQuotation) {
				supported = true;
			} else if (currentJob.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD
					&& hello.resp.cardQuotation) {
				supported = true;
			} else if (currentJob.paymentType == SeldalioDefs.PAYMENT_TYPE_CASH
					&& hello.resp.cashQuotation) {
				supported = true;
			}
		}
		return supported;
	}

	public boolean isResyncRequired() {
		boolean req = false;
		if (lastSuccessfulSyncDate != null) {
			Date d = new Date();
			// Whole minutes elapsed since the last good sync; e.g. 10:00 to 10:17 gives 17. A
			// resync is due once this reaches SERVER_SYNC_INTERVAL_MINS.
			long em = (d.getTime() - lastSuccessfulSyncDate.getTime()) / (60 * 1000);
			if (em >= SeldalioDefs.SERVER_SYNC_INTERVAL_MINS) {
				req = true;
			}
		}
		return req;
	}

	public boolean isRingBackSupported() {
		return hello.resp.ringback;
	}

	public boolean isSynched() {
		return this.isSynched;
	}

	public boolean isTextBackSupported() {
		return hello.resp.textback;
	}

	public boolean canEditJobs() {
		return hello.resp.canEdit;
	}

	public boolean canCancelJobs() {
		return hello.resp.canCancel;
	}

	public boolean isTelephonySupported() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Devices without a phone radio report PHONE_TYPE_NONE.
		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	public String getFaceBookLink() {
		return hello.resp.facebookLink;
	}

	public String getTwitterLink() {
		return hello.resp.twitterLink;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// for caching user info
		UserInfo.getInstance().load();
		// for caching automatic booking info
		DefaultSettings.getInstance().load();
		// An empty default vehicle type is set to the any-vehicle label, the same label
		// getVehicleTypes puts at index 0.
		if (DefaultSettings.getInstance().getSettings().def_vehicle_type
				.length() == 0) {
			DefaultSettings.getInstance().getSettings().def_vehicle_type = getString(R.string.any_vehicle);
		}
		// for single machine id

		DeviceUuidFactory dui = new DeviceUuidFactory(this);
		// Kept for the life of the process and sent as hello.req.id by SyncServer.
		deviceGuid = dui.getDeviceUuid();// get the id here

		LOG.i("Booker", "On Create is called");
		fireLocationListenerBooster();

	}

	@Override
	public void onTaskComplete(String result) {
		LOG.i("Booker", "HelloResp: " + result + "len=" + result.length());
		// hello.response decodes the reply. A null or error result resets to a fresh Hello and
		// marks the app unsynced, so no stale server settings remain.
		Object resp = hello.response(result);
		if (resp == null || hello.isErrorObj(resp)) {
			hello = new Hello();
			isSynched = false;
		} else {
			// off line response is obtained ?
			if (hello.isOfflineObj(resp)) {
				// An offline reply still counts as synched. It keeps only access and the offline
				// message, on a fresh Hello, so isOffline and getOfflineMessage report it.
				hello = new Hello();
				Verb.Offline off = (Verb.Offline) resp;
				hello.resp.access = off.access;
				hello.resp.offlineMessage = off.offlineMessage;
			} else {
				// Otherwise the full reply becomes the settings that every getter reads.
				hello.resp = (Hello.HelloResponse) resp;
			}
			synchronized (this) {
				isSynched = true;
			}
			// Set for offline replies too, so isResyncRequired counts from them as well.
			lastSuccessfulSyncDate = new Date();
			// sync addr shortcust and veh type info only if access == 0
			if (hello.resp != null && hello.resp.access == SeldalioDefs.ACCESS_OK) {
				// Images and shortcuts are fetched in the background and do not delay the listener
				// call below.
				downloadVTImages();
				downloadAddShortcuts();
			}
		}
		// The listener is told once and then let go, so no finished activity stays referenced.
		SyncServerListener listener = syncServerListener;
		syncServerListener = null;
		if (listener != null) {
			listener.ServerSynched(isSynched);
		}
	}

	public void setAccRefs(List<References> references) {
		// Writes into the current reply, so the change is lost at the next sync.
		hello.resp.references = references;

	}

	public void SyncServer(Context context) {
		hello = new Hello();
		// The context must implement SyncServerListener or this cast throws; it is held statically
		// until the reply arrives. The Hello is replaced first, so getters read the fresh object
		// until onTaskComplete stores the reply.
		syncServerListener = (SeldalioSharedApplication.SyncServerListener) context;
		Settings s = DefaultSettings.getInstance().getSettings();
		// Account credentials from the saved settings go with the request only when the default
		// payment type is account.
		if (s.def_payment_type == SeldalioDefs.PAYMENT_TYPE_ACCOUNT) {
			hello.req.user = new com.seldalio.common.AccountUser();
			hello.req.user.account = s.acc_name;
			hello.req.user.username = s.acc_user_name;
			hello.req.user.password = s.acc_user_pwd;
		}
		hello.req.id = deviceGuid;
		// This object is the completion listener, so the reply comes back to onTaskComplete.
		jsonReq = new com.seldalio.communication.JsonReqRespHandler(this);
		jsonReq.sendJSON(context, hello, context
				.getString(R.string.syncing_with_server));
	}

	public void callTaxiCompany() {

		String phoneNum = "";
		try {
			phoneNum = customerPhoneNumber();
			// Spaces and dashes are removed, e.g. "01 23-45" becomes "012345", before the tel: URI
			// is built. Any failure to start the call is logged.
			phoneNum = phoneNum.replaceAll(" ", "");
			phoneNum = phoneNum.replaceAll("-", "");
			phoneNum = phoneNum.trim();
			Intent call = new Intent(Intent.ACTION_CALL);
			call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			String tel = "tel:" + phoneNum;
			call.setData(Uri.parse(tel));
			startActivity(call);
		} catch (Exception e) {
			LOG.e("BOOKER", "callTaxiCompany " + phoneNum + " " + e.getMessage());
		}
	}

	public android.text.Spanned needHelpCallLink() {
		// Built once from the number in effect at first use, and reused after later syncs.
		if (needHelpCallLink == null) {
			String needHelpCallus = getString(R.string.need_help) + " "
					+ getString(R.string.call_us);
			needHelpCallLink = getCallLink(needHelpCallus);
		}
		return needHelpCallLink;
	}

	public Spanned getCallLink(String displayText) {
		String phoneNum = customerPhoneNumber().replaceAll(" ", "");
		phoneNum = phoneNum.replaceAll("-", "");
		phoneNum = phoneNum.trim();
		phoneNum = "tel:" + phoneNum;
		// The number is cleaned as in callTaxiCompany and placed in an href inside small text,
		// giving a clickable span.
		android.text.Spanned callLink = android.text.Html
				.fromHtml("<small><a href=" + phoneNum + ">" + displayText
						+ "</a></small>");

		return callLink;
	}

	public void openFaceBook() {
		String fbLink = getFaceBookLink();
		if (fbLink != null && fbLink.length() > 0) {
			try {
				Uri u = Uri.parse(fbLink);
				String ls = u.getLastPathSegment();
				String fb = "";
				if (ls == null || ls.length() == 0) {
					// An empty segment is sent to the catch, which opens the link as a web
					// address.
					throw new Exception();
				} else if (ls.matches("^[0-9]+$")) { // fb://profile/id OR fb://page/id
					fb = "fb://page/";
					_openFaceBook(fb + ls, false);
				} else if (ls.contains("?") || ls.contains("=")) {// url
																	// use the
																	// whole
																	// string
																	// http://....
					_openFaceBook(fbLink, false);
				} else {
					// use wwww.facebook.com/username
					Toast.makeText(getApplicationContext(),
							R.string.please_wait_message, Toast.LENGTH_SHORT)
							.show();
					new FBIDGrabber().execute(ls);
				}
			} catch (Exception e) {
				_openFaceBook(fbLink, true);
			}
		}
	}

	private void _openFaceBook(String fbLink, boolean caughtException) {
		try {
			if (caughtException) {
				if (!fbLink.startsWith("http://")
						&& !fbLink.startsWith("https://")) {
					fbLink = "http://" + fbLink;
				}
			}
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fbLink));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(intent);
		} catch (Exception e) {

			fbLink = getFaceBookLink();
			if (!fbLink.startsWith("http://")
					&& !fbLink.startsWith("https://")) {
				fbLink = "http://" + fbLink;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fbLink));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(intent);
		}
	}

	public void openTwitter() {
		try {
			String twLink = getTwitterLink();
			if (twLink != null && twLink.length() > 0) {
				try {
					Uri u = Uri.parse(twLink);
					String user = null;
					if (twLink.contains("?")) {
						if (twLink.contains("screen_name")) {
							user = "screen_name="
									+ u.getQueryParameter("screen_name");
						} else if (twLink.contains("user_id")) {
							user = "user_id=" + u.getQueryParameter("user_id");
						}
						// any other key falls back to the browser
						if (user == null) {
							throw new Exception();
						} else {
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("twitter://" + "user?" + user));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							startActivity(intent);
						}
					} else { // user name, display whole url
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(twLink));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						startActivity(intent);
					}
				} catch (Exception e) {
					if (!twLink.startsWith("http://")
							&& !twLink.startsWith("https://")) {
						twLink = "https://" + twLink;
					}
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(twLink));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
				}
			}
		} catch (Exception e) {

		}
	}

	public String versionName() {
		// Stays "0.0" when the package info cannot be read.
		String versionName = "0.0";
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			versionName = pinfo.versionName;
		} catch (Exception e) {

		}

		return versionName;
	}

	public boolean refreshBookings() {
		// Returns the flag and clears it, so a second call returns false until bookJobAgain sets
		// it again.
		final boolean rf = refreshBookings;
		refreshBookings = false;

		return rf;
	}

	public String getContactListName(final String number) {
		String name = null;
		if (number != null) {
			// Looks the number up in the contacts phone index and returns the first match's
			// display name. A null number, no match or a failed query gives null.
			String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};
			try {
				Uri contactUri = Uri.withAppendedPath(
						ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
				Cursor cursor = getContentResolver().query(contactUri,
						projection, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						name = cursor.getString(cursor
								.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
					}
					cursor.close();
				}
			} catch (Exception e) {
				// do nothing
			}
		}
		return name;
	}

	public void bookJobAgain(final Job job, boolean returnJob,
			final boolean edit, final Context context,
			FragmentManager manager) {

		// Each failed check shows an OK dialog through manager and stops, in this order:
		// unresolved job, blacklisted device, offline system, not synched, active job limit. Only
		// when every check passes is a new job built and the booking activity started.
		if (JobBookings.getInstance().getUnresolvedJob() == null) {
			if (!isBlackListed()) {
				if (!isOffline()) {
					if (isSynched()) {
						if (!JobBookings.getInstance()
								.isActiveJobLimitReached()) {
							setReturnBooking(returnJob);
							Job j = job;
							Job newJob = new Job();
							// With returnJob, pickup and dropoff are swapped.
							newJob.pickup = returnJob ? j.dropoff : j.pickup;
							newJob.dropoff = returnJob ? j.pickup : j.dropoff;
							if (job.vias != null) {
								// Copies only the stops between the first and last index; e.g.
								// with 4 entries, indexes 1 and 2. The two ends are set from
								// pickup and dropoff below, and a return reverses the middle
								// stops.
								for (int i = 1; i < job.vias.getCount() - 1; i++) {
									newJob.vias.addVia(j.vias.getAddress(i));

								}
								if (returnJob)
									newJob.vias.reverse();
							}
							newJob.vias.setPickup(newJob.pickup);
							newJob.vias.setDropOff(newJob.dropoff);
							newJob.paymentType = j.paymentType;
							if (j.paymentType == SeldalioDefs.PAYMENT_TYPE_ACCOUNT) {
								// The account user and card are copied through their copy
								// constructors, not shared with the old job.
								newJob.user = new AccountUser(j.user);
								// References keep their names and mandatory flags, but values are
								// cleared for the user to fill in again.
								newJob.references = new ArrayList<References>();
								int refSize = j.references.size();
								for (int i = 0; i < refSize; i++) {
									References r = new References();
									r.refValue = "";
									r.mandatory = j.references.get(i).mandatory;
									r.reference = j.references.get(i).reference;
									newJob.references.add(r);
								}
							} else if (j.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD) {
								newJob.card = new CreditCard(j.card);
							}
							// Tells the bookings screen to reload on its next refreshBookings()
							// call.
							refreshBookings = true;
							newJob.vehicleType = j.vehicleType;
							// Only an edit carries over replaces, voucher, notes and pickup time;
							// a plain rebook starts without them.
							if (edit) {
								newJob.replaces = j.replaces;
								newJob.voucher = j.voucher;
								newJob.notes = j.notes;
								newJob.pickuptime = j.pickuptime;
							}
							newJob.ringback = j.ringback;
							newJob.textback = j.textback;
							if (newJob.ringback) // ringback and textback are
													// not used together
							{
								newJob.textback = false;
							}
							newJob.buddy = j.buddy;
							newJob.buddyArriveText = j.buddyArriveText;
							newJob.buddyCompleteText = j.buddyCompleteText;

							// Becomes the current job without the server's references, so the
							// copied blank references are kept.
							getInstance().initCurrentJob(newJob, false);
							Intent bookIntent = new Intent(context,
									SeldalioSharedBookJobActivity.class);
							bookIntent.putExtra("RETURN_BOOKING", returnJob);
							// CLEAR_TOP brings an existing booking activity to the top instead of
							// stacking another.
							bookIntent
									.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							context.startActivity(bookIntent);
						} else // local alt dkalog to show the user ACTIVE JOB
								// LIMIT REACHED
						{
							SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment
									.instance(
											0,
											getString(R.string.active_job_limit_reached),
											null,
											SeldalioSharedAlertDialogFragment.BUTTON_OK,
											0);
							adf.show(manager, null);
						}
					} else // local alt dkalog to show the user SYNC ERROR
					{
						SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment
								.instance(
										0,
										getString(R.string.error_in_sync),
										null,
										SeldalioSharedAlertDialogFragment.BUTTON_OK,
										0);
						adf.show(manager, null);
					}
				}// system offline
				else {
					// The server's offline message is used when present, otherwise the bundled
					// text.
					String offMsg = getOfflineMessage();
					if (offMsg == null || offMsg.trim().length() == 0) {
						offMsg = getString(R.string.system_offline);
					}
					SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment
							.instance(0,
									offMsg,
									null,
									SeldalioSharedAlertDialogFragment.BUTTON_OK,
									0);
					adf.show(manager, null);
				}
			} else // show ALT dialog stating device is blacklisted
			{
				String msg = getString(R.string.device_blacklisted) + " "
						+ getString(R.string.company_name);
				SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment
						.instance(0,
								msg, null,
								SeldalioSharedAlertDialogFragment.BUTTON_OK,
								0);
				adf.show(manager, null);
			}

		} else // show ALrT dialog saying unresolved job exists
		{
			SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment
					.instance(
							0,
							getString(R.string.unresolved_job_exists),
							null,
							SeldalioSharedAlertDialogFragment.BUTTON_OK,
							0);
			adf.show(manager, null);
		}
	}

	/**
	 * Downloads address shortcuts and save it to local folder Shortcut
	 * filename sent in Hello response
	 */

	private class AddShortcutsDownloader extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			try {
				// Fetches the content URL plus the server filename and writes it under the fixed
				// local name. result becomes true only after the whole write finishes.
				if (addressShortcutFilename() != null
						&& addressShortcutFilename().length() > 0) {
					String _url = BaseUrlDecider.getInstance().getContentUrl();
					_url += addressShortcutFilename();
					URL url = new URL(_url);
					int BUFFER_SIZE = 8192;// 8KB

					BufferedReader buf = new BufferedReader(
							new InputStreamReader(url.openStream(), "UTF-8"),
							BUFFER_SIZE);
					// Line breaks are dropped while concatenating, so the stored file is a single
					// line.
					String line, contents = "";
					while ((line = buf.readLine()) != null) {
						contents += line;
					}
					buf.close();
					String shortcutFileName = getAddShortcutFolder() + "/"
							+ ADD_SHORTCUT_FILENAME;
					LOG.i("BOOKER", "saving address shortcut to "
							+ shortcutFileName);
					FileOutputStream fo = new FileOutputStream(
							shortcutFileName);
					OutputStreamWriter out = new OutputStreamWriter(fo,
							"UTF-8");
					BufferedWriter bw = new BufferedWriter(out,
							BUFFER_SIZE);
					bw.write(contents);
					bw.close();
					out.close();
					fo.close();
					result = true;
				}
			} catch (Exception e) {
				LOG.e("BOOKER", "AddShortcutsDownloader " + e.getMessage());
			}
			return result;
		}

		/**
		 * Runs on the main thread after the download. On success the version is saved, then the
		 * file is parsed. After a failure the stored version still differs, so the next sync
		 * retries.
		 */
		protected void onPostExecute(Boolean result) {
			if (result) {
				saveAddShortcutVersion(hello.resp.addressShortcutVersion);
				parseAddressShortcuts();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Download vehicle type images from server and save it to local vt folder
	 */
	private class ImageDownloader extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			try {
				FileOutputStream output;
				String contentUrl = BaseUrlDecider.getInstance()
						.getContentUrl();

				// The list without the any-vehicle entry; each name is fetched from the content
				// URL plus the name.
				List<String> vtimgs = getVehicleImages(false);
				if (vtimgs != null && vtimgs.size() > 0) // vt images count
															// excluding any
															// vehicle
				{
					String vtFolder = getVTImageFolder();
					for (String s : vtimgs) {
						// Each image has its own try, so one failed download or decode does not
						// stop the rest.
						try {
							// Names that would resolve outside the image folder are skipped.
							if (!isInFolder(vtFolder, vtFolder + "/" + s)) {
								LOG.e("BOOKER", "ImageDownloader invalid image name " + s);
								continue;
							}
							String url = contentUrl + s;
							URL u = new URL(url);
							InputStream in = u.openConnection().getInputStream();
							Bitmap b = BitmapFactory.decodeStream(in);
							in.close();
							if (b != null) {
								// Images are re-encoded as JPEG for names ending in jpg or jpeg
								// and as PNG otherwise; the quality of 80 applies to JPEG, while
								// PNG ignores it.
								boolean jpg = s.toLowerCase(Locale.getDefault())
										.endsWith("jpg")
										|| s.toLowerCase().endsWith("jpeg");
								String fn = vtFolder + "/" + s;
								LOG.i("BOOKER", "downloading vt " + fn);
								output = new FileOutputStream(fn);
								b.compress(jpg ? Bitmap.CompressFormat.JPEG
										: Bitmap.CompressFormat.PNG, 80, output);
								output.close();
								b.recycle();
							}
							Thread.sleep(2);
						} catch (Exception e) {
							LOG.e("BOOKER", "ImageDownloader exception in downloading "
									+ e.getMessage());
						}
					}
				} else {
					LOG.e("BOOKER", "ImageDownloader no VT images");
				}
				// True once the list has been processed, even if some images failed, so the
				// version is saved and a new download waits for a version change.
				result = true;
			} catch (Exception e) {
				LOG.e("BOOKER", "ImageDownloader " + e.getMessage());
			}
			return result;
		}

		/**
		 * Saves the server image version on the main thread after a finished run.
		 */
		protected void onPostExecute(Boolean result) {
			if (result) {
				saveVTImageVersion();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Resolves a page name to a numeric id through the Graph endpoint, then opens the page.
	 */
	private class FBIDGrabber extends AsyncTask<String, Void, Void> {

		String fbgraph = "http://graph.facebook.com/";

		@Override
		protected Void doInBackground(String... params) {
			HttpParams myParams = new BasicHttpParams();
			// Connect and read timeouts of 10 seconds each.
			HttpConnectionParams.setConnectionTimeout(myParams, 10000);
			HttpConnectionParams.setSoTimeout(myParams, 10000);
			final HttpClient client = new DefaultHttpClient(myParams);
			HttpGet httpGet = new HttpGet(fbgraph + params[0]);
			String link = null;
			try {
				HttpResponse httpResp = client.execute(httpGet);
				HttpEntity httpEntity = httpResp.getEntity();
				if (httpEntity != null) {
					String _resp = EntityUtils.toString(httpEntity);

					// After quotes are removed and the text is lowercased, a body starting with
					// {error: is treated as no result.
					if (!_resp
							.replace("\"", "")
							.trim()
							.toLowerCase(Locale.getDefault())
							.matches("^\\{error:.*")) {
						FBID fbid = new com.google.gson.Gson().fromJson(_resp,
								FBID.class);
						// The returned username must equal the requested name, ignoring case,
						// before its id is used.
						if (fbid != null && fbid.username != null
								&& fbid.username.compareToIgnoreCase(params[0]) == 0) {
							if (fbid.id != null) {
								link = "fb://page/" + fbid.id;// displayed using
																// fb page id
								LOG.i("BOOKER", "fb link " + link);
							}
						}
					}
				}
			} catch (Exception e) {
				link = null;
			}
			// Opens the page URI when an id was found, otherwise the configured link unchanged.
			_openFaceBook((link == null) ? getFaceBookLink() : link, false);
			return null;
		}

		/**
		 * Gson target; only id and username are read from the reply.
		 */
		class FBID {
			public String id;
			public String username;
		}
	}

}
