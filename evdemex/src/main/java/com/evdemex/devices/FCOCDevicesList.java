package com.evdemex.devices;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * The list of known device types, read from a plain text file with one "main.sub;name" line per
 * type ('#' starts a comment). The list shipped with the library (devices.txt) is used unless
 * another file is given.
 */
public class FCOCDevicesList
{
	private static final Hashtable<String, FCOCDeviceType> m_aDevicesTypes = new Hashtable<String, FCOCDeviceType>();

	/**
	 * Loads the list.
	 * @param szListFilename The list file, null for the list shipped with the library.
	 */
	public FCOCDevicesList(String szListFilename)
	{
		try (InputStream ListStream = (szListFilename == null) ? FCOCDevicesList.class.getResourceAsStream("devices.txt")
				: new FileInputStream(szListFilename))
		{
			load(ListStream);
		}
		catch (IOException e)
		{
			System.err.println("FCOCDevicesList: Unable to read the devices list ("+e.getLocalizedMessage()+")");
		}
	}

	private static void load(InputStream ListStream) throws IOException
	{
		BufferedReader Reader = new BufferedReader(new InputStreamReader(ListStream, StandardCharsets.UTF_8));
		String szLine;

		synchronized (m_aDevicesTypes)
		{
			m_aDevicesTypes.clear();
			while ((szLine = Reader.readLine()) != null)
			{
				String[] aszFields = szLine.split("#", 2)[0].split(";");

				if (aszFields.length >= 2)
					m_aDevicesTypes.put(aszFields[0].trim(), new FCOCDeviceType(aszFields[1].trim()));
			}
		}
	}

	/**
	 * @param szType The type code "main.sub", e.g. "4.0".
	 * @return The device type, or null when the type is unknown.
	 */
	public static FCOCDeviceType getDeviceType(String szType)
	{
		if (m_aDevicesTypes.isEmpty())
			new FCOCDevicesList(null);

		return m_aDevicesTypes.get(szType);
	}
}
