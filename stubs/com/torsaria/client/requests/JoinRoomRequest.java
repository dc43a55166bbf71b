package com.torsaria.client.requests;

import com.torsaria.client.GameServer;
import com.torsaria.client.TorsariaClient;
import com.torsaria.client.entities.Room;

/** Stand-in for the multiplayer client library: joins a room, leaving the one the user is in. */
public class JoinRoomRequest implements IRequest {
	private final String roomName;

	public JoinRoomRequest(String roomName) {
		this.roomName = roomName;
	}

	public JoinRoomRequest(Room room) {
		this(room == null ? null : room.getName());
	}

	public void execute(GameServer server, TorsariaClient sender) {
		server.join(sender, roomName);
	}
}
