package com.selsaren.multiversion;

import com.syvirel.fwk.IClone;

import java.util.Map;

/**
 * Extension of the {@link IEpochManager} interface with methods that only epoch producers who want to modify the
 * behavior of epoch manager should use.
 *
 */
public interface IAdvancedEpochManager extends IClone<IAdvancedEpochManager>, IEpochManager {

	/**
	 * Advances to the next epoch while notifying the epoch manager that an epoch was committed
	 */
	void onCommit(IEpoch epoch);

	/** Start the epoch manager */
	void start();

	/** Checks if the manager is started and not stopped */
	boolean isStarted();

	/** Stop the epoch manager */
	void stop();

	/**
	 * Both overrides narrow the return types to IVersionHistory, so advanced callers get version
	 * histories without casting.
	 */
	@Override
	IVersionHistory<?> getRootHistory();

	@Override
	Map<String, ? extends IVersionHistory<?>> getHistories();
}
