/*
 * Checks start-up behaviour: command-line arguments in child JVMs, the initial disabled window,
 * the release-list update check at start and from the Help menu, and the About box. Child
 * processes use an update URL on port 1, so their start-up check fails. The update test instead
 * points the evdemex.update.url property at an FCOCWebServerStub serving a temporary release file,
 * and rewrites that file between the two checks.
 */
package com.synedex.ipaxesctrlApp;

import static com.synedex.ipaxesctrlApp.FCOCAppTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.evdemex.stubs.FCOCWebServerStub;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Start, software update check, About box.
 */
class FCOCIPAxesCtrlAppStartTest
{
	@TempDir
	Path m_TempDir;
	private FCOCWebServerStub m_WebServer;

	@AfterEach
	void tearDown()
	{
		if (m_WebServer != null)
			m_WebServer.stop();
	}

	/**
	 * Starts the application's main with one argument in a separate JVM that shares this class
	 * path and user.home.
	 */
	private static Process startAppProcess(String szArgument)
			throws Exception
	{
		String szJava = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		return new ProcessBuilder(szJava, "-cp", System.getProperty("java.class.path"),
				"-Duser.home=" + System.getProperty("user.home"),
				"-Devdemex.update.url=http://127.0.0.1:1/releases.txt",
				FCOCIPAxesCtrlApp.class.getName(), szArgument).start();
	}

	@Test
	void badArgumentPrintsUsageAndExitsWithMinusOne() throws Exception
	{
		Process App = startAppProcess("-x");
		assertTrue(App.waitFor(30, TimeUnit.SECONDS));
		// An exit status of -1 reads back as 255 where the status is reported as one unsigned
		// byte.
		assertEquals(255, App.exitValue());
		String szErr = new String(App.getErrorStream().readAllBytes());
		assertTrue(szErr.contains("-x is not a valid argument !"), szErr);
		assertTrue(szErr.contains("-d for developpement version."), szErr);
	}

	@Test
	void debugArgumentLogsToConsole() throws Exception
	{
		// The failed startup update check is logged: in -d mode it reaches the console as a log line
		Process App = startAppProcess("-d");
		try (BufferedReader Err = new BufferedReader(new InputStreamReader(App.getErrorStream())))
		{
			String szLine;
			// The loop stops at the first matching line, or at end of stream with szLine null,
			// which fails the assertion.
			while ((szLine = Err.readLine()) != null)
				if (szLine.startsWith("Error [") && szLine.contains("Unable to read the release list"))
					break;
			assertNotNull(szLine, "no console log line");
		}
		finally
		{
			// In -d mode the application keeps running, so the process is killed once the line was
			// seen.
			App.destroyForcibly();
		}
	}

	@Test
	void startShowsDisabledTabsMenusAndStatusBar() throws Exception
	{
		FCOCIPAxesCtrlApp App = startApp();
		String szText = onEDT(() -> textOf(App.getContentPane()));
		JTabbedPane Tabs = onEDT(() -> (JTabbedPane) findFirst(App.getContentPane(), JTabbedPane.class));

		assertTrue(szText.contains("TCP com state : Disconnected"));
		assertEquals(5, Tabs.getTabCount());
		// Before any connection, all five tabs are disabled.
		for (int i = 0; i < 5; i++)
			assertFalse(Tabs.getComponentAt(i).isEnabled(), Tabs.getTitleAt(i));
		assertEquals("Other parameters", Tabs.getTitleAt(4));
		assertEquals("Connection", App.getJMenuBar().getMenu(0).getText());
		assertEquals("Help", App.getJMenuBar().getMenu(1).getText());
		App.dispose();
	}

	@Test
	void updateCheckMarksTitleAndListsNewerReleasesOrSaysUpToDate() throws Exception
	{
		Path Releases = m_TempDir.resolve("releases.txt");
		// Each line is version;link;text; against version 1.8.1, only 2.0.1 and 1.9.3 are newer.
		Files.writeString(Releases, "1.9.3;http://127.0.0.1/s193.exe;Faster scan\n"
				+ "1.7.0;http://127.0.0.1/s170.exe;Old one\n2.0.1;http://127.0.0.1/s201.exe;New tab\n");
		m_WebServer = new FCOCWebServerStub(0, Releases);
		// Set before startApp so the start-up check already reads this list.
		System.setProperty("evdemex.update.url", m_WebServer.getReleasesURL());

		// Start: silent check, title marked, newer releases listed newest first with their links
		FCOCIPAxesCtrlApp App = startApp();
		JDialog Update = waitForDialog("A software update is available !");
		String szText = onEDT(() -> textOf(Update));
		// Newest first: s201 before s193, and the older 1.7.0 is left out.
		assertTrue(szText.indexOf("s201.exe") < szText.indexOf("s193.exe"), szText);
		assertFalse(szText.contains("s170.exe"), szText);
		assertTrue(onEDT(() -> App.getTitle()).endsWith("(Software update available !)"));
		clickDialogButton(Update, "OK");

		// Menu check with a list holding no newer release
		Files.writeString(Releases, "1.8.0;http://127.0.0.1/s180.exe;This one\n1.2.0;http://127.0.0.1/s120.exe;Old\n");
		clickMenu(App, "Help", "Check for software update...");
		clickDialogButton(waitForDialog("Your software is up to date !"), "OK");
		App.dispose();
	}

	@Test
	void aboutShowsNameAndVersion() throws Exception
	{
		FCOCIPAxesCtrlApp App = startApp();
		clickMenu(App, "Help", "About...");
		JDialog About = waitForDialog("FMod-IPAXESCTRL configuration Application");
		assertTrue(onEDT(() -> textOf(About)).contains("Version 1.8.1 (02.12.2021)"));
		clickDialogButton(About, "OK");
		App.dispose();
	}
}
