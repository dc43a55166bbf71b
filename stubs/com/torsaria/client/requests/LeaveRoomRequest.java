package com.torsaria.client.requests;

import com.torsaria.client.GameServer;
import com.torsaria.client.TorsariaClient;

/** Stand-in for the multiplayer client library: leaves the room the user is in. */
public class LeaveRoomRequest implements IRequest {
	public void execute(GameServer server, TorsariaClient sender) {
		server.leave(sender);
	}
}
