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
import java.security.Permission;
import java.util.Map;
import java.util.zip.ZipInputStream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 12 and 16: the application log file, and the error report offered when closing.
 */
class FCOCIPAxesCtrlAppLogTest
{
	@TempDir
	Path m_TempDir;
	private volatile int m_nExitStatus = -1;

	@Test
	void showLogFileCopiesItsPathWhereNoEditorOpensIt() throws Exception
	{
		FCOCIPAxesCtrlApp App = startApp();
		FCOCErrLog Log = field(App, "m_LogSystem");
		clickMenu(App, "Help", "Show application log file...");
		clickDialogButton(waitForDialog("Path has been copied to clipboard."), "OK");
		assertEquals(Log.getLogFilepath(), Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		App.dispose();
	}

	@Test
	@SuppressWarnings("removal")
	void closingAfterErrorsReportsTheZippedLog() throws Exception
	{
		FCOCWebServerStub WebServer = new FCOCWebServerStub(0, m_TempDir.resolve("none.txt"));
		System.setProperty("evdemex.report.url", WebServer.getReportURL());
		SecurityManager OldManager = System.getSecurityManager();
		try
		{
			FCOCIPAxesCtrlApp App = startApp();
			FCOCErrLog Log = field(App, "m_LogSystem");
			// An error reaches the log (the startup update check also fails here)
			System.err.println("Test error for the report");
			assertTrue(Log.errorsOccurred());

			// The window ends the program once done: that exit is refused here
			System.setSecurityManager(new SecurityManager()
			{
				@Override
				public void checkPermission(Permission Perm) { }

				@Override
				public void checkExit(int nStatus)
				{
					m_nExitStatus = nStatus;
					throw new SecurityException("exit " + nStatus);
				}
			});
			SwingUtilities.invokeLater(() -> App.dispatchEvent(new WindowEvent(App, WindowEvent.WINDOW_CLOSING)));
			clickDialogButton(waitForDialog("Errors has been logged in " + Log.getLogFilepath()), "Report to SyneDex");
			clickDialogButton(waitForDialog("Report sent to Acme support team. Thank you !"), "OK");
			waitFor(() -> m_nExitStatus == 0, 5000, "program end");

			assertEquals(1, WebServer.getReports().size());
			Map<String, byte[]> Report = WebServer.getReports().get(0);
			assertTrue(new String(Report.get("errorApp"), StandardCharsets.UTF_8).startsWith("FMod-IPAXESCTRL configuration application - Version 1.8"));
			try (ZipInputStream Zip = new ZipInputStream(new ByteArrayInputStream(Report.get("logfile"))))
			{
				assertTrue(Log.getLogFilepath().endsWith(Zip.getNextEntry().getName()));
				assertTrue(new String(Zip.readAllBytes(), StandardCharsets.ISO_8859_1).contains("Test error for the report"));
			}
		}
		finally
		{
			System.setSecurityManager(OldManager);
			WebServer.stop();
		}
	}
}
