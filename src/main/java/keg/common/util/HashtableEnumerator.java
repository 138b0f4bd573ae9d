/*
 * Walks the bucket array from the last index down to zero, following each chain; the keys flag
 * picks whether keys or values are returned.
 */
package keg.common.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the keys or the values of a Hashtable.
 */
class HashtableEnumerator implements Enumeration {
    boolean keys;
    int index;
    HashtableEntry table[];
    HashtableEntry entry;

    HashtableEnumerator(HashtableEntry table[], boolean keys) {
	this.table = table;
	this.keys = keys;
	this.index = table.length;
    }
    public boolean hasMoreElements() {
	if (entry != null) {
	    return true;
	}
	// Decrements before reading, so index ends at the bucket just loaded into entry.
	while (index-- > 0) {
	    if ((entry = table[index]) != null) {
		return true;
	    }
	}
	return false;
    }
    public Object nextElement() {
	if (entry == null) {
	    while ((index-- > 0) && ((entry = table[index]) == null));
	}
	if (entry != null) {
	    HashtableEntry e = entry;
	    entry = e.next;
	    return keys ? e.key : e.value;
	}
	// Reached only once every bucket is exhausted.
	throw new NoSuchElementException("HashtableEnumerator");
    }
}
