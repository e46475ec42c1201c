package com.ixdaro.pivot.externaldb.internal.builder;

import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.selsaren.multiversion.IEpochManagementPolicy;
import com.selsaren.multiversion.impl.EpochManager;
import com.selsaren.multiversion.impl.KeepLastEpochPolicy;
import com.selsaren.security.IBranchPermissionsManager;
import com.selsaren.security.impl.BranchPermissionsManager;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Helper class containing common building method for external database applications.
 *
 */
public class ApplicationBuilding {

    /**
     * Utility class constructor.
     */
    private ApplicationBuilding() {
    }

    /**
     * @return the default branch permissions manager.
     */
    public static IBranchPermissionsManager defaultBranchPermissionManager() {
        // Used as the fallback when buildContext is given a null permissions manager.
        return BranchPermissionsManager.withoutRestrictions();
    }

    /**
     * @return the default epoch policy.
     */
    public static IEpochManagementPolicy defaultEpochPolicy() {
        // Returns a new policy instance on every call, so contexts built with the default never
        // share one.
        return new KeepLastEpochPolicy();
    }

    /**
     * Build a {@link CreationContext} from a possibly null {@link IBranchPermissionsManager} and a
     * possibly null {@link IEpochManagementPolicy}.
     *
     * @param branchPermissionsManager the branchPermissionsManager that will be use for the
     *     creation context.
     * @param epochPolicy the epoch policy that will be use for creation context.
     * @return the creationContext
     * @see #defaultBranchPermissionManager()
     * @see #defaultEpochPolicy()
     */
    public static CreationContext buildContext(
        @Nullable final IBranchPermissionsManager branchPermissionsManager,
        @Nullable final IEpochManagementPolicy epochPolicy) {
        // requireNonNullElseGet calls the default supplier only for a null argument, so defaults
        // are created only when needed. Each call builds its own EpochManager around the chosen
        // policy.
        return CreationContext.builder()
            .epochManager(new EpochManager(Objects.requireNonNullElseGet(epochPolicy, ApplicationBuilding::defaultEpochPolicy)))
            .branchPermissionsManager(Objects.requireNonNullElseGet(
                branchPermissionsManager,
                ApplicationBuilding::defaultBranchPermissionManager))
            .build();
    }

}
