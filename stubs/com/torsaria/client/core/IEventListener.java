package com.torsaria.client.core;

import com.torsaria.core.v2.exceptions.WPException;

/** Stand-in for the multiplayer client library: receives the events it was added for. */
public interface IEventListener {
	void dispatch(BaseEvent event) throws WPException;
}
