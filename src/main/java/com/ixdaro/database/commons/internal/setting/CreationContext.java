package com.ixdaro.database.commons.internal.setting;

import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.dic.provider.impl.BasicApplicationDictionaryProvider;
import com.ixdaro.multiversion.impl.EpochCreator;
import com.ixdaro.time.ITimeSupplier;
import com.ixdaro.time.impl.SystemTimeSupplier;
import com.selsaren.multiversion.IAdvancedEpochManager;
import com.selsaren.multiversion.IEpochCreator;
import com.selsaren.multiversion.impl.EpochManager;
import com.selsaren.multiversion.impl.KeepLastEpochPolicy;
import com.selsaren.security.IBranchPermissionsManager;
import com.selsaren.security.impl.BranchPermissionsManager;

import lombok.Builder;
import lombok.Value;

/**
 * The components shared by the databases and the cubes of an application: epochs, branch
 * permissions, clock and dictionaries. The databases built with the same context create their
 * epochs with the same creator.
 */
@Value
@Builder
public class CreationContext {

  /** Manager of the epochs. */
  IAdvancedEpochManager epochManager;

  /** Manager of the permissions on the branches. */
  IBranchPermissionsManager branchPermissionsManager;

  /** Clock timestamping the epochs. */
  ITimeSupplier clock;

  /** Creator of the epochs. */
  IEpochCreator epochCreator;

  /** Provider of the dictionaries of the application. */
  IApplicationDictionaryProvider dictionaryProvider;

  /** Builder of {@link CreationContext}, giving a default to every component not set. */
  public static class CreationContextBuilder {

    /**
     * Sets the components of the given context, as if each had been set on this builder.
     *
     * @param context the context
     * @return this builder
     */
    public CreationContextBuilder applyBuildingOperations(final CreationContext context) {
      return epochManager(context.getEpochManager())
          .branchPermissionsManager(context.getBranchPermissionsManager())
          .clock(context.getClock())
          .epochCreator(context.getEpochCreator())
          .dictionaryProvider(context.getDictionaryProvider());
    }

    /**
     * Builds the context.
     *
     * @return the context
     */
    public CreationContext build() {
      final ITimeSupplier actualClock = this.clock != null ? this.clock : SystemTimeSupplier.INSTANCE;
      return new CreationContext(
          this.epochManager != null ? this.epochManager : new EpochManager(new KeepLastEpochPolicy()),
          this.branchPermissionsManager != null
              ? this.branchPermissionsManager
              : BranchPermissionsManager.withoutRestrictions(),
          actualClock,
          this.epochCreator != null ? this.epochCreator : EpochCreator.create(actualClock),
          this.dictionaryProvider != null
              ? this.dictionaryProvider
              : new BasicApplicationDictionaryProvider());
    }
  }
}
