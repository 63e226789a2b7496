/*
 * Holds named groups of Address shortcuts, each with description and premise text; the group list
 * starts empty.
 */
package com.seldalio.common;

import java.util.ArrayList;
import java.util.List;

public class AddressShortcut {
	public List<_group> group = new ArrayList<_group>();

	public class _group {
		public String name;
		public String description;
		public String premise;
		public List<Address> shortcut = new ArrayList<Address>();

	}
}
