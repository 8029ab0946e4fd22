package com.evdemex.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A <code>PlainDocument</code> text component which accept only hexadecimal values.
 * Value will be inserted uppercase.
 */
public class FCOCHexPlainDocument extends PlainDocument
{
	/** Max number of characters. */
	int m_nMaxCharCount = 2;
	/** Max number of bytes. */
	int m_nMaxBytesCount = 1;
	/** Separator character allowed between the bytes. */
	char m_chSeparator;
	
	
	/** Construct a hexadecimal document. Max chars count set to be 2. */
	public FCOCHexPlainDocument() { }
	
	
	/**
	 * Construct a hexadecimal document.
	 * @param nMaxCharCount Max chars count.
	 */
	public FCOCHexPlainDocument(int nMaxCharCount)
	{
		m_nMaxCharCount = nMaxCharCount;
	}
	
	
	/**
	 * Construct a hexadecimal document.
	 * @param nMaxBytesCount	Max bytes count.
	 * @param chSeparator		Separator character allowed between the bytes.
	 */
	public FCOCHexPlainDocument(int nMaxBytesCount, char chSeparator)
	{
		// The char limit only applies to the single-byte pattern. With several bytes the width
		// comes from m_nMaxBytesCount.
		m_nMaxCharCount = 2;
		m_nMaxBytesCount = nMaxBytesCount;
		m_chSeparator = chSeparator;
	}
	
	
	/**
	 * Checks the whole text that would result, so typing mid-text and pasting follow the same
	 * rule. Rejected input is dropped silently, and only insertions are checked.
	 */
	@Override
	public void insertString(int nOffset, String szString, AttributeSet Attrib) throws BadLocationException
	{
	    // Only insert if the resulting text is still a valid hexadecimal value, uppercased
		
		String szCurrent = getText(0, getLength());
	    String szBeforeOffset = szCurrent.substring(0, nOffset);
	    String szAfterOffset = szCurrent.substring(nOffset, szCurrent.length());
	    String szProposedResult = szBeforeOffset + szString + szAfterOffset;
	    
	    Pattern pattern;
	    // Single byte allows 1 to m_nMaxCharCount digits. Otherwise it allows one or two digits,
	    // then up to m_nMaxBytesCount - 1 groups of an optional separator and up to two digits, so
	    // for two bytes "0A BC" and "0ABC" match and "0A BC D" does not.
	    if (m_nMaxBytesCount == 1)
	    	pattern = Pattern.compile("[0-9A-Fa-f]{1," + m_nMaxCharCount + "}?");
	    else
	    	pattern = Pattern.compile("[0-9A-Fa-f]{1,2}?(" + m_chSeparator + "{0,1}[0-9A-Fa-f]{0,2}){0," + (m_nMaxBytesCount - 1) + "}");
	    Matcher matcher = pattern.matcher(szProposedResult);
	    if (matcher.matches())
	    {
	    	// Uppercased only after matching, since the pattern accepts both cases.
	    	szString = szString.toUpperCase();
	        super.insertString(nOffset, szString, Attrib);
	    }
	}
}
