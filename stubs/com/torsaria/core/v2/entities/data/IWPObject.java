package com.torsaria.core.v2.entities.data;

import java.util.Set;

/** Stand-in for the multiplayer client library: a keyed data object sent to the server. */
public interface IWPObject {
	boolean containsKey(String key);

	/** The keys in the order in which they were first put. */
	Set<String> getKeys();

	void putBool(String key, boolean value);

	void putInt(String key, int value);

	Integer getInt(String key);

	void putLong(String key, long value);

	Long getLong(String key);

	void putUtfString(String key, String value);

	String getUtfString(String key);

	void putByteArray(String key, byte[] value);

	byte[] getByteArray(String key);

	void putWPObject(String key, IWPObject value);

	IWPObject getWPObject(String key);

	void putWPArray(String key, IWPArray value);

	IWPArray getWPArray(String key);
}
