package com.torsaria.client.requests;

/** Stand-in for the multiplayer client library: the settings of a room to create. */
public class RoomSettings {
	final String name;
	boolean game;
	int maxUsers;

	public RoomSettings(String name) {
		this.name = name;
	}

	/** The stand-in server has one group of rooms; the id is not kept. */
	public void setGroupId(String groupId) {
	}

	public void setGame(boolean game) {
		this.game = game;
	}

	public void setMaxUsers(int maxUsers) {
		this.maxUsers = maxUsers;
	}
}
