package com.torsaria.client.entities.variables;

import com.torsaria.core.v2.entities.data.IWPObject;

/** Stand-in for the multiplayer client library: a named value kept by a room. */
public class RoomVariable {
	private final String name;
	private final Object value;

	public RoomVariable(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public String getStringValue() {
		return (String) value;
	}

	public IWPObject getWPObjectValue() {
		return (IWPObject) value;
	}
}
