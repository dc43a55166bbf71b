package com.torsaria.client.requests;

import com.torsaria.client.GameServer;
import com.torsaria.client.TorsariaClient;
import com.torsaria.client.entities.variables.RoomVariable;

import java.util.List;

/** Stand-in for the multiplayer client library: sets variables of the sender's room. */
public class SetRoomVariablesRequest implements IRequest {
	private final List<RoomVariable> variables;

	public SetRoomVariablesRequest(List<RoomVariable> variables) {
		this.variables = variables;
	}

	public void execute(GameServer server, TorsariaClient sender) {
		server.setVariables(sender, variables);
	}
}
