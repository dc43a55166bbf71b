package com.torsaria.client.requests;

import android.content.Context;

import com.torsaria.center.UserInfo;
import com.torsaria.client.GameServer;
import com.torsaria.client.TorsariaClient;
import com.torsaria.client.util.WPSessionUtils;

/**
 * Stand-in for the multiplayer client library: logs in as the user of the session that the game
 * center saved ("userid;name;sid;").
 */
public class LoginRequest implements IRequest {
	private final UserInfo userInfo = new UserInfo();

	public LoginRequest(Context context) {
		String session = WPSessionUtils.loadSession(context);
		String[] parts = session == null ? new String[0] : session.split(";");
		if (parts.length > 1) {
			userInfo.setUserId(parts[0]);
			userInfo.setName(parts[1]);
		}
	}

	public void execute(GameServer server, TorsariaClient sender) {
		server.login(sender, userInfo);
	}
}
