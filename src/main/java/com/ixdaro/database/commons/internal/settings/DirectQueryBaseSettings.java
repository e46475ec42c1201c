package com.ixdaro.database.commons.internal.settings;

import com.ixdaro.database.commons.api.settings.IDirectQueryBaseSettings;

import java.time.Duration;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

/** Plain implementation of {@link IDirectQueryBaseSettings}. */
@Value
@Builder(toBuilder = true)
@Accessors(fluent = true)
public class DirectQueryBaseSettings implements IDirectQueryBaseSettings {

  /** The time a query on the external database may run for. */
  Duration externalDatabaseQueryTimeout;

  /** The maximum number of sub-queries a multi-step query may be split into. */
  int maxSubQueriesAllowedInMultiStepsQuery;

  /** What is done when a get-by-key query is run. */
  GetByKeyBehavior getByKeyBehavior;
}
