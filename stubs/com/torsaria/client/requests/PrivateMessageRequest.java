package com.torsaria.client.requests;

import com.torsaria.client.GameServer;
import com.torsaria.client.TorsariaClient;
import com.torsaria.core.v2.entities.data.IWPObject;

/** Stand-in for the multiplayer client library: a message with data to one user (by id). */
public class PrivateMessageRequest implements IRequest {
	private final String message;
	private final int recipientId;
	private final IWPObject data;

	public PrivateMessageRequest(String message, int recipientId, IWPObject data) {
		this.message = message;
		this.recipientId = recipientId;
		this.data = data;
	}

	public void execute(GameServer server, TorsariaClient sender) {
		server.privateMessage(sender, message, recipientId, data);
	}
}
