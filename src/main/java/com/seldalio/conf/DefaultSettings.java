package com.seldalio.conf;

import com.seldalio.utils.DatabaseHelper;
import com.seldalio.utils.LOG;
import com.seldalio.utils.Serializer;

import java.util.Map;
import java.util.Map.Entry;

/**
 * <p>Handles the one instance of the default booking settings (payment,
 * vehicle type, ring/text back, buddy, account and card), kept serialized
 * in the single row of the DefSettings table.</p>
 */
public class DefaultSettings {
	/** DefaultSettings single instance object */
	private static DefaultSettings defaultSettings = null;

	/** Singleton database handler. */
	private final DatabaseHelper dbHelper;

	/** Cached settings; callers change its fields and then call update(). */
	private Settings settings;

	/**
	 * <p>Retrieves the single instance defaultSettings object for DefaultSettings class.</p>
	 * @return DefaultSettings instance.
	 */
	public static DefaultSettings getInstance() {
		// Creating the instance does not read the DB; callers call load() for the stored copy.
		if (defaultSettings == null) {
			defaultSettings = new DefaultSettings();
		}

		return defaultSettings;
	}

	/**
	 * <p>Class constructor.</p>
	 */
	private DefaultSettings() {
		dbHelper = DatabaseHelper.getInstance();
		settings = new Settings();
	}

	/**
	 * <p>Returns the cached settings, the defaults until load() finds a stored copy.</p>
	 * @return Settings, never null.
	 */
	public Settings getSettings() {
		return settings;
	}

	/**
	 * <p>Loads the settings from the DB. Without a readable row the
	 * current settings are kept.</p>
	 */
	public void load() {
		Map<Integer, String> rows = dbHelper.getValues(SeldalioDefs.TABLE_DEF_SETTINGS);
		for (Entry<Integer, String> entry : rows.entrySet()) {
			try {
				// If the row fails to deserialize, the previous settings stay and the stored row
				// is left as is.
				settings = (Settings) Serializer.deserialize(entry.getValue());
			} catch (Exception ex) {
				LOG.e("Booker", "Error in DefaultSettings load: " + ex.getMessage());
			}
			// The table holds a single row.
			break;
		}
	}

	/**
	 * <p>Stores the cached settings in the DB, inserting the row if there is none yet.</p>
	 */
	public void update() {
		// A null result means nothing is written.
		String hexSettings = Serializer.serialize(settings);
		if (hexSettings != null) {
			// 0 rows changed means there is no row yet, so the first save inserts it.
			if (dbHelper.update(SeldalioDefs.TABLE_DEF_SETTINGS,
					SeldalioDefs.COLUMN_DEF_SETTINGS, hexSettings) == 0) {
				dbHelper.insert(SeldalioDefs.TABLE_DEF_SETTINGS,
						SeldalioDefs.COLUMN_DEF_SETTINGS, hexSettings);
			}
		}
	}
}
