/*
 * STAND-IN for the maker's web server (not the real server): serves the software release list that
 * it is given, as a plain text file, on this machine only.
 */
package com.evdemex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FCOCWebServerStub
{
	private final HttpServer m_Server;
	private volatile Path m_ReleasesFile;

	/**
	 * Starts the server on 127.0.0.1.
	 * @param nPort The TCP port, 0 for any free port.
	 * @param ReleasesFile The release list served at /releases.txt.
	 */
	public FCOCWebServerStub(int nPort, Path ReleasesFile) throws IOException
	{
		m_ReleasesFile = ReleasesFile;
		m_Server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), nPort), 0);
		m_Server.createContext("/releases.txt", this::handleReleases);
		m_Server.start();
	}

	public int getPort()
	{
		return m_Server.getAddress().getPort();
	}

	/** The address of the release list, for the evdemex.update.url setting */
	public String getReleasesURL()
	{
		return "http://127.0.0.1:" + getPort() + "/releases.txt";
	}

	public void setReleasesFile(Path ReleasesFile)
	{
		m_ReleasesFile = ReleasesFile;
	}

	public void stop()
	{
		m_Server.stop(0);
	}

	private void handleReleases(HttpExchange Exchange) throws IOException
	{
		byte[] acBody = Files.readAllBytes(m_ReleasesFile);
		Exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		reply(Exchange, 200, acBody);
	}

	private static void reply(HttpExchange Exchange, int nCode, byte[] acBody) throws IOException
	{
		Exchange.sendResponseHeaders(nCode, acBody.length);
		try (OutputStream Out = Exchange.getResponseBody())
		{
			Out.write(acBody);
		}
	}

	/**
	 * Usage: FCOCWebServerStub [port] [release list file]; defaults 8080 and releases.txt.
	 */
	public static void main(String[] args) throws IOException
	{
		int nPort = (args.length > 0) ? Integer.parseInt(args[0]) : 8080;
		Path ReleasesFile = Paths.get((args.length > 1) ? args[1] : "releases.txt");
		FCOCWebServerStub Server = new FCOCWebServerStub(nPort, ReleasesFile);

		System.out.println("Web server stand-in on " + Server.getReleasesURL());
	}
}
