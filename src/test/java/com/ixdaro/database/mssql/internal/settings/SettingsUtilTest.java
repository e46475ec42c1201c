/*
 * Updates legacy settings with new base settings, first without and then with new auto-vectorizer
 * settings, and checks which value comes from which argument.
 */
package com.ixdaro.database.mssql.internal.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixdaro.database.commons.api.settings.IDirectQueryBaseSettings.GetByKeyBehavior;
import com.ixdaro.database.mssql.api.MsSqlDirectQuerySettings;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * Tests the update of the settings of a MS SQL database.
 */
public class SettingsUtilTest {

	/**
	 * The first three values are base settings and the last three auto-vectorizer ones, so each
	 * test can tell whether each group was copied.
	 */
	private static final MsSqlDirectQuerySettings NEW_SETTINGS = MsSqlDirectQuerySettings.builder()
			.externalDatabaseQueryTimeout(Duration.ofSeconds(5))
			.maxSubQueriesAllowedInMultiStepsQuery(3)
			.getByKeyBehavior(GetByKeyBehavior.FORBIDDEN)
			.useAutoVectorizer(true)
			.autoVectorizerDelimiter("#")
			.minThresholdForAutoVectorizer(4)
			.build();

	@Test
	public void testBaseSettingsReplacedAndVectorSettingsKeptWithoutNew() {
		final MsSqlDirectQuerySettings legacy = MsSqlDirectQuerySettings.createSettingsFromLegacy();

		// A null third argument gives no new vectorizer settings: the base values come from
		// NEW_SETTINGS while the vectorizer values stay those of legacy.
		final MsSqlDirectQuerySettings updated = SettingsUtil.updateSettings(legacy, NEW_SETTINGS, null);

		assertEquals(Duration.ofSeconds(5), updated.externalDatabaseQueryTimeout());
		assertEquals(3, updated.maxSubQueriesAllowedInMultiStepsQuery());
		assertEquals(GetByKeyBehavior.FORBIDDEN, updated.getByKeyBehavior());
		assertEquals(legacy.useAutoVectorizer(), updated.useAutoVectorizer());
		assertEquals(legacy.autoVectorizerDelimiter(), updated.autoVectorizerDelimiter());
		assertEquals(legacy.minThresholdForAutoVectorizer(), updated.minThresholdForAutoVectorizer());
	}

	@Test
	public void testVectorSettingsReplacedTogether() {
		// Passing NEW_SETTINGS for both groups replaces every value, so the result equals
		// NEW_SETTINGS.
		final MsSqlDirectQuerySettings updated = SettingsUtil.updateSettings(
				MsSqlDirectQuerySettings.createSettingsFromLegacy(), NEW_SETTINGS, NEW_SETTINGS);

		assertEquals(NEW_SETTINGS, updated);
	}
}
