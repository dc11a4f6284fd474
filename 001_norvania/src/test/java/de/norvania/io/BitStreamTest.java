package de.norvania.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

/**
 * Tests for BitStream: bits are read most significant first, across byte borders, up to EOF.
 */
public class BitStreamTest {

	@Test
	public void testReadBits() throws Exception {
		BitStream bs = new BitStream(new ByteArrayInputStream(new byte[] { (byte) 0xB4, (byte) 0xAB, (byte) 0xCD, 0x5A, (byte) 0xFF }));
		assertEquals(5, bs.read(3));          // 101
		assertEquals(20, bs.read(5));         // 10100
		assertEquals(0xABC, bs.read(12));     // across the byte border
		assertEquals(0, bs.read(0));
		assertEquals(0xA, bs.read(1, 4));     // skips the first bit of 1101 0... -> 1010
		bs.reset();                           // drops the rest of 0x5A
		assertThrows(ArithmeticException.class, () -> bs.read(33));
		assertEquals(-1, bs.read(16));        // only 8 bits left
		assertTrue(bs.isEOF());
		assertEquals(-1, bs.read(1));
	}
}
