package com.seldalio.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.seldalio.conf.SeldalioDefs;

import java.util.UUID;

/**
 * Gives this installation a device id that stays the same across launches: a random UUID made on
 * first use and kept in the global preferences file.
 */
public class DeviceUuidFactory
{
	private final String PREFS_DEVICE_ID = "device_id";

	private final String uuid;

	public DeviceUuidFactory(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(SeldalioDefs.GLOBAL_PREF_FILE, Context.MODE_PRIVATE);
		// A null default, not an empty string, marks that no id has been stored yet.
		String id = prefs.getString(PREFS_DEVICE_ID, null);

		if (id == null)
		{
			id = UUID.randomUUID().toString();
			// commit() writes synchronously, so the id is kept even if the app stops right after.
			prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
		}
		// The id is read once here; later changes to the preference are not seen by this instance.
		uuid = id;
	}

	public String getDeviceUuid()
	{
		return uuid;
	}
}
