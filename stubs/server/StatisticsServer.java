/*
 * Answers every request on a loopback port with 200 and the Base64 of "OK", and records POST
 * bodies in a list that tests may read from other threads.
 */
package com.welnolio.im.android.touch;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the statistics server that the keyboard posts its counts to (zInputMethod through
 * HttpPostTask): an HTTP server on loopback at a free port that keeps the body of every POST and
 * answers every request with HTTP 200 and the Base64 of the UTF-8 text "OK", as HttpPostTask expects
 * (a GET is UrlReachabilityTask's check). The keyboard finds it through the preference
 * "statistics_server", set to url().
 */
public final class StatisticsServer implements AutoCloseable
{
	/** The bodies posted so far (a JSON array of zjgStatistics.CollectSummaryDelta's entries). */
	public final List<String> received = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public StatisticsServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange ->
		{
			byte[] body = exchange.getRequestBody().readAllBytes();
			byte[] answer = Base64.getEncoder().encode("OK".getBytes(StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(answer);
			}
			// kept once answered, so that a test that has seen it may stop the server
			if (exchange.getRequestMethod().equals("POST"))
				received.add(new String(body, StandardCharsets.UTF_8));
		});
		server.start();
	}

	public String url()
	{
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/statistics";
	}

	@Override
	public void close()
	{
		server.stop(0);
	}
}
