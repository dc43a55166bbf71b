package com.torsaria.client.entities;

import com.torsaria.client.entities.variables.RoomVariable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the multiplayer client library: a room as one client (or the stand-in server)
 * knows it. The public lists are the stand-in's own bookkeeping.
 */
public class Room {
	private final int id;
	private final String name;
	private final boolean game;
	private final int maxUsers;
	public final List<User> users = new CopyOnWriteArrayList<User>();
	public final Map<String, RoomVariable> variables = new ConcurrentHashMap<String, RoomVariable>();

	public Room(int id, String name, boolean game, int maxUsers) {
		this.id = id;
		this.name = name;
		this.game = game;
		this.maxUsers = maxUsers;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isGame() {
		return game;
	}

	public int getMaxUsers() {
		return maxUsers;
	}

	public int getUserCount() {
		return users.size();
	}

	public boolean containsUser(User user) {
		for (User u : users) {
			if (user != null && u.getId() == user.getId()) {
				return true;
			}
		}
		return false;
	}

	public List<User> getUserList() {
		return new ArrayList<User>(users);
	}

	public RoomVariable getVariable(String name) {
		return variables.get(name);
	}
}
