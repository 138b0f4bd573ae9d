/*
 * A chained hash map: an array of buckets, each holding a singly linked list of HashtableEntry
 * nodes. put, get, containsKey and remove all hash the key the same way, clear the sign bit and
 * take the remainder by the array length to choose a bucket. A count reaching threshold (capacity
 * × loadFactor) makes put call rehash, which grows the array to 2n+1. Neither keys nor values may
 * be null.
 */
package keg.common.util;

import java.util.Dictionary;
import java.util.Enumeration;

public class Hashtable extends Dictionary implements Cloneable {
    private HashtableEntry table[];
    private int count;
    private int threshold;
    private float loadFactor;

    public Hashtable(int initialCapacity, float loadFactor) {
    	// With the defaults, 101 buckets at 0.75 give a threshold of 75.
    	if ((initialCapacity <= 0) || (loadFactor <= 0.0)) {
    	    throw new IllegalArgumentException();
    	}
    	this.loadFactor = loadFactor;
    	table = new HashtableEntry[initialCapacity];
    	threshold = (int)(initialCapacity * loadFactor);
    }
    public Hashtable(int initialCapacity) {
	this(initialCapacity, 0.75f);
    }
    public Hashtable() {
	this(101, 0.75f);
    }
    public int size() {
	return count;
    }
    public boolean isEmpty() {
	return count == 0;
    }
    public synchronized Enumeration keys() {
    	return new HashtableEnumerator(table, true);
    }
    public synchronized Enumeration elements() {
    	return new HashtableEnumerator(table, false);
    }
    /**
     * Matches on values, not keys, so it scans every bucket.
     */
    public synchronized boolean contains(Object value) {
    	if (value == null) {
    	    throw new NullPointerException();
    	}
    	HashtableEntry tab[] = table;
    	for (int i = tab.length ; i-- > 0 ;) {
    	    for (HashtableEntry e = tab[i] ; e != null ; e = e.next) {
    		if (e.value.equals(value)) {
    		    return true;
    		}
    	    }
    	}
    	return false;
    }
    public synchronized boolean containsKey(Object key) {
	HashtableEntry tab[] = table;
	int hash = key.hashCode();
	// Masking with 0x7FFFFFFF keeps the index non-negative: a hash of -7 becomes 2147483641, which
	// lands in bucket 27 of 101.
	int index = (hash & 0x7FFFFFFF) % tab.length;
	for (HashtableEntry e = tab[index] ; e != null ; e = e.next) {
	    if ((e.hash == hash) && e.key.equals(key)) {
		return true;
	    }
	}
	return false;
    }
    public synchronized Object get(Object key) {
	HashtableEntry tab[] = table;
	int hash = key.hashCode();
	int index = (hash & 0x7FFFFFFF) % tab.length;
	for (HashtableEntry e = tab[index] ; e != null ; e = e.next) {
	    if ((e.hash == hash) && e.key.equals(key)) {
		return e.value;
	    }
	}
	return null;
    }
    protected void rehash() {
    	int oldCapacity = table.length;
    	HashtableEntry oldTable[] = table;
    	// 101 grows to 203 buckets with threshold 152. Each entry is relinked at the head of its
    	// new bucket, so the order within a chain can reverse.
    	int newCapacity = oldCapacity * 2 + 1;
    	HashtableEntry newTable[] = new HashtableEntry[newCapacity];
    	threshold = (int)(newCapacity * loadFactor);
    	table = newTable;
    	for (int i = oldCapacity ; i-- > 0 ;) {
    	    for (HashtableEntry old = oldTable[i] ; old != null ; ) {
    		HashtableEntry e = old;
    		old = old.next;
    		int index = (e.hash & 0x7FFFFFFF) % newCapacity;
    		e.next = newTable[index];
    		newTable[index] = e;
    	    }
    	}
    }
    public synchronized Object put(Object key, Object value) {
	if (value == null) {
	    throw new NullPointerException();
	}
	HashtableEntry tab[] = table;
	int hash = key.hashCode();
	int index = (hash & 0x7FFFFFFF) % tab.length;
	for (HashtableEntry e = tab[index] ; e != null ; e = e.next) {
	    // An existing key has its value replaced in place, and count is unchanged.
	    if ((e.hash == hash) && e.key.equals(key)) {
		Object old = e.value;
		e.value = value;
		return old;
	    }
	}
	// With a threshold of 75, the 76th distinct key finds count at 75, so put rehashes and calls
	// itself again to recompute the index against the new table.
	if (count >= threshold) {
	    rehash();
	    return put(key, value);
	} else {
	    HashtableEntry e = new HashtableEntry();
	    e.hash = hash;
	    e.key = key;
	    e.value = value;
	    e.next = tab[index];
	    tab[index] = e;
	    count++;
	    return null;
	}
    }
    public synchronized Object remove(Object key) {
	HashtableEntry tab[] = table;
	int hash = key.hashCode();
	int index = (hash & 0x7FFFFFFF) % tab.length;
	HashtableEntry e = tab[index];
	for (HashtableEntry prev = null ; e != null ; prev = e, e = e.next) {
	    if ((e.hash == hash) && e.key.equals(key)) {
		if (prev != null) {
		    prev.next = e.next;
		} else {
		    tab[index] = e.next;
		}
		count--;
		return e.value;
	    }
	}
	return null;
    }
    public synchronized void clear() {
	HashtableEntry tab[] = table;
	for (int index = tab.length; --index >= 0; )
	    tab[index] = null;
	count = 0;
    }
    public synchronized Object clone() {
	try {
	    Hashtable t = (Hashtable)super.clone();
	    t.table = new HashtableEntry[table.length];
	    for (int i = table.length ; i-- > 0 ; ) {
		// Only the bucket heads are cloned here, through HashtableEntry.clone.
		t.table[i] = (table[i] != null)
		    ? (HashtableEntry)table[i].clone() : null;
	    }
	    return t;
	} catch (CloneNotSupportedException e) { 
	    // this shouldn't happen, since we are Cloneable
	    throw new InternalError();
	}
    }

    public synchronized String toString() {
    	int max = size() - 1;
    	StringBuffer buf = new StringBuffer();
    	Enumeration k = keys();
    	Enumeration e = elements();
    	buf.append("{");
    	// Pairs the i-th key with the i-th value, so it relies on keys() and elements() visiting
    	// entries in the same order. An empty table gives "{}".
    	for (int i = 0; i <= max; i++) {
    		String key = k.nextElement().toString();
    		String val = e.nextElement().toString();
    		buf.append(key + "=" + val);
    		if (i < max) buf.append(", ");
    	}
    	buf.append("}");
    	return buf.toString();
    }
}
