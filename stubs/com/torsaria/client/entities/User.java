package com.torsaria.client.entities;

import com.torsaria.center.UserInfo;

/**
 * Stand-in for the multiplayer client library: a logged-in user as one client (or the stand-in
 * server) knows it. A user is in one room at most; room is the stand-in's own bookkeeping.
 */
public class User {
	private final int id;
	private final UserInfo userInfo;
	public volatile Room room;

	public User(int id, UserInfo userInfo) {
		this.id = id;
		this.userInfo = userInfo;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return userInfo.getName();
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public boolean isJoinedInRoom(Room room) {
		Room mine = this.room;
		return room != null && mine != null && mine.getId() == room.getId();
	}
}
