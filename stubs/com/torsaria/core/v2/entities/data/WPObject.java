package com.torsaria.core.v2.entities.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the multiplayer client library: a keyed data object sent to the server. Keys keep
 * the order in which they were first put.
 */
public class WPObject implements IWPObject {
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	/** A deep copy of a value as the wire would deliver it: objects, arrays and bytes are new. */
	public static Object copy(Object value) {
		if (value instanceof WPObject) {
			WPObject copy = new WPObject();
			for (Map.Entry<String, Object> e : ((WPObject) value).values.entrySet()) {
				copy.values.put(e.getKey(), copy(e.getValue()));
			}
			return copy;
		}
		if (value instanceof WPArray) {
			WPArray copy = new WPArray();
			for (Object item : ((WPArray) value).items) {
				copy.items.add(copy(item));
			}
			return copy;
		}
		return value instanceof byte[] ? ((byte[]) value).clone() : value;
	}

	public boolean containsKey(String key) {
		return values.containsKey(key);
	}

	public Set<String> getKeys() {
		return values.keySet();
	}

	public void putBool(String key, boolean value) {
		values.put(key, value);
	}

	public void putInt(String key, int value) {
		values.put(key, value);
	}

	public Integer getInt(String key) {
		return (Integer) values.get(key);
	}

	public void putLong(String key, long value) {
		values.put(key, value);
	}

	public Long getLong(String key) {
		return (Long) values.get(key);
	}

	public void putUtfString(String key, String value) {
		values.put(key, value);
	}

	public String getUtfString(String key) {
		return (String) values.get(key);
	}

	public void putByteArray(String key, byte[] value) {
		values.put(key, value);
	}

	public byte[] getByteArray(String key) {
		return (byte[]) values.get(key);
	}

	public void putWPObject(String key, IWPObject value) {
		values.put(key, value);
	}

	public IWPObject getWPObject(String key) {
		return (IWPObject) values.get(key);
	}

	public void putWPArray(String key, IWPArray value) {
		values.put(key, value);
	}

	public IWPArray getWPArray(String key) {
		return (IWPArray) values.get(key);
	}
}
