/*
 * Checks how IxdaRoPropertyRegistry converts values to the type of each property on set and on
 * get, and how DefaultPropertyResolver reads them from system properties.
 */
package com.ixdaro.properties.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Tests the typing rules of the property registry and the resolution of the values.
 */
public class IxdaRoPropertyRegistryTest {

	@Test
	public void testValuesAreConvertedToThePropertyType() {
		final IxdaRoPropertyRegistry registry = new IxdaRoPropertyRegistry();
		// A string holding digits is parsed into the integer property, and an int given to the
		// long property reads back as 3L.
		registry.set(IxdaRoProperty.MAX_IMPACT_SIZE_PROPERTY, "12");
		registry.set(IxdaRoProperty.MMAP_THRESHOLD_PROPERTY, 3);
		assertEquals(12, registry.getRequiredInteger(IxdaRoProperty.MAX_IMPACT_SIZE_PROPERTY));
		assertEquals(3L, registry.getLong(IxdaRoProperty.MMAP_THRESHOLD_PROPERTY, 0L));
		// A number given to a string property is kept as its text, so the getter returns "7" and
		// not the default.
		registry.set(IxdaRoProperty.MASTER_BRANCH_NAME_PROPERTY, 7);
		assertEquals("7", registry.getString(IxdaRoProperty.MASTER_BRANCH_NAME_PROPERTY, "master"));
		// Values that cannot be converted are refused with IllegalArgumentException when set, not
		// later when read.
		assertThrows(IllegalArgumentException.class, () -> registry.set(IxdaRoProperty.MAX_IMPACT_SIZE_PROPERTY, "many"));
		assertThrows(IllegalArgumentException.class, () -> registry.set(IxdaRoProperty.LOG_SUPPRESSED_PROPERTY, "yes"));
	}

	@Test
	public void testGetterTypeAndAbsence() {
		final IxdaRoPropertyRegistry registry = new IxdaRoPropertyRegistry();
		// Asking for a type other than the property's throws, while an unset property read with a
		// getter of the right type returns the given default.
		assertThrows(IllegalArgumentException.class, () -> registry.getBoolean(IxdaRoProperty.MAX_IMPACT_SIZE_PROPERTY, false));
		assertEquals(5, registry.getInteger(IxdaRoProperty.MAX_IMPACT_SIZE_PROPERTY, 5));
		assertThrows(IllegalStateException.class, () -> registry.getRequiredString(IxdaRoProperty.MASTER_BRANCH_NAME_PROPERTY));
		registry.set(IxdaRoProperty.MASTER_BRANCH_NAME_PROPERTY, "main");
		// Clearing removes the value set, so the default comes back.
		registry.clear(IxdaRoProperty.MASTER_BRANCH_NAME_PROPERTY);
		assertEquals("master", registry.getString(IxdaRoProperty.MASTER_BRANCH_NAME_PROPERTY, "master"));
	}

	@Test
	public void testResolverReadsSystemPropertiesAndSkipsInvalidValues() {
		final String intKey = IxdaRoProperty.MAX_LOOKUPS_ON_UNIQUE_INDEX.getKey();
		final String boolKey = IxdaRoProperty.START_ON_INIT_PROPERTY.getKey();
		System.setProperty(intKey, "42");
		// One valid and one unparsable value are set; the finally block clears both so later tests
		// see neither.
		System.setProperty(boolKey, "not a boolean");
		try {
			final Map<IxdaRoProperty, Object> values = new DefaultPropertyResolver().fetch(
					List.of(IxdaRoProperty.MAX_LOOKUPS_ON_UNIQUE_INDEX, IxdaRoProperty.START_ON_INIT_PROPERTY));
			assertEquals(42, values.get(IxdaRoProperty.MAX_LOOKUPS_ON_UNIQUE_INDEX));
			assertFalse(values.containsKey(IxdaRoProperty.START_ON_INIT_PROPERTY));
			assertTrue(DefaultPropertyResolver.toEnvironmentVariable(intKey).matches("[A-Z0-9_]+"));
		} finally {
			System.clearProperty(intKey);
			System.clearProperty(boolKey);
		}
	}

}
