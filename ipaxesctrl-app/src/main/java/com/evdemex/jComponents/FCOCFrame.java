package com.evdemex.jComponents;

import com.evdemex.utils.FCOCUtils;

import java.awt.HeadlessException;
import java.io.IOException;

import javax.swing.JFrame;

/**
 * A class extended from {@link JFrame} which sets its icon images in the constructor.
 */
public class FCOCFrame extends JFrame
{
	private static final long serialVersionUID = -4140122526873507270L;

	/**
	 * Constructs a new frame with title.
	 * @param szTitle The title of the frame.
	 * @throws HeadlessException
	 */
	public FCOCFrame(String szTitle) throws HeadlessException
	{
		super(szTitle);
	
		// Try to set icon images
		try
		{
			// getClass() passes the runtime class, which may be a subclass.
			setIconImages(FCOCUtils.getAppIconImages(getClass()));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
