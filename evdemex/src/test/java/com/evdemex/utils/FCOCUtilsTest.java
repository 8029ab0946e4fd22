/*
 * Checks FCOCUtils on fixed inputs: the frame checksum, integer to byte array conversions in both
 * byte orders with and without sign, BCD, hex formatting and the conversions from bytes to text.
 */
package com.evdemex.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The conversions the device classes and the panels rest on.
 */
class FCOCUtilsTest
{
	@Test
	void checksumMatchesTheProtocolVector()
	{
		byte[] acFrame = {0x00, 0x21, 0x00, 0x00, 0x00, 0x01, 0x01, 0, 0};
		// The checksum covers the first 7 bytes. addChecksum then stores it big-endian in bytes 7
		// and 8.
		assertEquals(0xFEDD, FCOCUtils.getChecksum(acFrame, 7));
		FCOCUtils.addChecksum(acFrame, 7);
		assertEquals((byte) 0xFE, acFrame[7]);
		assertEquals((byte) 0xDD, acFrame[8]);
	}

	@Test
	void integerByteArrayConversionsKeepOrderAndSign()
	{
		Byte[] aArray = new Byte[6];
		// Writes the low 3 bytes, least significant first, from index 1 on, and leaves the other
		// entries null.
		FCOCUtils.intToByteArrayLE(0x12345678, aArray, 1, 3);
		assertArrayEquals(new Byte[] {null, 0x78, 0x56, 0x34, null, null}, aArray);
		// With length 2, only the low bytes 0x56 and 0x78 are written, most significant first.
		FCOCUtils.intToByteArrayBE(0x12345678, aArray, 0, 2);
		assertEquals((byte) 0x56, aArray[0]);
		assertEquals((byte) 0x78, aArray[1]);
		// Asking for 5 bytes from an int is refused.
		assertThrows(IllegalArgumentException.class, () -> FCOCUtils.intToByteArrayLE(1, aArray, 0, 5));

		Byte[] aNegative = {(byte) 0xFE, (byte) 0xFF};
		// FE FF read little-endian is 0xFFFE, which is -2 as signed and 65534 as unsigned. Read
		// big-endian it is 0xFEFF, which is -257.
		assertEquals(-2, FCOCUtils.byteArrayLEToInt(aNegative, 0, 2));
		assertEquals(0xFFFEL, FCOCUtils.byteArrayLEToUnsignedInt(aNegative, 0, 2));
		assertEquals(-257, FCOCUtils.byteArrayBEToInt(aNegative, 0, 2));
		assertEquals(0xFEFF, FCOCUtils.byteArrayBEToUnsignedInt(new byte[] {(byte) 0xFE, (byte) 0xFF}, 0, 2));
		FCOCUtils.unsignedIntToByteArrayLE(0x0102030405L, aArray, 0, 5);
		assertEquals(0x0102030405L, FCOCUtils.byteArrayLEToUnsignedInt(aArray, 0, 5));
	}

	@Test
	void bcdHexAndTextConversions()
	{
		assertEquals((byte) 0x42, FCOCUtils.int2Bcd(42));
		assertEquals(42, FCOCUtils.bcd2Int((byte) 0x42));
		// 100 needs three decimal digits, which do not fit in one BCD byte.
		assertThrows(IllegalArgumentException.class, () -> FCOCUtils.int2Bcd(100));
		assertEquals("0A", FCOCUtils.toHexString(10));
		// -1 is printed as FF, two digits.
		assertEquals("FF", FCOCUtils.toHexString(-1));
		assertEquals("012C", FCOCUtils.toHexString(300, 4));
		assertEquals("0ABC", FCOCUtils.padHexString("ABC"));
		// Text stops at the first zero byte, so the x after it is dropped.
		assertEquals("Name", FCOCUtils.byteArrayToString(new byte[] {'N', 'a', 'm', 'e', 0, 'x'}, 0, 6));
		assertEquals("Na", FCOCUtils.byteArrayToString(new Byte[] {'N', 'a', 'm'}, 0, 2));
		assertEquals("ABC", FCOCUtils.byteArrayLEToString(new byte[] {'C', 'B', 'A'}, 0, 3));
		// Bytes 1 to 3 are {0, B, A}. Reversed they give A, B, 0, which ends at the zero: AB.
		assertEquals("AB", FCOCUtils.byteArrayLEToString(new byte[] {'x', 0, 'B', 'A', 'y'}, 1, 3));
	}
}
