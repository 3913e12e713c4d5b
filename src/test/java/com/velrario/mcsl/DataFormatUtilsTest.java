/*
 * Checks the two helpers directly, without a server. The tests cover which email shapes pass the
 * pattern and that bytes become lowercase hex, two digits each.
 */
package com.velrario.mcsl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

class DataFormatUtilsTest {

	@Test
	void validateAcceptsOnlySomethingAtDomainDotTld() {
		assertTrue(DataFormatUtils.validate("bob@example.com"));
		assertTrue(DataFormatUtils.validate("bob.smith+mc@mail.example.org"));
		// Each bad case breaks one part of the pattern: there is no @, an empty local part, no
		// dot-separated TLD, or a space.
		for (String bad : new String[] { "bobexample.com", "@example.com", "bob@example", "bob smith@example.com" }) {
			assertFalse(DataFormatUtils.validate(bad), bad);
		}
	}

	@Test
	void bytesToHexStringGivesTwoDigitsAByte() throws Exception {
		// This is the known SHA-256 of "hello": 32 bytes give 64 lowercase hex digits.
		assertEquals("2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824",
				DataFormatUtils.bytesToHexString(MessageDigest.getInstance("SHA-256").digest("hello".getBytes())));
	}
}
