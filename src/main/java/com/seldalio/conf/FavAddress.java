package com.seldalio.conf;

import com.seldalio.common.Address;
import com.seldalio.utils.DatabaseHelper;
import com.seldalio.utils.LOG;
import com.seldalio.utils.Serializer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * <p>Handles the one instance storing the user's favourite addresses,
 * one serialized Address per row of the FavAddress table, keyed by DB id.
 * Performs insert, update, delete and home address look-up.</p>
 */
public class FavAddress {
	/** FavAddress single instance object */
	private static FavAddress favAddress = null;

	/** Singleton database handler. */
	private final DatabaseHelper dbHelper;

	/** Favourite addresses, newest first, keyed by DB id. */
	private Map<Integer, Address> favAddresses;

	/**
	 * <p>Retrieves the single instance favAddress object for FavAddress class.</p>
	 * @return FavAddress instance.
	 */
	public static FavAddress getInstance() {
		// Lazily created and loaded from the DB on first call, like JobBookings.
		if (favAddress == null) {
			favAddress = new FavAddress();
			// load() runs only here, so the map holds the DB as of the first call plus changes
			// made through this class.
			favAddress.load();
		}

		return favAddress;
	}

	/**
	 * <p>Class constructor.</p>
	 */
	private FavAddress() {
		dbHelper = DatabaseHelper.getInstance();
		favAddresses = new LinkedHashMap<Integer, Address>();
	}

	/**
	 * <p>Returns map of favourite addresses.</p>
	 * @return Map<db_id, Address>.
	 */
	public Map<Integer, Address> getFavAddress() {
		// Returns the live map, which insert updates in place.
		return favAddresses;
	}

	/**
	 * <p>Inserts serialized address into DB and adds it at the front of the
	 * favourite address list.</p>
	 * @param address Address which needs to be inserted into db.
	 * @return DB id of the address on success, -1 on failure.
	 */
	public int insert(Address address) {
		String hexAddress = Serializer.serialize(address);
		if (hexAddress == null) {
			// -1 matches the failure value of dbHelper.insert, so callers check one value.
			return -1;
		}

		int id = dbHelper.insert(SeldalioDefs.TABLE_FAV_ADDRESS,
				SeldalioDefs.COLUMN_FAV_ADDRESS, hexAddress);
		if (id != -1) {
			// The map is refilled so the new address is iterated first, as after a reload
			// (newest first), and a map that a caller holds sees it.
			Map<Integer, Address> temp = new LinkedHashMap<Integer, Address>();
			// E.g. with ids 5 and 3 held, inserting id 7 gives the order 7, 5, 3.
			temp.put(id, address);
			temp.putAll(favAddresses);
			favAddresses.clear();
			favAddresses.putAll(temp);
		}

		return id;
	}

	/**
	 * <p>Updates the address in the DB and in the list, keeping its position.</p>
	 * @param address Updated address.
	 * @param id DB Id of the address.
	 */
	public void update(Address address, int id) {
		String hexAddress = Serializer.serialize(address);
		if (hexAddress != null) {
			// The map changes only when the DB row was updated; put keeps an existing key's
			// position, and an id not yet in the map is added last.
			if (dbHelper.updateRow(SeldalioDefs.TABLE_FAV_ADDRESS, id,
					SeldalioDefs.COLUMN_FAV_ADDRESS, hexAddress) > 0) {
				favAddresses.put(id, address);
			}
		}
	}

	/**
	 * <p>Deletes the address with id from the list and the database.</p>
	 * @param id DB ID of address to remove.
	 */
	public void delete(int id) {
		// An id not in the map is ignored here.
		favAddresses.remove(id);
		dbHelper.delete(SeldalioDefs.TABLE_FAV_ADDRESS, id);
	}

	/**
	 * <p>Returns the DB id of the home address.</p>
	 * @return DB id of the first address marked as home, -1 when there is none.
	 */
	public int getHomeAddressId() {
		// With several home addresses, the first in map order is returned.
		for (Entry<Integer, Address> entry : favAddresses.entrySet()) {
			if (entry.getValue().isHome) {
				return entry.getKey();
			}
		}

		return -1;
	}

	/**
	 * <p>Checks if the maximum number of favourite addresses has been reached.</p>
	 * @return True if the limit is reached, false otherwise.
	 */
	public boolean isMaxLimitReached() {
		// Reached when size equals the limit; insert does not check it, so callers must.
		return (favAddresses.size() >= SeldalioDefs.FAV_ADDRESS_MAX_LIMIT);
	}

	/**
	 * <p>Returns the Address object from string from the DB.</p>
	 * @param hex Serialized Address string.
	 * @return Address when successfully deserialized, null otherwise.
	 */
	private Address getAddress(String hex) {
		Address address = null;
		// A null hex gives null without logging.
		if (hex != null) {
			try {
				address = (Address) Serializer.deserialize(hex);
			} catch (Exception ex) {
				LOG.e("Booker", "Error in FavAddress getAddress: " + ex.getMessage());
			}
		}

		return address;
	}

	/**
	 * <p>Loads the favourite addresses from DB, newest first.</p>
	 */
	private void load() {
		// Map order follows the order in which getValues returns the rows.
		Map<Integer, String> addressStrings = dbHelper.getValues(SeldalioDefs.TABLE_FAV_ADDRESS);
		// Cleared so entries no longer in the DB do not remain.
		favAddresses.clear();

		for (Entry<Integer, String> entry : addressStrings.entrySet()) {
			Address a = getAddress(entry.getValue());
			// Skip rows that could not be deserialized
			if (a == null) {
				continue;
			}
			favAddresses.put(entry.getKey(), a);
		}
	}
}
