/*
 * Stateless static helpers used across the program: a 16-bit checksum over byte buffers, little-
 * and big-endian packing and unpacking of integers in byte and Byte arrays, BCD and hex
 * formatting, zero-terminated string extraction, and Swing/AWT helpers that centre frames, walk
 * component trees, load icons and measure the combined screen area. The only shared state is two
 * Color constants, so the methods can be called in any order. In the byte-array conversions
 * nLength picks the byte count, 1 to 4 for int and 1 to 7 for long. The int readers build the
 * value in the top bits and then shift it right, which sign-extends or zero-fills it. addChecksum
 * calls getChecksum and stores its result right after the bytes it summed.
 */
package com.evdemex.utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;

import net.sf.image4j.codec.ico.ICODecoder;

public final class FCOCUtils
{
    public static final Color m_MEDIUMGREEN = new Color(0, 190, 0);
    public static final Color m_ORANGEWARNING = new Color(255,135,15);


    /********************************************************************************************************************
     *                                                                                                                  *
     *                  Compute Checksum                                                                    *
     *                                                                                                                  *
     *******************************************************************************************************************/
    public static final int getChecksum(byte[] acBuffer, int nBufferLength)
    {
        // The running total is 32 bits wide, so carries out of the 16-bit words build up in the
        // upper half and are folded back in at the end.
        int nChecksum = 0;
        int	nTemp = 0;
        int j = 0;

        // i counts the bytes still to read, two per pass, while j walks forward through the
        // buffer; on an odd length the last pass sees i == 1.
        for (int i = nBufferLength; i > 0; i-=2)
        {
            if (i > 1)
            {
                // The pair is read big-endian, and masking strips the sign extension of Java
                // bytes; for example {0x01, 0x02} gives 0x0102, whose complement 0xFEFD is added.
                nTemp = ((acBuffer[j] << 8) & 0xFF00) + (acBuffer[j + 1] & 0x00FF);
                j += 2;

                nChecksum += (~nTemp) & 0xFFFF;	//16 bits
            }
            else
                nChecksum += (~((acBuffer[j++] << 8) & 0xFF00)) & 0xFFFF;	// 16 bits, add MSB or LSB odd-up at the end 
        }

        // The carry fold adds the upper 16 bits back into the lower 16; for example a total of
        // 0x1FFFE becomes 0x1 + 0xFFFE = 0xFFFF.
        nChecksum = ((nChecksum & 0xFFFF0000) >> 16) + (nChecksum & 0x0000FFFF);	//encountre le pb du dernier msb maquant
        // A second fold is needed because the first can carry again; 0x2FFFF folds to 0x10001,
        // which folds again to 0x0002.
        nChecksum = ((nChecksum & 0xFFFF0000) >> 16) + (nChecksum & 0x0000FFFF);
        return nChecksum;
    }

    
    /**
     * The buffer needs two free bytes after nBufferLength, since the checksum is written
     * big-endian at nBufferLength and nBufferLength+1.
     */
    public static final void addChecksum(byte[] acBuffer, int nBufferLength)
    {
        int nChecksum = getChecksum(acBuffer, nBufferLength);

        acBuffer[nBufferLength + 0] = (byte) ((nChecksum & 0xFF00) >> 8);
        acBuffer[nBufferLength + 1] = (byte) (nChecksum & 0xFF);
    }
   
    
    /********************************************************************************************************************
     *                                                                                                                  *
     *                  CenterFrame                                                                    *
     *                                                                                                                  *
     *******************************************************************************************************************/
    public static final void centerFrame(JFrame FrameToCenter)
    {
        // The size comes from the default toolkit's screen, so the frame must already have its
        // final size; a frame larger than the screen gets a negative location.
        Dimension FrameDim = Toolkit.getDefaultToolkit().getScreenSize();
        FrameToCenter.setLocation((FrameDim.width - FrameToCenter.getSize().width) / 2, (FrameDim.height
                - FrameToCenter.getSize().height) / 2);
    }
   


    /********************************************************************************************************************
     *                                                                                                                  *
     *                           setContainerEnabled                                       *
     *                                                                                                                  *
     ********************************************************************************************************************/
    public static final void setContainerEnabled(Component Comp, boolean isEnabled)
    {
        // Each component is enabled or disabled before the cast, so a leaf that is not a Container
        // is still updated, and the ClassCastException that follows only ends the recursion at
        // that leaf.
        try
        {
            Comp.setEnabled(isEnabled);
            Container Cont = (Container) Comp;
            for (Component SubComp : Cont.getComponents())
            {
                setContainerEnabled(SubComp, isEnabled);
            }
        }
        catch (Exception e)
        {
        } // nothing to do
    }


    /********************************************************************************************************************
     *********************************** conversion functions **************************************************************
     ********************************************************************************************************************/

    
    public static void intToByteArrayLE(int nValue, Byte[] aArray, int nIndex)
    {
    	intToByteArrayLE(nValue, aArray, nIndex, 4);
    }
    
    /**
     * The switch falls through by design: nLength picks the entry case, and each case below it
     * writes one lower byte; for example 0x1234 with nLength 2 stores 0x34 at nIndex and 0x12 at
     * nIndex+1.
     */
    public static void intToByteArrayLE(int nValue, Byte[] aArray, int nIndex, int nLength) throws IllegalArgumentException
    {
    	switch (nLength)
    	{
    		default:
    			throw new IllegalArgumentException("Error: intToByteArrayLE nLength must be between 1 and 4.");
    	    // Note no 'break' -> code will fall-through the 'case' hierarchy
      		case 4: aArray[nIndex+3] = (byte) (nValue >>> 24);
      		case 3: aArray[nIndex+2] = (byte) (nValue >>> 16);
      		case 2: aArray[nIndex+1] = (byte) (nValue >>> 8); 
      		case 1:	aArray[nIndex+0] = (byte) nValue;
    	}
    }
    
    public static void unsignedIntToByteArrayLE(long lValue, Byte[] aArray, int nIndex)
    {
    	unsignedIntToByteArrayLE(lValue, aArray, nIndex, 4);
    }
    
    /**
     * Same fall-through scheme over a long, so up to 7 low-order bytes can be stored; the bytes
     * above nLength are dropped.
     */
    public static void unsignedIntToByteArrayLE(long lValue, Byte[] aArray, int nIndex, int nLength) throws IllegalArgumentException
    {
    	switch (nLength)
    	{
    		default:
    			throw new IllegalArgumentException("Error: intToByteArrayLE nLength must be between 1 and 7.");
    	    // Note no 'break' -> code will fall-through the 'case' hierarchy
    		case 7: aArray[nIndex+6] = (byte) (lValue >>> 48);
    		case 6: aArray[nIndex+5] = (byte) (lValue >>> 40);
    		case 5: aArray[nIndex+4] = (byte) (lValue >>> 32);
      		case 4: aArray[nIndex+3] = (byte) (lValue >>> 24);
      		case 3: aArray[nIndex+2] = (byte) (lValue >>> 16);
      		case 2: aArray[nIndex+1] = (byte) (lValue >>> 8); 
      		case 1:	aArray[nIndex+0] = (byte) lValue;
    	}
    }
    
    public static void intToByteArrayBE(int nValue, Byte[] aArray, int nIndex)
    {
    	intToByteArrayBE(nValue, aArray, nIndex, 4);
    }
    
    /**
     * Post-increment of nIndex makes the first case reached write the most significant kept byte;
     * 0x1234 with nLength 2 stores 0x12 at nIndex and 0x34 at nIndex+1.
     */
    public static void intToByteArrayBE(int nValue, Byte[] aArray, int nIndex, int nLength) throws IllegalArgumentException
    {
    	switch (nLength)
    	{
    		default:
    			throw new IllegalArgumentException("Error: intToByteArrayLE nLength must be between 1 and 4.");
    	    // Note no 'break' -> code will fall-through the 'case' hierarchy
      		case 4: aArray[nIndex++] = (byte) (nValue >>> 24);
      		case 3: aArray[nIndex++] = (byte) (nValue >>> 16);
      		case 2: aArray[nIndex++] = (byte) (nValue >>> 8); 
      		case 1:	aArray[nIndex] = (byte) nValue;
    	}
    }
    
    public static final int byteArrayLEToInt(Byte[] aArray, int nIndex)
    {
    	return byteArrayLEToInt(aArray, nIndex, 4);
    }

    /**
     * The last byte in memory is the most significant, so it goes into bits 24 to 31; {0x34, 0x12}
     * with nLength 2 builds 0x12340000, and the arithmetic shift by 16 gives 0x1234, while {0x00,
     * 0x80} gives -32768.
     */
    public static final int byteArrayLEToInt(Byte[] aArray, int nIndex, int nLength) throws IllegalArgumentException
    {
    	int nValue = 0;
    	
    	// sanity check
    	if ((nLength < 1) || (nLength > 4))
    		throw new IllegalArgumentException("Error: byteArrayLEToInt nLength must be between 1 and 4.");
    	
    	// fill high-to-low
    	for (int i=3; i>(3-nLength); i--)
    		nValue |= ( ((int) aArray[nIndex+(nLength-1)-(3-i)] & 0xFF) << (i * 8));
    	
    	// sign extend the reduced result
    	nValue = nValue >>  ((4-nLength) * 8);
    	return nValue;
    }
    
    public static final long byteArrayLEToUnsignedInt(Byte[] aArray, int nIndex)
    {
    	return byteArrayLEToUnsignedInt(aArray, nIndex, 4);
    }
    
    /**
     * No sign extension takes place, and at most 7 bytes are read, so the long result is never
     * negative; {0xFF, 0xFF} gives 65535.
     */
    public static final long byteArrayLEToUnsignedInt(Byte[] aArray, int nIndex, int nLength) throws IllegalArgumentException
    {
    	long lValue = 0;
    	
    	// sanity check
    	if ((nLength < 1) || (nLength > 7))
    		throw new IllegalArgumentException("Error: byteArrayLEToUnsignedInt nLength must be between 1 and 7.");
    	
    	// fill low-to-high
    	for (int i=0; i<nLength; i++)
    		lValue |= ( ((long) aArray[nIndex+i] & 0xFF) << (i * 8));
    	
    	return lValue;
    }
    
	/**
	 * Primitive-array twin of the Byte[] version above, with the same byte order and the same 1 to
	 * 7 length limit.
	 */
	public static final long byteArrayLEToUnsignedInt(byte[] achArray, int nIndex, int nLength) throws IllegalArgumentException
    {
    	long lValue = 0;
    	
    	// sanity check
    	if ((nLength < 1) || (nLength > 7))
    		throw new IllegalArgumentException("Error: byteArrayLEToUnsignedInt nLength must be between 1 and 7.");
    	
    	// fill low-to-high
    	for (int i=0; i<nLength; i++)
    		lValue |= ( ((long) achArray[nIndex+i] & 0xFF) << (i * 8));
    	
    	return lValue;
    }
	
	public static final int byteArrayBEToInt(Byte[] aArray, int nIndex)
    {
    	return byteArrayBEToInt(aArray, nIndex, 4);
    }
    
    /**
     * The first byte goes into bits 24 to 31 and later bytes go below it; {0xFF, 0xFE} with
     * nLength 2 builds 0xFFFE0000, and the signed shift by 16 gives -2.
     */
    public static final int byteArrayBEToInt(Byte[] aArray, int nIndex, int nLength) throws IllegalArgumentException
    {
    	int nValue = 0;
    	
    	// sanity check
    	if ((nLength < 1) || (nLength > 4))
    		throw new IllegalArgumentException("Error: byteArrayBEToInt nLength must be between 1 and 4.");
    	
    	// fill high-to-low
    	for (int i=3; i>(3-nLength); i--)
    		nValue |= ( ((int) aArray[nIndex+(3-i)] & 0xFF) << (i * 8));
    	
    	// sign extend the reduced result
    	nValue = nValue >>  ((4-nLength) * 8);
    	return nValue;
    }
    
    /**
     * Primitive-array twin of the Byte[] big-endian reader, with the same sign extension.
     */
    public static final int byteArrayBEToInt(byte[] achArray, int nIndex, int nLength) throws IllegalArgumentException
    {
    	int nValue = 0;
    	
    	// sanity check
    	if ((nLength < 1) || (nLength > 4))
    		throw new IllegalArgumentException("Error: byteArrayBEToInt nLength must be between 1 and 4.");
    	
    	// fill high-to-low
    	for (int i=3; i>(3-nLength); i--)
    		nValue |= ( ((int) achArray[nIndex+(3-i)] & 0xFF) << (i * 8));
    	
    	// sign extend the reduced result
    	nValue = nValue >>  ((4-nLength) * 8);
    	return nValue;
    }
    
    /**
     * The compound |= narrows each long term back to int implicitly; the final >>> fills with
     * zeros, so {0xFF, 0xFE} with nLength 2 gives 65534 rather than -2.
     */
    public static final int byteArrayBEToUnsignedInt(byte[] achArray, int nIndex, int nLength) throws IllegalArgumentException
    {
    	int nValue = 0;
    	
    	// sanity check
    	if ((nLength < 1) || (nLength > 4))
    		throw new IllegalArgumentException("Error: byteArrayBEToInt nLength must be between 1 and 4.");
    	
    	// fill high-to-low
    	for (int i=3; i>(3-nLength); i--)
    		nValue |= ( ((long) achArray[nIndex+(3-i)] & 0xFF) << (i * 8));
    	
    	// zero fill the reduced result
    	nValue = nValue >>>  ((4-nLength) * 8);
    	return nValue;
    }

    /********************************************************************************************************************
     *                                                                                                                  *
     *                                       int2Bcd                                       *
     *                                       bcd2Int                                       *
     *                                                                                                                  *
     ********************************************************************************************************************/
    public static final byte int2Bcd(int nBinValue) throws IllegalArgumentException
    {
    	// Only two decimal digits fit in one packed byte, so values from 0 to 99 are accepted; 47
    	// becomes 0x47.
    	if ((nBinValue < 0) || (nBinValue >= 100))
    		throw new IllegalArgumentException("Error: int2Bcd nBinValue must be between 0 and 99.");

    	int nResult = 0;		// work in integer math
    	
    	nResult = (((nBinValue / 10) & 0x000F ) << 4);
    	nResult += ((nBinValue % 10) & 0x000F );
    	return (byte) nResult;
    }


    /**
     * Each nibble is taken as one decimal digit, so 0x47 gives 4*10 + 7 = 47; the nibbles are not
     * range-checked, so 0x3A gives 30 + 10 = 40.
     */
    public static final int bcd2Int(byte chBcdValue)
    {
    	int nResult =0;

    	nResult = (((chBcdValue & 0xF0)>>4)*10);
    	nResult += (chBcdValue & 0x0F);
    	return nResult;
    }


    /********************************************************************************************************************
     *                                                                                                                  *
     *                                       toHexString                                       *
     *                                       padHexString                                  *
     *                                                                                                                  *
     ********************************************************************************************************************/
    public static final String toHexString(int nValue)
    {
    	return toHexString(nValue, 2);	// default is 2 hex digits, e.g. one byte
    }
    
    /**
     * nLength must be positive, because it is used as a modulus; negative inputs come out as eight
     * two's-complement digits, so -1 with nLength 2 gives "FF".
     */
    public static final String toHexString(int nValue, int nLength)
    {
    	String szValue = Integer.toHexString(nValue).toUpperCase();
    	
    	// pad the front of the string with zeroes until it's a length evenly divisible
    	// by nLength
    	while ((szValue.length() % nLength) != 0)
    		szValue = "0" + szValue;
    	
    	// chop off higher-order digits as required
    	szValue = szValue.substring(szValue.length() - nLength);	
    	return szValue;
    }
    
    /**
     * An odd-length string gets one leading zero, so "ABC" becomes "0ABC"; an empty or even-length
     * string comes back unchanged.
     */
    public static final String padHexString(String szValue)
    {
    	// pad the front of the string with zeroes until it's a length evenly divisible
    	// by 2, e.g. byte-aligned
    	while ((szValue.length() % 2) != 0)
    		szValue = "0" + szValue;
    	
    	return szValue;
    }
    
    /**
     * Reading stops at the first zero byte or after nMaxLength characters, whichever comes first;
     * a zero at nOffset returns an empty string.
     */
    public static final String byteArrayToString(byte[] achArray, int nOffset, int nMaxLength)
    {
    	StringBuilder sb = new StringBuilder();
    	int nMaxOffset = nOffset + nMaxLength;
    	
    	while (achArray[nOffset] != 0x00)
    	{
    		sb.append((char)achArray[nOffset++]);

    		// hit maximum?
    		if (nOffset == nMaxOffset)
    			break;
    	}
    	return sb.toString();
    }
    
    /**
     * Boxed twin of the primitive reader, with the same stop rules; each element is unboxed, so
     * the array slots being read must hold values.
     */
    public static final String byteArrayToString(Byte[] aArray, int nOffset, int nMaxLength)
    {
    	StringBuilder sb = new StringBuilder();
    	int nMaxOffset = nOffset + nMaxLength;
    	
    	while (aArray[nOffset].byteValue() != 0x00)
    	{
    		sb.append((char)aArray[nOffset++].byteValue());

    		// hit maximum?
    		if (nOffset == nMaxOffset)
    			break;
    	}
    	return sb.toString();
    }
    
	/**
	 * This reads the nMaxLength bytes from nOffset backwards, starting at index
	 * nOffset+nMaxLength-1. It stops at a zero byte or after the byte at nOffset.
	 */
	public static final String byteArrayLEToString(byte[] achArray, int nOffset, int nMaxLength)
    {
    	StringBuilder sb = new StringBuilder();
    	int nMinOffset = nOffset;
    	
    	// Reading starts at the highest index and moves down, so {'A', 'B', 0} returns an empty
    	// string at once, while {'C', 'B', 'A'} returns "ABC".
    	nOffset += nMaxLength - 1;
    	while (achArray[nOffset] != 0x00)
    	{
    		sb.append((char)achArray[nOffset]);

    		// hit minimum?
    		if (nOffset-- == nMinOffset)
    			break;
    	}
    	return sb.toString();
    }
    
    /********************************************************************************************************************
     *                                                                                                                  *
     *                                      Java utilities                                       
     *                                      
     ********************************************************************************************************************/

    public static final <T> T[] concatArrays(T[] aFirst, T[] aSecond)
    {
        // Arrays.copyOf keeps the runtime component type of aFirst, so elements of aSecond must be
        // storable in that type or System.arraycopy throws ArrayStoreException; the elements
        // themselves are shared, not cloned.
        T[] result = Arrays.copyOf(aFirst, aFirst.length + aSecond.length);
        System.arraycopy(aSecond, 0, result, aFirst.length, aSecond.length);
        return result;
    }
    


    /********************************************************************************************************************
     *                                                                                                                  *
     *                                      Multi-monitor utilities                                                     *
     *                                                                                                                  *
     *                                                                                                                  *
     ********************************************************************************************************************/
    public static ImageIcon createImageIcon(String szPath)
    {
        // Paths without a leading slash resolve relative to this class's package; a missing
        // resource yields a null URL, which the catch turns into a printed message and a null
        // return.
        URL ImgURL = FCOCUtils.class.getResource(szPath);

        try
        {
            return new ImageIcon(ImgURL);
        }
        catch (NullPointerException e)
        {
            System.out.println("Icon " + szPath + " not found !");
            return null;
        }
    }

    /*
     * Return images suitable for either the title bar icon or the
     * taskbar/application switcher icon.
     */
    public static List<BufferedImage> getAppIconImages(final Class<?> ThisClass) throws IOException
    {
        List<BufferedImage> ImageList = null;

        try
        {
            // The multi-size ICO is tried first; only an IOException switches to the four separate
            // images below, and an IOException from those reads propagates to the caller.
            ImageList = ICODecoder.read(ThisClass.getResourceAsStream("/images/ico.ico"));
        }
        catch (IOException e)
        {
            ImageList = new ArrayList<>();
            ImageList.add(ImageIO.read(ThisClass.getResource("/images/logo198px.gif")));
            ImageList.add(ImageIO.read(ThisClass.getResource("/images/logo75px.gif")));
            ImageList.add(ImageIO.read(ThisClass.getResource("/images/logo40px.gif")));
            ImageList.add(ImageIO.read(ThisClass.getResource("/images/logo32px.png")));
        }
        return ImageList;
    }

    /**
     * Only JComponent children are visited, so a child of another type and everything below it
     * gets no listener.
     */
    public static void setMouseListenerRecursively(JComponent Comp, MouseAdapter MouseAdapt)
    {
        Comp.addMouseListener(MouseAdapt);
        for (Component cc : Comp.getComponents())
        {
            if (cc instanceof JComponent)
                setMouseListenerRecursively((JComponent) cc, MouseAdapt);
        }
    }

    /**
     * A null MouseAdapt sets the tooltip alone on the whole tree.
     */
    public static void setToolTipRecursively(JComponent Comp, String szText, MouseAdapter MouseAdapt)
    {
        Comp.setToolTipText(szText);
        if (MouseAdapt != null)
            Comp.addMouseListener(MouseAdapt);

        for (Component cc : Comp.getComponents())
        {
            if (cc instanceof JComponent)
                setToolTipRecursively((JComponent) cc, szText, MouseAdapt);
        }
    }

    public static Dimension getDisplaySize()
    {
        Dimension Display = new Dimension();
        int nWidth = 0;
        int nHeight = 0;

        // Widths are summed as if the screens sit side by side, but the height is overwritten on
        // each pass, so it is the last device's height; 1920x1080 then 1280x1024 gives 3200x1024.
        GraphicsDevice[] gs = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();

        for (int j = 0; j < gs.length; j++)
        {
            nWidth += gs[j].getDisplayMode().getWidth();
            nHeight = gs[j].getDisplayMode().getHeight();
        }
        Display.setSize(nWidth, nHeight);
        return Display;
    }

    public static Rectangle getDisplayBounds()
    {
        Rectangle DisplayBounds = new Rectangle();
        int x = 0;
        int y = 0;
        int nWidth = 0;
        int nHeight = 0;

        GraphicsDevice[] gs = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();

        // x and y start at 0 and can only decrease, so they hold the most negative origin; a
        // screen at (-1280, 0, 1280, 1024) beside one at (0, 0, 1920, 1080) gives x = -1280, y = 0
        // and width 3200, and the height comes from the last device enumerated.
        for (int j = 0; j < gs.length; j++)
        {
            Rectangle gc = gs[j].getDefaultConfiguration().getBounds();
            nWidth += gc.width;
            nHeight = gc.height;
            if (x > gc.x)
                x = gc.x;
            if (y > gc.y)
                y = gc.y;
        }
        DisplayBounds.setBounds(x, y, nWidth, nHeight);
        return DisplayBounds;
    }




}
