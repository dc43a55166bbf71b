package com.torsaria.client.requests;

import com.torsaria.client.GameServer;
import com.torsaria.client.TorsariaClient;

/** Stand-in for the multiplayer client library: a message to everyone in the sender's room. */
public class PublicMessageRequest implements IRequest {
	private final String message;

	public PublicMessageRequest(String message) {
		this.message = message;
	}

	public void execute(GameServer server, TorsariaClient sender) {
		server.publicMessage(sender, message);
	}
}
