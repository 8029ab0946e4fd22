/*
 * Checks the application's log file handling: the Help menu copies the log path to the clipboard,
 * and closing the window after an error offers to report it. The closing test runs CloseWithErrors
 * in a child JVM against an FCOCWebServerStub, then inspects the single report the server
 * received: the application line, and a zipped log holding the text printed to System.err.
 */
package com.synedex.ipaxesctrlApp;

import static com.synedex.ipaxesctrlApp.FCOCAppTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.evdemex.errlog.FCOCErrLog;
import com.evdemex.stubs.FCOCWebServerStub;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.Map;
import java.util.zip.ZipInputStream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The application log file, and the error report offered when closing.
 */
class FCOCIPAxesCtrlAppLogTest
{
	@TempDir
	Path m_TempDir;

	@Test
	void showLogFileCopiesItsPathWhereNoEditorOpensIt() throws Exception
	{
		FCOCIPAxesCtrlApp App = startApp();
		FCOCErrLog Log = field(App, "m_LogSystem");
		clickMenu(App, "Help", "Show application log file...");
		clickDialogButton(waitForDialog("Path has been copied to clipboard."), "OK");
		// The clipboard must hold exactly the path the log system reports.
		assertEquals(Log.getLogFilepath(), Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		App.dispose();
	}

	@Test
	void closingAfterErrorsReportsTheZippedLog() throws Exception
	{
		// The window ends the program with System.exit: it runs in its own process
		FCOCWebServerStub WebServer = new FCOCWebServerStub(0, m_TempDir.resolve("none.txt"));
		try
		{
			// The child gets this JVM's class path and user.home; the update URL on port 1 leaves
			// the startup check without a release list, and the report URL points at the local
			// server.
			String szJava = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			Process App = new ProcessBuilder(szJava, "-cp", System.getProperty("java.class.path"),
					"-Duser.home=" + System.getProperty("user.home"), "-Devdemex.update.url=http://127.0.0.1:1/releases.txt",
					"-Devdemex.report.url=" + WebServer.getReportURL(), CloseWithErrors.class.getName()).inheritIO().start();
			// False here means the child hung past 60 s; 0 means the application ended the process
			// itself.
			assertTrue(App.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, App.exitValue());

			assertEquals(1, WebServer.getReports().size());
			Map<String, byte[]> Report = WebServer.getReports().get(0);
			// The report's errorApp part names the application and its version; its logfile part
			// is a zip whose first entry is the log.
			assertTrue(new String(Report.get("errorApp"), StandardCharsets.UTF_8).startsWith("FMod-IPAXESCTRL configuration application - Version 1.8"));
			try (ZipInputStream Zip = new ZipInputStream(new ByteArrayInputStream(Report.get("logfile"))))
			{
				assertTrue(Zip.getNextEntry().getName().startsWith("IPAxesCtrlApp_"));
				assertTrue(new String(Zip.readAllBytes(), StandardCharsets.ISO_8859_1).contains("Test error for the report"));
			}
		}
		finally
		{
			WebServer.stop();
		}
	}

	/** The application with an error logged, closed by its user, who picks Report then OK */
	static class CloseWithErrors
	{
		public static void main(String[] args) throws Exception
		{
			FCOCIPAxesCtrlApp App = startApp();
			FCOCErrLog Log = field(App, "m_LogSystem");
			// The log captures System.err, and the parent test looks for this exact line in the
			// zipped log.
			System.err.println("Test error for the report");
			// Posted with invokeLater so the closing handler's modal dialogs block the EDT rather
			// than this thread, which answers them.
			SwingUtilities.invokeLater(() -> App.dispatchEvent(new WindowEvent(App, WindowEvent.WINDOW_CLOSING)));
			clickDialogButton(waitForDialog("Errors has been logged in " + Log.getLogFilepath()), "Report to SyneDex");
			clickDialogButton(waitForDialog("Report sent to Acme support team. Thank you !"), "OK");
			// The application exits; a failure leaves this process with another status
			Thread.sleep(20000);
			System.exit(2);
		}
	}
}
