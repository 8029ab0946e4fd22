package com.evdemex.appMisc;

import java.util.GregorianCalendar;

import javax.swing.JOptionPane;

/**
 * About box: shows the application name, its version and the copyright line.
 */
public class FCOCAbout
{
	/**
	 * Shows the About box. The call returns when the user closes it.
	 * @param szAppName The application name.
	 * @param szVersion The application version text.
	 */
	public FCOCAbout(String szAppName, String szVersion)
	{
		String szMessage = "<html><p style='font-size:120%;'><b>"+szAppName+"</b></p><p>"+szVersion+"</p><br>"
				+"<p>Copyright \u00A9 2002-"+(new GregorianCalendar().get(GregorianCalendar.YEAR))+" SyneDex S\u00E0rl</p></html>";

		JOptionPane.showMessageDialog(null, szMessage, "About", JOptionPane.INFORMATION_MESSAGE);
	}
}
