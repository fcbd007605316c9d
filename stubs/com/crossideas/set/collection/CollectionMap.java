/*
 * Stand-in for the com.crossideas.set library, which no registry serves: a small working
 * replacement holding only the members that com.jaldefen.rm.algorithms calls.
 */
package com.crossideas.set.collection;

import com.crossideas.set.extras.interfaces.ExtraSet;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A map from each key to a collection of values; each collection starts as a copy of an empty prototype.
 */
public class CollectionMap<K, V, C extends Collection<V>> extends HashMap<K, C> {
	private static final long serialVersionUID = 1L;

	private final Collection<V> prototype;

	public CollectionMap(C prototype) {
		this.prototype = prototype;
	}

	/**
	 * @param prototype the empty collection that each key's collection copies; its type may differ from <code>C</code>
	 */
	@SuppressWarnings("unchecked")
	public static <K, V, C extends Collection<V>> CollectionMap<K, V, C> newCollectionMap(Collection<V> prototype) {
		return new CollectionMap<K, V, C>((C) prototype);
	}

	@SuppressWarnings("unchecked")
	private C newCollection() {
		if (prototype instanceof ExtraSet)
			return (C) ((ExtraSet<V>) prototype).clone();
		try {
			C res = (C) prototype.getClass().getDeclaredConstructor().newInstance();
			res.addAll(prototype);
			return res;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot copy " + prototype.getClass(), e);
		}
	}

	private C collectionOf(K key) {
		C res = get(key);
		if (res == null)
			super.put(key, res = newCollection());
		return res;
	}

	/**
	 * Adds a value to the key's collection.
	 */
	public boolean putItem(K key, V value) {
		return collectionOf(key).add(value);
	}

	/**
	 * Adds values to the key's collection; <code>null</code> values change nothing.
	 */
	public boolean putAllItems(K key, Collection<? extends V> values) {
		return values != null && collectionOf(key).addAll(values);
	}

	/**
	 * Puts a collection of any type under the key.
	 */
	@SuppressWarnings("unchecked")
	public C put(K key, Collection<V> values) {
		return super.put(key, (C) values);
	}

	/**
	 * For each entry <code>v -&gt; k</code> of the map, adds <code>v</code> to the collection of <code>k</code>.
	 */
	public void mapValueToKeys(Map<? extends V, ? extends K> map) {
		for (Map.Entry<? extends V, ? extends K> e : map.entrySet())
			putItem(e.getValue(), e.getKey());
	}
}
