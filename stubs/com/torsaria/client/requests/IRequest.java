package com.torsaria.client.requests;

import com.torsaria.client.GameServer;
import com.torsaria.client.TorsariaClient;

/** Stand-in for the multiplayer client library: a request that a client sends to the server. */
public interface IRequest {
	void execute(GameServer server, TorsariaClient sender);
}
