package com.evdemex.appMisc;

/**
 * One software release of the release list: its version "main.sub.build", the address where it can
 * be downloaded and a short comment.
 */
public class FCOCCheckSWRelease
{
	private final String m_szVersion;
	private final int m_nMainVersion;
	private final int m_nSubVersion;
	private final int m_nBuild;
	private final String m_szReleaseURL;
	private final String m_szInfo;

	/**
	 * Builds a release from one line of the list: "main.sub.build;url;comment".
	 * @throws IllegalArgumentException if the line does not hold a version and an address.
	 */
	public FCOCCheckSWRelease(String szLine) throws IllegalArgumentException
	{
		String[] aszFields = szLine.trim().split(";", 3);
		String[] aszVersion = aszFields[0].trim().split("\\.");

		if (aszFields.length < 2 || aszVersion.length != 3)
			throw new IllegalArgumentException("Bad release line: "+szLine);

		m_szVersion = aszFields[0].trim();
		m_nMainVersion = Integer.parseInt(aszVersion[0]);
		m_nSubVersion = Integer.parseInt(aszVersion[1]);
		m_nBuild = Integer.parseInt(aszVersion[2]);
		m_szReleaseURL = aszFields[1].trim();
		m_szInfo = (aszFields.length > 2) ? aszFields[2].trim() : "";
	}

	public String getVersion() { return m_szVersion; }

	public int getMainVersion() { return m_nMainVersion; }

	public int getSubVersion() { return m_nSubVersion; }

	public int getBuild() { return m_nBuild; }

	public String getReleaseURL() { return m_szReleaseURL; }

	public String getInfo() { return m_szInfo; }
}
