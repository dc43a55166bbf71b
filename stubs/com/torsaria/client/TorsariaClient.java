package com.torsaria.client;

import com.torsaria.client.core.BaseEvent;
import com.torsaria.client.core.IEventListener;
import com.torsaria.client.entities.Room;
import com.torsaria.client.entities.User;
import com.torsaria.client.requests.IRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the multiplayer client library's client: it reaches the in-process stand-in
 * server (GameServer) started for the host and port it connects to. As a network client does, it
 * keeps its own copy of the rooms and users and hands events to the listeners on its own thread.
 */
public class TorsariaClient {
	private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "TorsariaClient");
		thread.setDaemon(true);
		return thread;
	});
	private final Map<String, List<IEventListener>> listeners = new ConcurrentHashMap<String, List<IEventListener>>();
	volatile GameServer server;
	volatile EntityManager entities = new EntityManager();
	volatile User mySelf;

	public TorsariaClient(boolean debug) {
	}

	/** Connects to the stand-in server started for host and port; the connection event tells. */
	public void connect(String host, int port) {
		post(() -> {
			server = GameServer.at(host, port);
			if (server != null) {
				server.connect(this);
			}
			fire("connection", "success", server != null);
		});
	}

	public boolean isConnected() {
		return server != null;
	}

	public void send(IRequest request) {
		GameServer s = server;
		if (s != null) {
			request.execute(s, this);
		}
	}

	public void addEventListener(String type, IEventListener listener) {
		listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<IEventListener>()).add(listener);
	}

	public void removeAllEventListeners() {
		listeners.clear();
	}

	public User getMySelf() {
		return mySelf;
	}

	public Room getLastJoinedRoom() {
		User me = mySelf;
		return me == null ? null : me.room;
	}

	public Room getRoomByName(String name) {
		return entities.named(name);
	}

	public List<Room> getRoomList() {
		return entities.getRoomList();
	}

	public EntityManager getRoomManager() {
		return entities;
	}

	public EntityManager getUserManager() {
		return entities;
	}

	void post(Runnable task) {
		events.execute(task);
	}

	void lost() {
		server = null;
		mySelf = null;
		entities = new EntityManager();
		fire("connectionLost");
	}

	/** Hands an event, its arguments given as name, value pairs, to the listeners of its type. */
	void fire(String type, Object... arguments) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < arguments.length; i += 2) {
			map.put((String) arguments[i], arguments[i + 1]);
		}
		BaseEvent event = new BaseEvent(type, map);
		for (IEventListener listener : listeners.getOrDefault(type, Collections.emptyList())) {
			try {
				listener.dispatch(event);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
