/*
 * Swing panel using GridBagLayout that places children by grid cell through a family of add
 * overloads. A single GridBagConstraints object is reused: each overload writes its fields, then
 * hands it to setConstraints, which stores a copy, before adding the component. Most overloads
 * first reset it to the defaults (one cell, weight 10 on each axis, horizontal fill, west anchor).
 * The nine-argument overload skips the reset but sets every field it relies on. A span above 1
 * sets the weight on that axis to 0.
 */
package com.evdemex.jComponents;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

public class FCOCGridBagJPanel
	extends JPanel
{
	private static final long serialVersionUID = 13L;

	private final GridBagLayout m_Layout;
	private final GridBagConstraints m_LayoutConst;

	public FCOCGridBagJPanel(final int nTopInset, final int nLeftInset, final int nBottomInset, final int nRightInset)
	{
		m_Layout= new GridBagLayout();
		m_LayoutConst = new GridBagConstraints();
		setLayout(m_Layout);
		// Insets are set once here and are not reset by setDefaultConstraints, so every child gets
		// the same padding.
		m_LayoutConst.insets = new Insets(nTopInset, nLeftInset, nBottomInset, nRightInset);
		setDefaultConstraints();
	}

	/**
	 * Restores the shared constraints to the default cell, weights, fill and anchor, leaving
	 * insets alone.
	 */
	private void setDefaultConstraints()
	{
		m_LayoutConst.gridx = 0;
		m_LayoutConst.gridy = 0;
		m_LayoutConst.gridwidth = 1;
		m_LayoutConst.gridheight = 1;
		m_LayoutConst.weightx = 10;
		m_LayoutConst.weighty = 10;
		m_LayoutConst.fill = GridBagConstraints.HORIZONTAL;
		m_LayoutConst.anchor = GridBagConstraints.WEST;
	}

	public void add(final Component componentToAdd,
					final int nXPos,
					final int nYPos,
					final int nXSpan,
					final int nYSpan,
					final int nXWeight,
					final int nYWeight,
					final int nFill,
					final int nAnchor)
	{
		m_LayoutConst.gridx = nXPos;
		m_LayoutConst.gridy = nYPos;
		m_LayoutConst.gridwidth = nXSpan;
		m_LayoutConst.gridheight = nYSpan;
		// The caller's weight applies only to a single-cell span. For example, nXSpan 2 gives a
		// weightx of 0 whatever nXWeight is.
		if (nXSpan == 1)
			m_LayoutConst.weightx = nXWeight;
		else
			m_LayoutConst.weightx = 0.0;
		if (nYSpan == 1)
			m_LayoutConst.weighty = nYWeight;
		else
			m_LayoutConst.weighty = 0.0;
		m_LayoutConst.fill = nFill;
		m_LayoutConst.anchor = nAnchor;
		// setConstraints stores a copy, so the next add can change the shared object without
		// affecting this component.
		m_Layout.setConstraints(componentToAdd, m_LayoutConst);
		super.add(componentToAdd	);
	}

	public void add(final Component componentToAdd,
					final int nXPos,
					final int nYPos,
					final int nXSpan,
					final int nYSpan,
					final int nXWeight,
					final int nYWeight)
	{
		// Resets first, so fill and anchor from an earlier nine-argument add do not carry over.
		setDefaultConstraints();
		m_LayoutConst.gridx = nXPos;
		m_LayoutConst.gridy = nYPos;
		m_LayoutConst.gridwidth = nXSpan;
		m_LayoutConst.gridheight = nYSpan;
		if (nXSpan == 1)
			m_LayoutConst.weightx = nXWeight;
		else
			m_LayoutConst.weightx = 0.0;
		if (nYSpan == 1)
			m_LayoutConst.weighty = nYWeight;
		else
			m_LayoutConst.weighty = 0.0;
		m_Layout.setConstraints(componentToAdd, m_LayoutConst);
		super.add(componentToAdd);
	}

	public void add(final Component componentToAdd,
					final int nXPos,
					final int nYPos,
					final int nXSpan,
					final int nYSpan,
					final int nFill)
	{
		setDefaultConstraints();
		m_LayoutConst.gridx = nXPos;
		m_LayoutConst.gridy = nYPos;
		m_LayoutConst.gridwidth = nXSpan;
		m_LayoutConst.gridheight = nYSpan;
		// With a span of 1, the default weight of 10 is kept.
		if (nXSpan != 1)
			m_LayoutConst.weightx = 0.0;
		if (nYSpan != 1)
			m_LayoutConst.weighty = 0.0;
		m_LayoutConst.fill = nFill;
		m_Layout.setConstraints(componentToAdd, m_LayoutConst);
		super.add(componentToAdd);
	}

	public void add(final Component componentToAdd, final int nXPos, final int nYPos, final int nXSpan, final int nYSpan)
	{
		setDefaultConstraints();
		m_LayoutConst.gridx = nXPos;
		m_LayoutConst.gridy = nYPos;
		m_LayoutConst.gridwidth = nXSpan;
		m_LayoutConst.gridheight = nYSpan;
		if (nXSpan != 1)
			m_LayoutConst.weightx = 0.0;
		if (nYSpan != 1)
			m_LayoutConst.weighty = 0.0;
		m_Layout.setConstraints(componentToAdd, m_LayoutConst);
		super.add(componentToAdd);
	}

	/**
	 * Keeps the default single cell, weights and anchor, and changes only the position and fill.
	 */
	public void add(final Component componentToAdd, final int nXPos, final int nYPos, final int nFill)
	{
		setDefaultConstraints();
		m_LayoutConst.gridx = nXPos;
		m_LayoutConst.gridy = nYPos;
		m_LayoutConst.fill = nFill;
		m_Layout.setConstraints(componentToAdd, m_LayoutConst);
		super.add(componentToAdd);
	}

	public void add(final Component componentToAdd, final int nXPos, final int nYPos)
	{
		setDefaultConstraints();
		m_LayoutConst.gridx = nXPos;
		m_LayoutConst.gridy = nYPos;
		m_Layout.setConstraints(componentToAdd, m_LayoutConst);
		super.add(componentToAdd);
	}

	/**
	 * Schedules a repaint, then revalidates, so the panel redoes its layout after children are
	 * added or changed.
	 */
	public void refresh()
	{
		  repaint();
		  revalidate();
	}

	@Override
	public void paint(Graphics g)
	{
	      // An ArrayIndexOutOfBoundsException thrown while painting is logged to standard output
	      // and the rest of that paint pass is skipped, instead of the exception propagating.
	      try
	      {
	    	  super.paint(g);
	      }
	      catch(ArrayIndexOutOfBoundsException e)
	      {
	    	  System.out.println("FCOCGridBagJPanel: ArrayIndexOutOfBoundsException detected and skipped in paint method.");
	       }
	}
}
