package com.valberio.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Stand-in for the servers that can't be had here: one small HTTP server on this machine that
 * serves the record site and the game center's API. The app reaches it through the system
 * properties that pom.xml sets for the tests, which point its URLs at 127.0.0.1.
 */
public class StandInServer {

	/** Starts the stand-in on 127.0.0.1 at the port (0: any free one); returns it started. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		CenterApi.register(server);
		RecordSite.register(server);
		server.start();
		return server;
	}
}
