/*
 * Constants shared across the app: fragment positions and tab tags, intent ids, table and column
 * names, and integer codes for job status, payment type, price type and access status, followed by
 * tunable parameters. The fragment positions and the parameters are static but not final, so any
 * code can reassign them at runtime and later readers see the new value. The others are final and
 * fixed at compile time.
 */
package com.seldalio.conf;

public class SeldalioDefs {
	public static final String	LIBRARY_VERSION						= "23.0 13-07-2016 (Release Build 3.1)";
	public static final boolean	USE_LEGACY_URL						= false;
	public static final boolean	USE_HASH_PROTOCOL					= true;
	public static final String	SMART_SERVER_ISAPI_DLL				= "SmartSrvISAPI.dll";
	public static final int		TOTAL_NO_OF_FRAGS					= 5;
	/**
	 * Unlike TOTAL_NO_OF_FRAGS these positions are not final; their defaults 0 to 4 give each of
	 * the five fragments an index below TOTAL_NO_OF_FRAGS.
	 */
	public static int			FRAG_POS_SETTINGS					= 0;
	public static int			FRAG_POS_FAV_ADD					= 1;
	public static int			FRAG_POS_HOME						= 2;
	public static int			FRAG_POS_PREV_BOOKINGS				= 3;
	public static int			FRAG_POS_ABOUT						= 4;
	public static final String	SETTINGS_TAB_TAG					= "SETTINGS";
	public static final String	FAVS_TAB_TAG						= "FAVS";
	public static final String	BOOKINGS_TAB_TAG					= "BOOKINGS";
	public static final String	WELCOME_TAB_TAG						= "WELCOME";
	public static final String	ABOUT_TAB_TAG						= "ABOUT";
	public static final String	INTENT_ID_HOME_ADD_UPDATE_SETTINGS	= "HomeAddUpdateSettingsIntent";
	public static final String	INTENT_ID_HOME_ADD_UPDATE_FAVS		= "HomeAddUpdateFavsIntent";
	public static final String	TABLE_USER_INFO						= "UserInfo";
	public static final String	TABLE_DEF_SETTINGS					= "DefSettings";
	public static final String	TABLE_FAV_ADDRESS					= "FavAddress";
	public static final String	TABLE_JOB_BOOKINGS					= "JobBookings";
	public static final String	COLUMN_USER_INFO					= "UserInfo";
	public static final String	COLUMN_DEF_SETTINGS					= "DefSettings";
	public static final String	COLUMN_FAV_ADDRESS					= "FavAddress";
	public static final String	COLUMN_JOB_BOOKINGS					= "JobBookings";
	public static final String	GLOBAL_PREF_FILE					= "gprefs";
	public static final String	DEVICE_TYPE							= "AndroidPhone";

	// Job Status
	public static final int		STATUS_UNKNOWN						= 0;
	/**
	 * Job status codes run 0 to 7 in order, with 0 kept for an unknown status.
	 */
	public static final int		STATUS_WAITING						= 1;
	public static final int		STATUS_ONHOLD						= 2;
	public static final int		STATUS_ACCEPTED						= 3;
	public static final int		STATUS_ARRIVED						= 4;
	public static final int		STATUS_POB							= 5;
	public static final int		STATUS_COMPLETE						= 6;
	public static final int		STATUS_CANCELLED					= 7;

	// Payment Type
	public static final int		PAYMENT_TYPE_CASH					= 0;
	public static final int		PAYMENT_TYPE_CARD					= 1;
	public static final int		PAYMENT_TYPE_ACCOUNT				= 2;

	// Price type
	public static final int		PRICE_UNKNOWN						= 0;
	public static final int		PRICE_EXACT							= 1;
	public static final int		PRICE_ATLEAST						= 2;

	// Access Status
	public static final int		ACCESS_OK							= 0;
	public static final int		ACCESS_OFFLINE						= 1;
	public static final int		ACCESS_ACC_INVALID					= 2;
	public static final int		ACCESS_BLACKLISTED					= 3;

	// Parameters
	public static int			SERVER_SYNC_INTERVAL_MINS				= 60;
	public static int			FAV_ADDRESS_MAX_LIMIT					= 50;
	/**
	 * SeldalioSharedAddLookupActivity sends this as the search matchlimit and also shows a "too
	 * many results" message when a reply reports more matches, for example 30 against 25.
	 */
	public static int			ADDRESS_TEXT_MATCH_LIMIT				= 25;
	public static int			FAV_ADD_LABEL_LENGTH					= 30;
	public static int			LOCATION_UPDATE_TIME_INTERVAL_MILLISECS	= 0;
	public static int			LOCATION_UPDATE_DISTANCE_INTERVAL_METERS= 0;
	public static int			GPS_SEARCH_TIMEOUT_INTERVAL_MILLISECS	= 10000;
	public static double		GPS_SEARCH_ACCURACY_PRECISION_METERS	= 200.0;
	public static int			CONN_TIMEOUT_MILLISECS					= 45000;
	/**
	 * 6 * 60000 = 360000 ms, six minutes, against 45000 ms for the short timeout.
	 */
	public static int			LONG_SO_TIMEOUT_MILLISECS				= 6 * 60000;
	public static int			SHORT_SO_TIMEOUT_MILLISECS				= 45000;
}
