package com.torsaria.client.entities.variables;

/** Stand-in for the multiplayer client library: a room variable that a client sets. */
public class WPRoomVariable extends RoomVariable {
	public WPRoomVariable(String name, Object value) {
		super(name, value);
	}
}
