/*
 * Tests FCOCErrLog in its four modes, each built with a null first argument, a log path, a version
 * text and an FCOEErrTypes value. File mode redirects System.out and System.err into a timed,
 * prefixed log file; console mode prefixes lines on the console; popups mode shows each error in a
 * dialog; standard mode leaves both streams untouched. Since most modes replace the global
 * streams, saveStreams and restoreStreams bracket every test so one test's redirection cannot leak
 * into the next. The dialog tests trigger their output from another thread and then poll for the
 * dialog on the test thread.
 */
package com.evdemex.errlog;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The four FCOCErrLog modes; each replaces System.out and System.err.
 */
class FCOCErrLogTest
{
	/**
	 * JUnit creates a fresh directory for each test, so the existing "older session" file is local
	 * to that test.
	 */
	@TempDir
	Path m_TempDir;
	private PrintStream m_OldOut, m_OldErr;

	@BeforeEach
	void saveStreams()
	{
		m_OldOut = System.out;
		m_OldErr = System.err;
	}

	@AfterEach
	void restoreStreams()
	{
		System.setOut(m_OldOut);
		System.setErr(m_OldErr);
	}

	@Test
	void fileModeWritesTimedLinesCollapsesRepeatsAndTracksErrors() throws Exception
	{
		Path LogFile = m_TempDir.resolve("logs/app.log");
		Files.createDirectories(LogFile.getParent());
		Files.writeString(LogFile, "older session");
		// The file written just above forces the numbered-file branch: app.log already exists, so
		// the session is expected in app_0.log beside it.
		FCOCErrLog Log = new FCOCErrLog(null, LogFile.toString(), "Test 1.0", FCOEErrTypes.FILE);
		// An existing file is kept: the session gets a numbered one
		assertEquals(LogFile.resolveSibling("app_0.log").toString(), Log.getLogFilepath());

		System.out.println("first line");
		System.out.println("again");
		System.out.println("again");
		System.out.println("again");
		// Two print calls without a newline must still come out as a single "last line" entry, so
		// output is held until the line ends.
		System.out.print("last ");
		System.out.print("line\n");
		System.out.print("line one\nline two\n");
		System.out.println("same line");
		System.out.print("windows\r\nend\r\n");
		assertFalse(Log.errorsOccurred());
		System.err.println("an error");
		assertTrue(Log.errorsOccurred());

		String szLog = Files.readString(Path.of(Log.getLogFilepath()), StandardCharsets.ISO_8859_1);
		assertTrue(szLog.contains("Log session started on"));
		// Every line is expected as "Mesg  " with a date dd.dd.yyyy and time in brackets, then a
		// bracketed field that reads "null" here, then the text.
		assertTrue(szLog.matches("(?s).*Mesg  \\[\\d\\d\\.\\d\\d\\.\\d{4} [0-9:]+\\]\\[null\\] first line\\R.*"), szLog);
		// Splitting on "] again" with limit -1 gives one piece more than the number of matches, so
		// this asserts the three repeated lines were written once, with the repeat note instead.
		assertEquals(1, szLog.split("\\] again", -1).length - 1);
		assertTrue(szLog.contains("(Above mesg  has been repeated 3 times !)"));
		assertTrue(szLog.contains("] last line"));
		assertTrue(szLog.matches("(?s).*\\] line one\\R[^\\n]*\\] line two\\R[^\\n]*\\] same line\\R[^\\n]*\\] windows\\R[^\\n]*\\] end\\R.*"), szLog);
		assertFalse(szLog.matches("(?s).*\\] \\R.*"), "no empty line");
		assertTrue(szLog.contains("Error [") && szLog.contains("] an error"));
	}

	private static JDialog waitForDialog(String szTitle) throws InterruptedException
	{
		// Polls 200 times at 50 ms, about 10 seconds, before giving up with null.
		for (int i = 0; i < 200; i++, Thread.sleep(50))
			for (Window Win : Window.getWindows())
				if (Win instanceof JDialog && Win.isVisible() && szTitle.equals(((JDialog) Win).getTitle()))
					return (JDialog) Win;
		return null;
	}

	@Test
	void consoleModePrefixesTheLinesOnTheConsole() throws Exception
	{
		ByteArrayOutputStream Console = new ByteArrayOutputStream();
		System.setOut(new PrintStream(Console, true));
		FCOCErrLog Log = new FCOCErrLog(null, null, "Test 1.0", FCOEErrTypes.CONSOLE);
		System.out.println("to the console");
		assertTrue(Console.toString().startsWith("Mesg  ["), Console.toString());
		assertTrue(Console.toString().contains("] to the console"));
		assertFalse(Log.errorsOccurred());

		// No log file to report: the failure is still shown
		new Thread(Log::sendLog).start();
		JDialog Dialog = waitForDialog("Error log");
		assertNotNull(Dialog, "sending error shown");
		SwingUtilities.invokeAndWait(Dialog::dispose);
	}

	@Test
	void popupsModeShowsEachMessageInADialog() throws Exception
	{
		new FCOCErrLog(null, null, "Test 1.0", FCOEErrTypes.POPUPS);
		// Written from a new thread so the popup can appear while the test thread polls for it.
		new Thread(() -> System.err.println("shown in a popup")).start();
		JDialog Dialog = waitForDialog("Error");
		assertNotNull(Dialog, "popup");
		// Component 0 of the dialog's content pane is expected to be the JOptionPane that carries
		// the message.
		JOptionPane Pane = (JOptionPane) Dialog.getContentPane().getComponent(0);
		assertEquals("shown in a popup", String.valueOf(Pane.getMessage()).trim());
		JDialog Shown = Dialog;
		SwingUtilities.invokeAndWait(Shown::dispose);
	}

	@Test
	void stdModeKeepsTheStreamsAndFileModeNeedsAName()
	{
		new FCOCErrLog(null, null, "Test 1.0", FCOEErrTypes.STD);
		assertSame(m_OldOut, System.out);
		assertSame(m_OldErr, System.err);
		// File mode with an empty name and a null mode are both rejected with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> new FCOCErrLog(null, "", "Test 1.0", FCOEErrTypes.FILE));
		assertThrows(IllegalArgumentException.class, () -> new FCOCErrLog(null, null, "Test 1.0", null));
	}
}
