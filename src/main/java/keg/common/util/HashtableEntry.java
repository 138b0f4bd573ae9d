/*
 * Node of a singly linked bucket chain with cached hash, key and value.
 */
package keg.common.util;

/**
 * One entry of a Hashtable bucket chain.
 */
class HashtableEntry implements Cloneable {
    int hash;
    Object key;
    Object value;
    HashtableEntry next;

    protected Object clone() {
	HashtableEntry entry = new HashtableEntry();
	entry.hash = hash;
	entry.key = key;
	entry.value = value;
	// Clones the chain's tail recursively; keys and values are shared.
	entry.next = (next != null) ? (HashtableEntry)next.clone() : null;
	return entry;
    }
}
