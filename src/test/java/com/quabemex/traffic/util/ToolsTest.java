/*
 * Unit tests pin down Tools' parsing, formatting and phone-number checks, and Constant's
 * carrier-name lookup by three-digit prefix.
 */
package com.quabemex.traffic.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ToolsTest {

	@Test
	public void numbersAndCodes() {
		assertEquals(0, Tools.convertStringToLong(""));
		// The value 12.5 must give 12, not 13, so the fraction is not rounded up.
		assertEquals(12, Tools.convertStringToLong("12.5"));
		assertEquals(0, Tools.convertStringToLong(null));
		assertEquals("", Tools.convertObject(null));
		assertEquals("3.14", Tools.doubleFormatString(3.14159));
		assertTrue(Tools.get4RandomID().matches("\\d{4}"));
	}

	@Test
	public void phoneNumberRules() {
		assertTrue(Tools.isMobile("18600000001"));
		// Ten digits, or a leading 2, each fail the mobile check.
		assertFalse(Tools.isMobile("1860000000"));
		assertFalse(Tools.isMobile("28600000001"));
		assertTrue(Tools.isGoodNumber("02000000001"));
		assertFalse(Tools.isGoodNumber("1860000000a"));
		assertEquals("联通", Constant.getMobileSPName().get("186"));
		assertEquals("移动", Constant.getMobileSPName().get("138"));
	}
}
