package com.evdemex.appMisc;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Fetches the release list (a plain text file, one release per line, see FCOCCheckSWRelease) away
 * from the event thread and hands the releases, newest first, to the callback on the event thread.
 * A failed fetch is only printed.
 */
public class FCOCCheckSWUpdate implements Runnable
{
	/** Setting holding the release list address */
	public static final String m_szURLPROPERTY = "evdemex.update.url";
	private static final String m_szDEFAULTURL = "https://errors.acme.example/releases.txt";

	private final String m_szListURL;
	private final FCOICheckSWCallback m_Callback;

	/**
	 * Starts the check.
	 * @param szListURL The release list address, null for the evdemex.update.url setting.
	 * @param Callback Receives the releases.
	 */
	public FCOCCheckSWUpdate(String szListURL, FCOICheckSWCallback Callback)
	{
		m_szListURL = (szListURL != null) ? szListURL : System.getProperty(m_szURLPROPERTY, m_szDEFAULTURL);
		m_Callback = Callback;

		new Thread(this, "Check software update").start();
	}

	@Override
	public void run()
	{
		final Vector<FCOCCheckSWRelease> aReleasesList = new Vector<FCOCCheckSWRelease>();

		try (BufferedReader Reader = new BufferedReader(new InputStreamReader(new URL(m_szListURL).openStream(), StandardCharsets.UTF_8)))
		{
			String szLine;

			while ((szLine = Reader.readLine()) != null)
				if (szLine.trim().length() > 0)
					aReleasesList.add(new FCOCCheckSWRelease(szLine));
		}
		catch (Exception e)
		{
			System.err.println("FCOCCheckSWUpdate: Unable to read the release list "+m_szListURL+" ("+e+")");
			return;
		}

		// Newest first
		aReleasesList.sort(Comparator.comparingInt(FCOCCheckSWRelease::getMainVersion)
				.thenComparingInt(FCOCCheckSWRelease::getSubVersion)
				.thenComparingInt(FCOCCheckSWRelease::getBuild).reversed());

		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run() { m_Callback.softwareUpdateEvent(aReleasesList); }
		});
	}
}
