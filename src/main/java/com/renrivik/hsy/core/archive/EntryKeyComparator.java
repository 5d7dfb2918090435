/*
 * Orders map entries by their String keys parsed as integers, so "10" follows "9"; non-numeric
 * keys throw NumberFormatException.
 */
package com.renrivik.hsy.core.archive;

import java.util.Comparator;
import java.util.Map;

final class EntryKeyComparator implements Comparator {

	public final int compare(Object o1, Object o2) {
		Map.Entry e1 = (Map.Entry) o1, e2 = (Map.Entry) o2;
		int k1 = Integer.valueOf((String) e1.getKey()), k2 = Integer.valueOf((String) e2.getKey());
		return k1 - k2;
	}

}
