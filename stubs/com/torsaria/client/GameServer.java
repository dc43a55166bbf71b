package com.torsaria.client;

import com.torsaria.center.UserInfo;
import com.torsaria.client.entities.Room;
import com.torsaria.client.entities.User;
import com.torsaria.client.entities.variables.RoomVariable;
import com.torsaria.core.v2.entities.data.IWPObject;
import com.torsaria.core.v2.entities.data.WPObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Stand-in for the game server, not part of the client library: one plain server state in this
 * JVM (users, the lobby room and game rooms) that every TorsariaClient reaches once the stand-in
 * has been started for the host and port the client connects to. Requests are handled at once;
 * each client learns the changes, in order, on its own event thread.
 */
public class GameServer {
	/** The lobby that every user joins after login; the app names it by R.string.lobbyRoom. */
	public static final String LOBBY = "象棋大厅";

	private static final Set<String> addresses = new HashSet<String>();
	private static GameServer running;

	private final EntityManager state = new EntityManager();
	private final Set<TorsariaClient> clients = new LinkedHashSet<TorsariaClient>();
	private final Map<TorsariaClient, Integer> logins = new LinkedHashMap<TorsariaClient, Integer>();
	private int nextId = 1;

	private GameServer() {
		state.addRoom(new Room(nextId++, LOBBY, false, 1000));
	}

	/** Starts the stand-in for host and port (all addresses share the one server state). */
	public static synchronized void start(String host, int port) {
		if (running == null) {
			running = new GameServer();
		}
		addresses.add(host + ":" + port);
	}

	/** Stops the stand-in: every client loses its connection, and the state is dropped. */
	public static synchronized void stop() {
		if (running != null) {
			running.drop();
		}
		running = null;
		addresses.clear();
	}

	static synchronized GameServer at(String host, int port) {
		return addresses.contains(host + ":" + port) ? running : null;
	}

	synchronized void connect(TorsariaClient client) {
		clients.add(client);
	}

	private synchronized void drop() {
		for (TorsariaClient c : clients) {
			c.post(c::lost);
		}
		clients.clear();
		logins.clear();
	}

	/** Runs step on each logged-in client's event thread, after all that was sent before. */
	private void each(Consumer<TorsariaClient> step) {
		for (TorsariaClient c : logins.keySet()) {
			c.post(() -> step.accept(c));
		}
	}

	private Room roomOf(TorsariaClient client) {
		Integer id = logins.get(client);
		return id == null ? null : state.users.get(id).room;
	}

	public synchronized void login(TorsariaClient client, UserInfo info) {
		String name = info.getName();
		String error = name == null || name.isEmpty() ? "请输入用户名" : null;
		for (User u : state.users.values()) {
			if (u.getName().equals(name)) {
				error = "用户名已被使用";
			}
		}
		if (error != null) {
			String message = error;
			client.post(() -> client.fire("loginError", "error", message));
			return;
		}
		User user = new User(nextId++, info);
		each(c -> c.entities.addUser(user));
		state.addUser(user);
		logins.put(client, user.getId());
		EntityManager copy = state.copy();
		client.post(() -> {
			client.entities = copy;
			client.mySelf = copy.users.get(user.getId());
			client.fire("login", "user", client.mySelf);
		});
	}

	public synchronized void join(TorsariaClient client, String roomName) {
		Integer userId = logins.get(client);
		Room room = state.named(roomName);
		if (userId == null) {
			return;
		}
		String error = room == null ? "房间不存在" : room.containsUser(state.users.get(userId)) ? "已在房间中"
				: room.getUserCount() >= room.getMaxUsers() ? "房间已满" : null;
		if (error != null) {
			client.post(() -> client.fire("roomJoinError", "errorMessage", error));
		} else {
			moveTo(userId, room.getId());
		}
	}

	public synchronized void create(TorsariaClient client, String name, boolean game, int maxUsers, boolean autoJoin) {
		Integer userId = logins.get(client);
		if (userId == null) {
			return;
		}
		if (state.named(name) != null) {
			client.post(() -> client.fire("roomJoinError", "errorMessage", "房间名已存在"));
			return;
		}
		Room room = new Room(nextId++, name, game, maxUsers);
		state.addRoom(room);
		each(c -> c.fire("roomAdd", "room", c.entities.addRoom(room)));
		if (autoJoin) {
			moveTo(userId, room.getId());
		}
	}

	public synchronized void leave(TorsariaClient client) {
		Integer userId = logins.get(client);
		if (userId != null) {
			leave(userId);
		}
	}

	private void moveTo(int userId, int roomId) {
		leave(userId);
		state.join(userId, roomId);
		each(c -> {
			c.entities.join(userId, roomId);
			Room room = c.entities.rooms.get(roomId);
			User user = c.entities.users.get(userId);
			if (user == c.mySelf) {
				c.fire("roomJoin", "room", room);
			}
			// everyone in the room hears who entered, the user who entered too (after roomJoin)
			if (room.containsUser(c.mySelf)) {
				c.fire("userEnterRoom", "user", user, "room", room);
			}
		});
	}

	/** Leaves the user's room; an empty game room is removed. */
	private void leave(int userId) {
		Room left = state.users.get(userId).room;
		if (left == null) {
			return;
		}
		int roomId = left.getId();
		state.leave(userId);
		each(c -> {
			Room room = c.entities.rooms.get(roomId);
			User user = c.entities.users.get(userId);
			c.entities.leave(userId);
			if (user == c.mySelf || room.containsUser(c.mySelf)) {
				c.fire("userExitRoom", "user", user, "room", room);
			}
		});
		if (left.isGame() && left.getUserCount() == 0) {
			state.rooms.remove(roomId);
			each(c -> c.fire("roomRemove", "room", c.entities.rooms.remove(roomId)));
		}
	}

	public synchronized void publicMessage(TorsariaClient client, String message) {
		Room from = roomOf(client);
		if (from == null) {
			return;
		}
		int userId = logins.get(client);
		each(c -> {
			Room room = c.entities.rooms.get(from.getId());
			if (room.containsUser(c.mySelf)) {
				c.fire("publicMessage", "sender", c.entities.users.get(userId), "message", message, "room", room);
			}
		});
	}

	/** Reaches the recipient, and the sender too, each with its own copy of the data. */
	public synchronized void privateMessage(TorsariaClient client, String message, int recipientId, IWPObject data) {
		Integer userId = logins.get(client);
		if (userId == null) {
			return;
		}
		Object sent = WPObject.copy(data);
		each(c -> {
			int me = c.mySelf.getId();
			if (me == recipientId || me == userId) {
				c.fire("privateMessage", "sender", c.entities.users.get(userId), "message", message, "data",
						WPObject.copy(sent));
			}
		});
	}

	/** Sets variables of the sender's room; everyone in it, the sender too, gets the update. */
	public synchronized void setVariables(TorsariaClient client, List<RoomVariable> variables) {
		Room room = roomOf(client);
		if (room == null) {
			return;
		}
		List<RoomVariable> sent = new ArrayList<RoomVariable>();
		List<String> names = new ArrayList<String>();
		for (RoomVariable v : variables) {
			sent.add(new RoomVariable(v.getName(), WPObject.copy(v.getValue())));
			names.add(v.getName());
		}
		state.setVariables(room.getId(), sent);
		each(c -> {
			c.entities.setVariables(room.getId(), sent);
			Room r = c.entities.rooms.get(room.getId());
			if (r.containsUser(c.mySelf)) {
				c.fire("roomVariablesUpdate", "room", r, "changedVars", new ArrayList<String>(names));
			}
		});
	}
}
