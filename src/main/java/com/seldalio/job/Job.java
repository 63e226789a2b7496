package com.seldalio.job;

import android.content.Context;

import com.seldalio.common.AccountUser;
import com.seldalio.common.Address;
import com.seldalio.common.CreditCard;
import com.seldalio.common.References;
import com.seldalio.common.Status;
import com.seldalio.common.Vias;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.Settings;
import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;
import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.seldalioShared.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/** An entry in the JobBookings. */
public class Job implements Serializable {

	private static final long serialVersionUID = -2386879611825291025L;

	/** Job ID assigned by the server. */
	public int jobid;

	/** DB insertion ID, used by the App to identify a specific row. Transient. */
	public transient int dbId;
	
	/** Whether the job has been authorised. */
	public boolean authorised;

	/** If request error occurs, this field will be set to the error string. */
	public String error;

	/* User Details */
	public AccountUser user;
	public String name;
	public String phone;
	public String email;
	public String buddy;

	/* Pickup and drop location */
	public Address pickup;
	public Address dropoff;

	/* List of vias */
	public Vias vias;
	
	/** dropoff field is mandatory or not */
	public boolean destRequired;

	/** Pickup time in "yyMMddHHmmss" format, empty for an immediate job. */
	public String pickuptime;

	/* payment type */
	public int paymentType;
	public String paymentTypeStr;
	
	/* Price availability, -1 when not validated. */
	public int priceAvailable;
	
	/** Requested vehicle type. */
	public String vehicleType;

	/** request driver to call to the phone number listed in the 'phone' */
	public boolean ringback;
	
	/** request text message to be sent to the phone number listed in the 'phone' */
	public boolean textback;

	/** Voucher. */
	public String voucher;

	public int trackMeCount;

	/** Driver notes. */
	public String notes;

	public String review;

	/** OK to text buddy upon arrival. */
	public boolean buddyArriveText;

	/** OK to text buddy upon completion. */
	public boolean buddyCompleteText;

	/** Device id sent to the server. */
	public String deviceid;

	/** Unique id generated for this job. */
	public String jobuuid;

	/** Credit card info. */
	public CreditCard card;

	/** current dispatch status - populated by the server after the response. */
	public Status jobStatus;

	/** Server provided booked time - populated after the response from the server. */
	public String bookedTime;

	/** Fare estimate, otherwise 0. */
	public double price;

	/** Job references, initialised from the application's reference list. */
	public List<References> references;

	/** Local job row replaced by this job, -1 if none. Transient. */
	public transient int replaces;

	/** Job Constructor - Set default settings. */
	public Job() {
		buddy = null;
		voucher = null;
		review = "";

		SeldalioSharedApplication app = SeldalioSharedApplication.getInstance();
		deviceid = app.getDeviceGuid();

		// Random UUID per instance, so each new Job gets a distinct id before the server assigns
		// jobid.
		jobuuid = UUID.randomUUID().toString();

		// phone, name, and email pre-filled from those saved on the user settings page.
		user = new AccountUser();
		User accUser = UserInfo.getInstance().getUser();
		name = accUser.name;
		phone = accUser.phone;
		email = accUser.email;

		// job.jobid will be updated with available values when the server replies
		jobid = 0;

		dbId = 0;

		trackMeCount = 0;

		// start empty for user to fill in
		pickup = new Address();
		dropoff = new Address();
		
		// Flags
		destRequired = app.isDestinationRequired();

		// Advanced settings
		notes = "";

		Settings settings = DefaultSettings.getInstance().getSettings();
		// set payment type
		paymentType = settings.def_payment_type;

		user.account = settings.acc_name;
		user.username = settings.acc_user_name;
		user.password = settings.acc_user_pwd;

		references = new ArrayList<References>();
		// -1 marks that this job replaces no local row.
		replaces = -1;
		List<References> refList = app.getReferences();
		if (refList != null) {
			int size = refList.size();
			for (int i = 0; i < size; ++i) {
				// Copies only name and mandatory flag from the application's list, with an empty
				// value, so user input never writes into the shared list.
				References ref = new References();
				ref.refValue = "";
				ref.mandatory = refList.get(i).mandatory;
				ref.reference = refList.get(i).reference;
				references.add(ref);
			}
		}

		card = settings.card;
		// A setting only takes effect when the application supports the feature; otherwise the
		// flag is forced false.
		ringback = app.isRingBackSupported() ? settings.ring_back : false;
		textback = app.isTextBackSupported() ? settings.text_back : false;

		// If both ringback and textback are set to true in setting file, ringback should
		// take precedence over textback. Setting textback to false if ringback is true.
		if (ringback && textback) {
			textback = false;
		}

		vehicleType = settings.def_vehicle_type;

		// an immediate job by default
		pickuptime = "";
		// -1 means the price has not been validated yet.
		priceAvailable = -1;	//No validation
		jobStatus = new Status();
		authorised = false;
		error = "";

		// Bookings time
		bookedTime = "";

		// Fare estimation
		price = 0;

		vias = new Vias();

		buddyArriveText = false;
		buddyCompleteText = false;
		// Buddy phone and texts are filled only when buddy contact is allowed; otherwise buddy
		// stays null and both flags stay false.
		if (app.canContactBuddy()) {
			buddy = settings.buddy_phone;
			buddyArriveText = app.buddyArriveText() ? settings.buddyArriveText : false;
			buddyCompleteText = app.buddyCompleteText() ? settings.buddyCompleteText : false;
		}

		review = "";
	}

	/**
	 * <p>Return job settings in user friendly format.</p>
	 * @param context Application Context.
	 * @return Current advanced settings.
	 */
	public String getFormattedAdvSettings(Context context) {
		String data = context.getString(R.string.driver_notes) + ": ";
		// Assumes notes is non-null; the constructor sets it to an empty string.
		if (notes.length() == 0) {
			data += context.getString(R.string.no_driver_notes) + "\n";
		} else {
			data += notes + "\n";
		}

		String yes = context.getString(R.string.yes);
		String no = context.getString(R.string.no);
		if (SeldalioSharedApplication.getInstance().isRingBackSupported()) {
			data += context.getString(R.string.ring_back) + ": "
					+ (ringback ? yes : no) + "\n";			
		}

		if (SeldalioSharedApplication.getInstance().isTextBackSupported()) {
			data += context.getString(R.string.text_back) + ": "
					+ (textback ? yes : no) + "\n";			
		}

		SeldalioSharedApplication app = SeldalioSharedApplication.getInstance();
		if (app.canContactBuddy()) {
			// Buddy lines are shown only for a non-blank number, even when contact is allowed.
			if (buddy != null && buddy.trim().length() > 0) {
				boolean buddyArriveTxt = app.buddyArriveText();
				boolean buddyCompleteTxt = app.buddyCompleteText();
				// The number is printed once if either buddy text option is enabled, so the
				// follow-up lines begin with a newline instead of ending with one.
				if (buddyArriveTxt || buddyCompleteTxt) {
					data += context.getString(R.string.buddy_phone_num) + ": "
							+ buddy;
				}

				if (buddyArriveTxt) {
					data += "\n" + context.getString(R.string.buddy_arrive_text) + ": "
							+(buddyArriveText ? yes : no);
				}

				if (buddyCompleteTxt) {
					data += "\n" + context.getString(R.string.buddy_complete_text) + ": "					
							+ (buddyCompleteText ? yes : no);
				}
			}
		}

		return data;
	}

	/**
	 * <p>Return formatted pickup time.</p>
	 * @param context Application Context.
	 * @return Formatted pickup time.
	 */
	public String getFormattedPickupTime(Context context) {
		String time = getFormattedTime(context, pickuptime);
		// An empty result means an immediate job or an unparsable time; "ASAP" is shown only when
		// advance booking has no time limit, otherwise the empty string is returned.
		if (time.length() == 0) {
			if (SeldalioSharedApplication.getInstance().advanceTimeLimit() == 0) {
				time = context.getString(R.string.asap);
			}
		}

		return time;
	}

	/**
	 * <p>Return formatted price / fare with the currency sign from @param context.</p>
	 * @param context Application Context.
     *@return String with formatted price and currency sign.
	 */
	public String getFormattedPrice(Context context) {
		// Uses the default locale, so the decimal separator may differ by device; e.g. 12.5 gives
		// "12.50".
		String dp = String.format("%.2f", price);
		return context.getString(R.string.currency_sym) + dp; 
	}

	/**
	 * Return formatted string of references.
	 * @return String.
	 */
	public String getFormattedReferences(Context context) {
		String str = "";
		if (references.size() > 0) {
			for (References i : references) {
				// A mandatory reference is marked with "*", e.g. "PO*: 123". trim() below removes
				// the final newline.
				str +=   i.reference + (i.mandatory ? "*" : "") + ": " + i.refValue + "\n";				
			}
		}

		return str.trim();
	}

	/**
	 * <p>Return a string of the time in the locale and timezone provided by strings.xml.</p>
	 * @param context Application Context.
	 * @param time Time string in "yyMMddHHmmss" format.
     *@return String of time in 24 hour format on success. Empty Otherwise.
	 */
	public String getFormattedTime(Context context, String time) {
		String fmtpt = "";
		if (time.length() > 0) {
			// Parsing and formatting both use the language and timezone from resources, so the
			// wall-clock time is kept, e.g. "240315143000" gives "14:30, Fri, 15 Mar 2024".
			Locale locale = new Locale(context.getString(R.string.language));
			SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", locale);
			String timeZone = context.getString(R.string.timezone);
			TimeZone tz = TimeZone.getTimeZone(timeZone);
			sdf.setTimeZone(tz);

			try {
				Date date = sdf.parse(time);
				sdf = new SimpleDateFormat("HH:mm, EEE, dd MMM yyyy", locale);
				sdf.setTimeZone(tz);
				fmtpt = sdf.format(date);
			} catch (Exception ex) { }
		}

		return fmtpt;
	}

	/**
	 * <p>Return string describing the Cab status.</p>
	 * @param context Application Context.
	 * @return String describing the Cab status.
	 */
	public String getStatusString(Context context) {
		String status = "";
		// Unlisted status codes give an empty string.
		switch (jobStatus.status) {
		case SeldalioDefs.STATUS_UNKNOWN:
			status = context.getString(R.string.status_unknown);
			break;

		case SeldalioDefs.STATUS_WAITING:
		case SeldalioDefs.STATUS_ONHOLD:
			status = context.getString(R.string.status_booked);
			break;

		case SeldalioDefs.STATUS_ACCEPTED:
			if (jobStatus.eta > 0) {
				status = context.getString(R.string.estimated_arrival)
						+ " " + jobStatus.eta + " "
						+ context.getString(R.string.min);
			} else {
				status = context.getString(R.string.status_accepted);
			}

			break;

		case SeldalioDefs.STATUS_ARRIVED:
			status = context.getString(R.string.status_arrived);
			break;

		case SeldalioDefs.STATUS_POB:
			// nextStop 0 means no next stop yet, shown as passenger on board.
			if (jobStatus.nextStop > 0) {
				int totalStops = vias.getCount();
				// Route count includes the final dropoff, so the last index is dropoff and count
				// minus 2 are intermediate vias; e.g. 4 stops gives dropoff index 3 and 2 vias.
				int dropoffVia = totalStops - 1;
				int viasRemaining = totalStops - 2;
				String toDropoff = context.getString(R.string.dropoff);

				if (viasRemaining > 0) {
					String dest = "";
					if (dropoffVia == jobStatus.nextStop) {
						dest += context.getString(R.string.on_route_to) + " "
						+ toDropoff;
					} else {
						dest += context.getString(R.string.on_route_to) + " "
						+ context.getString(R.string.via) + " " + jobStatus.nextStop;
					}

					status = dest;
				} else {
					status =  context.getString(R.string.on_route_to) + " "
					+ toDropoff;
				}
			} else  {
				status = context.getString(R.string.status_pob);
			}

			break;

		case SeldalioDefs.STATUS_COMPLETE:
			status = context.getString(R.string.status_completed);
			break;

		case SeldalioDefs.STATUS_CANCELLED:
			status = context.getString(R.string.status_cancelled);
			break;
		}

		return status;
	}

	/**
	 * <p>Checks if predicted route is available or not.</p>
	 * @return true if predicted route is available. False otherwise.
	 */
	public boolean isPredictedRouteAvailable() {
		return jobStatus.route != null && jobStatus.route.size() > 0;
	}

	/**
	 * <p>Gets the predicted route list for current job.</p>
	 * @return List of route.
	 */
	public List<Integer> getPredictedRoute() {
		return jobStatus.route;
	}
}
