package com.evdemex.appMisc;

import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Status bar shown at the bottom of an application frame. Components are laid out from left to
 * right in the order they are added.
 */
public class FCOCStatusBar extends JPanel
{
	private static final long serialVersionUID = 1L;

	public FCOCStatusBar()
	{
		super(new FlowLayout(FlowLayout.LEFT, 5, 1));
		setBorder(BorderFactory.createLoweredBevelBorder());
	}

	/**
	 * Adds a component at the right of the ones already in the bar.
	 * @param Comp The component to add.
	 */
	public void addJComponent(JComponent Comp)
	{
		add(Comp);
		revalidate();
	}
}
