package com.evdemex.jComponents;

import com.evdemex.utils.FCOCHexPlainDocument;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class is a panel containing an integer value spinner (<code>FCOCSpinner</code>)
 * and the hexadecimal counterpart in a text field. They are synchronised.
 */
public class FCOCIntHexValuePanel extends FCOCGridBagJPanel implements ChangeListener
{
	private static final long serialVersionUID = 1L;
	
	private final FCOCSpinner m_IntValueSpinner;
	private final JTextField m_HexValueTextField;
	/**
	 * These copies mirror the spinner model's bounds. setValue and CHexVerifier check against
	 * them, so both setters must update model and copy.
	 */
	private int m_nMinValue;
	private int m_nMaxValue;
	private ChangeListener m_ChgListener;
	
	
	/**
	 * Construct a FCOCIntHexValuePanel.
	 * @param szLabelString The label of the panel.
	 * @param nDefaultValue The default value.
	 * @param nMinValue 	The minimum value.
	 * @param nMaxValue 	The maximum value.
	 * @param ChgList 		A <code>ChangeListener</code> for listening to this FCOCIntHexValuePanel change. Sets it as <code>null</code> for no listener.
	 */
	public FCOCIntHexValuePanel(String szLabelString, int nDefaultValue, int nMinValue, int nMaxValue, ChangeListener ChgList)
	{
		super(0, 0, 0, 0);
		
		setBackground(null);
		m_nMinValue = nMinValue;
		m_nMaxValue = nMaxValue;
		m_ChgListener = ChgList;
		m_IntValueSpinner = new FCOCSpinner(new SpinnerNumberModel(nDefaultValue, nMinValue, nMaxValue, 1));
		// The hex field starts at the spinner's value grouped in bytes, for example 300 shows as
		// "01 2C".
		m_HexValueTextField = new JTextField(new FCOCHexPlainDocument(4, ' '), formatHexValue(Integer.toHexString(nDefaultValue).toUpperCase()), 8);
		
		m_IntValueSpinner.addChangeListener(this);
		m_HexValueTextField.setInputVerifier(new CHexVerifier());
		m_HexValueTextField.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusGained(final FocusEvent evt)
			{
				// Selection is deferred so it runs after the focus change and any caret placement
				// by the mouse click.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						m_HexValueTextField.selectAll();
					}
				});
			}
		});
		
		// An empty label leaves column 0 unused. szLabelString must not be null.
		if (szLabelString.length() > 0)
			add(new JLabel(szLabelString + " ", JLabel.RIGHT), 0, 0);
		add(m_IntValueSpinner, 1, 0, 1, 1, 20, 10, GridBagConstraints.BOTH, GridBagConstraints.WEST);
		add(new JLabel("  0x"), 2, 0, 1, 1, 1, 10, GridBagConstraints.BOTH, GridBagConstraints.CENTER);
		add(m_HexValueTextField, 3, 0, 1, 1, 20, 10, GridBagConstraints.BOTH, GridBagConstraints.EAST);
	}
	
	
	/** Add space each 2 chars of Hex string value. */
	private String formatHexValue(String szValue)
	{
		// Pads to an even digit count, then puts a space after each byte. Each insert shifts later
		// text by one, hence the 3 * i step: "ABCDE" becomes "0ABCDE", then "0A BC DE".
		if ((szValue.length() % 2) != 0)
			szValue = "0" + szValue;
		int nSepCount = (szValue.length() / 2);
		for (int i = 0; i < (nSepCount - 1); ++i)
			szValue = szValue.substring(0, (3 * i) + 2) + " " + szValue.substring((3 * i) + 2);
		return szValue;
	}
	
	
	/**
	 * Get the current integer value.
	 * @return Returns an integer.
	 */
	public int getValue()
	{
		return (int)m_IntValueSpinner.getModel().getValue();
	}
	
	
	/**
	 * Set a new value. The value must be within the limits.
	 * @param nValue A new integer value.
	 */
	public void setValue(int nValue)
	{
		if ((nValue >= m_nMinValue) && (nValue <= m_nMaxValue))
		{
			m_IntValueSpinner.setValue(nValue);
			m_HexValueTextField.setText(formatHexValue(Integer.toHexString(nValue).toUpperCase()));
		}
		else
			throw new IllegalArgumentException("New value must be between min and max values !");
	}
	
	
	/**
	 * Set a new minimum value.
	 * @param nMinValue A new minimum integer value.
	 */
	public void setMinValue(int nMinValue)
	{
		try
		{
			((SpinnerNumberModel)m_IntValueSpinner.getModel()).setMinimum(nMinValue);
			m_nMinValue = nMinValue;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Set a new maximum value.
	 * @param nMaxValue A new maximum integer value.
	 */
	public void setMaxValue(int nMaxValue)
	{
		((SpinnerNumberModel)m_IntValueSpinner.getModel()).setMaximum(nMaxValue);
		m_nMaxValue = nMaxValue;
	}
	
	
	/** 
	 * Set the given change listener.
	 * @param ChgList A {@link ChangeListener}.
	 */
	public void setChangeListener(ChangeListener ChgList)
	{
		m_ChgListener = ChgList;
	}
	
	
	/** Remove the change listener. */
	public void removeChangeListener()
	{
		m_ChgListener = null;
	}
	
	
	@Override
	public void stateChanged(ChangeEvent ChgEvt)
	{
		Object ChgEvtSrc = ChgEvt.getSource();
		// Only spinner changes are handled here. The hex field reaches the spinner through
		// CHexVerifier, and the resulting spinner change reformats the hex text here.
		if (ChgEvtSrc == m_IntValueSpinner)
		{
			m_HexValueTextField.setText(formatHexValue(Integer.toHexString(getValue()).toUpperCase()));
			if (m_ChgListener != null)
				m_ChgListener.stateChanged(new ChangeEvent(this));
		}
	}
	
	
	@Override
	public void setEnabled(boolean isEnabled)
	{
		m_IntValueSpinner.setEnabled(isEnabled);
		m_HexValueTextField.setEnabled(isEnabled);
	}
	
	
	@Override
	public void addKeyListener(KeyListener l)
	{
		// Forwarded to both children so keys typed in either field reach the listener.
		m_IntValueSpinner.addKeyListener(l);
		m_HexValueTextField.addKeyListener(l);
	}
	
	
	@Override
	public String toString()
	{
		// Spaces are stripped so the hex part is one run of digits. The decimal part is the
		// spinner editor's displayed text, not the model value.
		String szHexValue = m_HexValueTextField.getText().replaceAll(" ", "");
		return ((JSpinner.DefaultEditor)m_IntValueSpinner.getEditor()).getTextField().getText() + " (0x" + szHexValue + ")";
	}
	
	
	class CHexVerifier extends InputVerifier
	{
		public boolean verify(final JComponent Comp)
		{
			if (Comp == m_HexValueTextField)
			{
				final JTextField HexComp = (JTextField)Comp;
				final String szHexValue = HexComp.getText().replaceAll(" ", "");
				// Text is parsed as unsigned 32-bit, so digits above 7FFFFFFF give negative ints
				// (FFFFFFFF gives -1), which are then compared against the signed bounds.
				int nValue = szHexValue.isEmpty() ? 0 : Integer.parseUnsignedInt(szHexValue, 16);
				// An in-range value clears the red border. An out-of-range one, or an empty field,
				// adds it and returns false, which keeps focus in the field.
				if (!szHexValue.isEmpty() && (nValue >= m_nMinValue) && (nValue <= m_nMaxValue))
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							Comp.setBorder(BorderFactory.createEmptyBorder());
						}
					});
					m_IntValueSpinner.setValue(nValue);
					if (m_ChgListener != null)
						m_ChgListener.stateChanged(new ChangeEvent(this));
				}
				else
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							Comp.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.RED, 1),
								BorderFactory.createEmptyBorder(0, 4, 0, 4)));
						}
					});
					return false;
				}
				return true;
			}
			return true;
		}
	}
}
