package com.valberio.standin;

import java.net.BindException;

/** Starts the stand-ins once per test JVM, at the ports that pom.xml's settings name. */
public class StandIns {

	public static void start() throws Exception {
		try {
			StandInServer.start(18080);
		} catch (BindException e) {
			// another test class started it
		}
	}
}
