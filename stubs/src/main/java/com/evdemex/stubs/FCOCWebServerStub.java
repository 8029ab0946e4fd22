/*
 * STAND-IN for the maker's web server (not the real server), on this machine only: serves the
 * software release list that it is given, as a plain text file, and takes the error reports
 * (multipart POST with errorApp, password and logfile), keeping what it received.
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
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FCOCWebServerStub
{
	private final HttpServer m_Server;
	private volatile Path m_ReleasesFile;
	/** The fields of each error report received (the log file under "logfile") */
	private final List<Map<String, byte[]>> m_aReports = new CopyOnWriteArrayList<Map<String, byte[]>>();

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
		m_Server.createContext("/report.html", this::handleReport);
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

	/** The address of the error report, for the evdemex.report.url setting */
	public String getReportURL()
	{
		return "http://127.0.0.1:" + getPort() + "/report.html";
	}

	public List<Map<String, byte[]>> getReports()
	{
		return m_aReports;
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

	/**
	 * Takes a multipart/form-data POST. Each part is "headers CRLF CRLF content CRLF" between
	 * "--boundary" lines. Answers "Error: ..." when a field is missing.
	 */
	private void handleReport(HttpExchange Exchange) throws IOException
	{
		String szType = String.valueOf(Exchange.getRequestHeaders().getFirst("Content-Type"));
		String szBody = new String(Exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, byte[]> aFields = new TreeMap<String, byte[]>();
		int nBoundary = szType.indexOf("boundary=");
		if ("POST".equals(Exchange.getRequestMethod()) && nBoundary >= 0)
		{
			for (String szPart : szBody.split("--" + szType.substring(nBoundary + 9), -1))
			{
				int nContent = szPart.indexOf("\r\n\r\n");
				int nName = szPart.indexOf("name=\"");
				if (!szPart.startsWith("\r\n") || nContent < 0 || nName < 0 || nName > nContent || !szPart.endsWith("\r\n"))
					continue;
				String szName = szPart.substring(nName + 6, szPart.indexOf('"', nName + 6));
				aFields.put(szName, szPart.substring(nContent + 4, szPart.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		String szAnswer = "Report received";
		for (String szField : new String[] {"errorApp", "password", "logfile"})
			if (!aFields.containsKey(szField))
				szAnswer = "Error: field " + szField + " missing";
		if (!szAnswer.startsWith("Error:"))
			m_aReports.add(aFields);
		reply(Exchange, 200, szAnswer.getBytes(StandardCharsets.UTF_8));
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
