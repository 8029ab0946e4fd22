package com.evdemex.devices;

/**
 * A known device type: the name of its project.
 */
public class FCOCDeviceType
{
	private final String m_szProject;

	public FCOCDeviceType(String szProject)
	{
		m_szProject = szProject;
	}

	public String getProject()
	{
		return m_szProject;
	}

	/**
	 * The project name, as shown in the scan table.
	 */
	@Override
	public String toString()
	{
		return m_szProject;
	}
}
