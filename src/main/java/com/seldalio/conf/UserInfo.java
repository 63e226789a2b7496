package com.seldalio.conf;

import com.seldalio.utils.DatabaseHelper;
import com.seldalio.utils.LOG;
import com.seldalio.utils.Serializer;

import java.util.Map;
import java.util.Map.Entry;

/**
 * <p>Handles the one instance of the user's details (name, phone and
 * email), kept serialized in the single row of the UserInfo table.</p>
 */
public class UserInfo {
	/** UserInfo single instance object */
	private static UserInfo userInfo = null;

	/** Singleton database handler. */
	private final DatabaseHelper dbHelper;

	/** Cached user details; callers change its fields and then call update(). */
	private User user;

	/**
	 * <p>Retrieves the single instance userInfo object for UserInfo class.</p>
	 * @return UserInfo instance.
	 */
	public static UserInfo getInstance() {
		// Creating the instance does not read the DB; callers call load() for the stored user.
		if (userInfo == null) {
			userInfo = new UserInfo();
		}

		return userInfo;
	}

	/**
	 * <p>Class constructor.</p>
	 */
	private UserInfo() {
		dbHelper = DatabaseHelper.getInstance();
		user = new User();
	}

	/**
	 * <p>Returns the cached user details, empty until load() finds a stored copy.</p>
	 * @return User, never null.
	 */
	public User getUser() {
		return user;
	}

	/**
	 * <p>Loads the user details from the DB. Without a readable row the
	 * current user details are kept.</p>
	 */
	public void load() {
		Map<Integer, String> rows = dbHelper.getValues(SeldalioDefs.TABLE_USER_INFO);
		for (Entry<Integer, String> entry : rows.entrySet()) {
			try {
				// If the row fails to deserialize, the previous user details stay.
				user = (User) Serializer.deserialize(entry.getValue());
			} catch (Exception ex) {
				LOG.e("Booker", "Error in UserInfo load: " + ex.getMessage());
			}
			// The table holds a single row.
			break;
		}
	}

	/**
	 * <p>Stores the cached user details in the DB, inserting the row if there is none yet.</p>
	 */
	public void update() {
		// A null result means nothing is written.
		String hexUser = Serializer.serialize(user);
		if (hexUser != null) {
			// 0 rows changed means there is no row yet, so the first save inserts it.
			if (dbHelper.update(SeldalioDefs.TABLE_USER_INFO,
					SeldalioDefs.COLUMN_USER_INFO, hexUser) == 0) {
				dbHelper.insert(SeldalioDefs.TABLE_USER_INFO,
						SeldalioDefs.COLUMN_USER_INFO, hexUser);
			}
		}
	}
}
