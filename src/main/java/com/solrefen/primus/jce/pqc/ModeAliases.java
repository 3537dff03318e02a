/*
 * Generic name-to-value table kept in insertion order. put refuses null names, null values and any
 * name already present; get returns null for unknown names but throws for a null name.
 */
package com.solrefen.primus.jce.pqc;

import java.util.LinkedHashMap;

public class ModeAliases<T> {
	private final LinkedHashMap<String, T> map = new LinkedHashMap<String, T>();
	
	public void put(String name, T value) {
		if (name == null) {
			throw new IllegalArgumentException("null name");
		}
		if (value == null) {
			throw new IllegalArgumentException("null value");			
		}
		T old = map.put(name, value); // old is null otherwise we have an inconsistent name
		if (old != null) {
			// The three messages tell apart the same instance, an equal value and a different
			// value under one name.
			if (value == old) {
				throw new IllegalArgumentException("twice " + name);				
			}
			if (value.equals(old)) {
				throw new IllegalArgumentException("twice but not the same " + name);				
			}
			throw new IllegalArgumentException("duplicate " + name + ": " + old + ", " + value);
		}
	}
	
	public T get(String name) {
		if (name == null) {
			throw new IllegalArgumentException("null name");			
		}
		return map.get(name);
	}
}
