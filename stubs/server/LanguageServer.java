/*
 * Serves fixed store and draft inventories and language packages over HTTP on a loopback ephemeral
 * port. Each inventory line lists name, version, zipped package size, required app version and an
 * optional previous name. A package response sends half its body and then blocks while its name is
 * held, so transfers can be stopped midway; publish() changes only the version served.
 */
package com.welnolio.im.android.touch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * STAND-IN for the language server: a small HTTP server on loopback (an ephemeral port) serving
 * the store and draft inventories and the language packages the way zInventoryService reads them:
 * GET /store/Inventory.zip and /draft/Inventory.zip (zips holding Inventory.txt, format in
 * zInventoryService), GET /store/<name>.zip and /draft/<name>.zip (zips holding the language's
 * 1.zdb, from stubs/languages/<locale>/). The store offers en_US and es_ES (formerly the draft
 * draft_es_ES); the draft inventory offers draft_es_ES. publish() raises a language's version (an
 * update); hold() keeps the packages of the languages named half sent until released.
 */
public final class LanguageServer
{
	private final HttpServer server;
	private final Map<String, String[]> languages = new LinkedHashMap<String, String[]>();
	private final Set<String> held = new HashSet<String>();

	public LanguageServer() throws IOException
	{
		// name -> inventory, locale folder, version, required app version, previous name
		languages.put("en_US", new String[] { "store", "en_US", "1", "1", "" });
		languages.put("es_ES", new String[] { "store", "es_ES", "1", "1", "draft_es_ES" });
		languages.put("draft_es_ES", new String[] { "draft", "es_ES", "1", "1", "" });
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address for the app's setting "language_server". */
	public String address()
	{
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	public synchronized void publish(String name, int version)
	{
		languages.get(name)[2] = String.valueOf(version);
	}

	public synchronized void hold(String... names)
	{
		held.clear();
		held.addAll(Arrays.asList(names));
		notifyAll();
	}

	private synchronized void waitWhileHeld(String name) throws IOException
	{
		try
		{
			while (held.contains(name))
				wait();
		}
		catch (InterruptedException e)
		{
			throw new IOException(e);
		}
	}

	private static byte[] zip(String entry, byte[] content) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(content);
		}
		return bytes.toByteArray();
	}

	/** A language's 1.zdb, marked with its version (a header line the engine ignores). */
	private static byte[] database(String locale, String version) throws IOException
	{
		return ("Version: " + version + "\n" + new String(Files.readAllBytes(Paths.get("stubs", "languages", locale, "1.zdb")), StandardCharsets.UTF_8))
			.getBytes(StandardCharsets.UTF_8);
	}

	private synchronized byte[] inventory(String folder) throws IOException
	{
		StringBuilder text = new StringBuilder("# name version size required-app-version [previous-name]\n");
		for (Map.Entry<String, String[]> language : languages.entrySet())
		{
			String[] l = language.getValue();
			if (l[0].equals(folder))
				text.append(String.join(" ", language.getKey(), l[2], String.valueOf(zip("1.zdb", database(l[1], l[2])).length), l[3], l[4]).trim()).append('\n');
		}
		return zip("Inventory.txt", text.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String[] path = exchange.getRequestURI().getPath().split("/");
		String name = path.length == 3 ? path[2].replaceFirst("\\.zip$", "") : null;
		String[] language = name != null ? languages.get(name) : null;
		byte[] body = path.length != 3 ? null : path[2].equals("Inventory.zip") ? inventory(path[1])
			: language != null && language[0].equals(path[1]) ? zip("1.zdb", database(language[1], language[2])) : null;
		if (body == null)
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body, 0, body.length / 2);
			out.flush();
			if (language != null)
				waitWhileHeld(name);
			out.write(body, body.length / 2, body.length - body.length / 2);
		}
	}
}
