package com.torsaria.client.requests;

import com.torsaria.client.GameServer;
import com.torsaria.client.TorsariaClient;
import com.torsaria.client.entities.Room;

/**
 * Stand-in for the multiplayer client library: creates a room and may join it. A user is in one
 * room at most, so joining leaves the room the user is in, which is roomToLeave.
 */
public class CreateRoomRequest implements IRequest {
	private final RoomSettings settings;
	private final boolean autoJoin;

	public CreateRoomRequest(RoomSettings settings, boolean autoJoin, Room roomToLeave) {
		this.settings = settings;
		this.autoJoin = autoJoin;
	}

	public void execute(GameServer server, TorsariaClient sender) {
		server.create(sender, settings.name, settings.game, settings.maxUsers, autoJoin);
	}
}
