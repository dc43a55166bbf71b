package com.torsaria.client.core;

import java.util.Map;

/** Stand-in for the multiplayer client library: an event from the server and its arguments. */
public class BaseEvent {
	private final String type;
	private final Map<String, Object> arguments;

	public BaseEvent(String type, Map<String, Object> arguments) {
		this.type = type;
		this.arguments = arguments;
	}

	public String getType() {
		return type;
	}

	public Map<String, Object> getArguments() {
		return arguments;
	}
}
