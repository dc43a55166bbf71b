package com.torsaria.client;

import com.torsaria.center.UserInfo;
import com.torsaria.client.entities.Room;
import com.torsaria.client.entities.User;
import com.torsaria.client.entities.variables.RoomVariable;
import com.torsaria.core.v2.entities.data.WPObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Stand-in for the multiplayer client library: the rooms and users that one client (or the
 * stand-in server itself) knows. Each holds its own copies; what is added is copied, as a network
 * would deliver it.
 */
public class EntityManager {
	final Map<Integer, Room> rooms = new ConcurrentSkipListMap<Integer, Room>();
	final Map<Integer, User> users = new ConcurrentSkipListMap<Integer, User>();

	public List<Room> getRoomList() {
		return new ArrayList<Room>(rooms.values());
	}

	public List<User> getUserList() {
		return new ArrayList<User>(users.values());
	}

	Room named(String name) {
		for (Room room : rooms.values()) {
			if (room.getName().equals(name)) {
				return room;
			}
		}
		return null;
	}

	Room addRoom(Room room) {
		Room copy = new Room(room.getId(), room.getName(), room.isGame(), room.getMaxUsers());
		rooms.put(copy.getId(), copy);
		setVariables(copy.getId(), room.variables.values());
		return copy;
	}

	void addUser(User user) {
		UserInfo info = new UserInfo();
		info.setUserId(user.getUserInfo().getUserId());
		info.setName(user.getName());
		info.setIcon(user.getUserInfo().getIcon());
		info.setLevel(user.getUserInfo().getLevel());
		users.put(user.getId(), new User(user.getId(), info));
	}

	void join(int userId, int roomId) {
		User user = users.get(userId);
		user.room = rooms.get(roomId);
		user.room.users.add(user);
	}

	void leave(int userId) {
		User user = users.get(userId);
		if (user.room != null) {
			user.room.users.remove(user);
			user.room = null;
		}
	}

	void setVariables(int roomId, Iterable<RoomVariable> variables) {
		for (RoomVariable v : variables) {
			rooms.get(roomId).variables.put(v.getName(), new RoomVariable(v.getName(), WPObject.copy(v.getValue())));
		}
	}

	EntityManager copy() {
		EntityManager copy = new EntityManager();
		for (Room room : rooms.values()) {
			copy.addRoom(room);
		}
		for (User user : users.values()) {
			copy.addUser(user);
			if (user.room != null) {
				copy.join(user.getId(), user.room.getId());
			}
		}
		return copy;
	}
}
