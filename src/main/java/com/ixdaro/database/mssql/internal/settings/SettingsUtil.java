package com.ixdaro.database.mssql.internal.settings;

import com.ixdaro.database.commons.api.settings.IDirectQueryBaseSettings;
import com.ixdaro.database.commons.api.settings.IDirectQueryEmulatedVectorSettings;
import com.ixdaro.database.mssql.api.MsSqlDirectQuerySettings;

import javax.annotation.Nullable;

/**
 * Utility class for modifying {@link MsSqlDirectQuerySettings}.
 */
public class SettingsUtil {

  private SettingsUtil() {
  }

  /**
   * Updates current settings to the given base and emulated vector ones.
   * <p>
   * If the given emulated vector settings are `null`, the current ones are kept.
   * 
   * @param currentSettings         The settings to update.
   * @param newBaseSettings         The new base settings to use.
   * @param newEmulatedVectorSettings The new emulated vector settings to use.
   * @return The updated settings.
   */
  public static MsSqlDirectQuerySettings updateSettings(
          MsSqlDirectQuerySettings currentSettings,
          IDirectQueryBaseSettings newBaseSettings,
          @Nullable IDirectQueryEmulatedVectorSettings newEmulatedVectorSettings) {
    // Starts from the current settings so every field not set below keeps its value. The three
    // base settings are always replaced, even if they equal the current ones.
    MsSqlDirectQuerySettings.MsSqlDirectQuerySettingsBuilder builder = currentSettings
            .toBuilder()
            .externalDatabaseQueryTimeout(newBaseSettings.externalDatabaseQueryTimeout())
            .maxSubQueriesAllowedInMultiStepsQuery(
                    newBaseSettings.maxSubQueriesAllowedInMultiStepsQuery())
            .getByKeyBehavior(newBaseSettings.getByKeyBehavior());

    // A null argument keeps the current vector settings. Otherwise the three auto-vectorizer
    // fields are replaced together, never one by one.
    if (newEmulatedVectorSettings != null) {
      builder
              .useAutoVectorizer(newEmulatedVectorSettings.useAutoVectorizer())
              .autoVectorizerDelimiter(newEmulatedVectorSettings.autoVectorizerDelimiter())
              .minThresholdForAutoVectorizer(
                      newEmulatedVectorSettings.minThresholdForAutoVectorizer());
    }

    return builder.build();
  }

}
