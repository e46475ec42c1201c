/*
 * Points the license lookup at nothing, at a missing file and at a written file through a system
 * property, and checks that Licensing.checkLicense refuses each time with a status naming the
 * cause.
 */
package com.ixdaro.lic.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.selsaren.logging.MessagesCore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests that the license check refuses, whatever is installed, and reports why.
 */
public class LicensingTest {

	/**
	 * Clears the system property after each test so a path set by one test never reaches the next,
	 * and the first test runs with no property at all.
	 */
	@AfterEach
	public void clearProperty() {
		System.clearProperty(IxdaRoLicense.LICENSE_SYSTEM_PROPERTY);
	}

	@Test
	public void testRefusesWithoutLicense() {
		assertFalse(Licensing.checkLicense());
		assertEquals(MessagesCore.EXC_NO_LICENSE, Licensing.getLicense().getLicenseStatus());
	}

	@Test
	public void testMissingFileUnderSystemProperty(@TempDir final Path dir) {
		System.setProperty(IxdaRoLicense.LICENSE_SYSTEM_PROPERTY, dir.resolve("absent.lic").toString());
		assertFalse(Licensing.checkLicense());
		assertEquals(MessagesCore.EXC_NO_LICENSE, Licensing.getLicense().getLicenseStatus());
	}

	@Test
	public void testFoundFileIsStillRefused(@TempDir final Path dir) throws IOException {
		final Path file = dir.resolve("license.lic");
		// The file exists and is readable, so the refusal reports a corrupted license rather than
		// a missing one.
		Files.write(file, "rs=YES\ndirectQuery=YES\neDate=99999999999999\n".getBytes(StandardCharsets.UTF_8));
		System.setProperty(IxdaRoLicense.LICENSE_SYSTEM_PROPERTY, file.toString());

		assertFalse(Licensing.checkLicense());
		final IxdaRoLicense license = Licensing.getLicense();
		assertEquals(MessagesCore.EXC_CORRUPTED_LICENSE, license.getLicenseStatus());
		// Nothing read from the file enables a component.
		assertFalse(license.getDatastoreEnabled());
		assertFalse(license.getDirectQueryEnabled());
	}

}
