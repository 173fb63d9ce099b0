/*
 * Checks the byte decoding and the angle-to-pulse conversions in Constants, which the status
 * frames and the Angle page rest on.
 */
package com.tallerel.serta330.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules that the status frames and the Angle page rest on. */
public class ConstantsTest {

	@Test
	public void bytesReadUnsignedHighestFirst() {
		assertEquals(0x1234, Constants.getInt(new byte[] { 0x12, 0x34 }, false));
		// 0xFF 0x80 reads as 0xFF80 = 65408, not as a negative number, so bytes are taken
		// unsigned; passing true swaps the order to lowest byte first.
		assertEquals(0xFF80, Constants.getInt(new byte[] { (byte) 0xFF, (byte) 0x80 }, false));
		assertEquals(0x3412, Constants.getInt(new byte[] { 0x12, 0x34 }, true));
	}

	@Test
	public void anglesAndPulsesAreEachOthersInverseBelowTheDontMoveValue() {
		// Every whole angle from 0 to 60 for the head and from 0 to 45 for the foot maps to a
		// pulse below 0x8000 that converts back to the same angle.
		for (int angle = 0; angle <= 60; angle++) {
			long pulse = Constants.headPulseAccordingToAngle(angle);
			assertTrue(pulse < 0x8000);
			assertEquals(angle, Constants.headAngleAccordingToPulse((int) pulse));
		}
		for (int angle = 0; angle <= 45; angle++) {
			long pulse = Constants.footPulseAccordingToAngle(angle);
			assertTrue(pulse < 0x8000);
			assertEquals(angle, Constants.footAngleAccordingToPulse((int) pulse));
		}
		assertTrue(Constants.headPulseAccordingToAngle(1) > Constants.headPulseAccordingToAngle(0));
	}
}
