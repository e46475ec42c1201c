package com.selsaren.store.transaction;

import com.ixdaro.annotations.DeprecatedApi;

import java.nio.file.Path;
import java.util.List;

/**
 * {@link ILogAction} represents a batch job that is executed onto log files.
 *
 */
@Deprecated(since="6.0.4", forRemoval=true)
@DeprecatedApi(forRemoval = "6.1.0", rationale = "Unused interface considered as internal, deprecated as part of the datastore module cleaning. This action should be executed through a CRON job, or with a logger configuration, rather than through this contract.")
public interface ILogAction {

	/**
	 * Runs the {@link ILogAction} on a list of given log files.
	 *
	 * @param logFilesToUpdate The list of log files to update.
	 */
	void runOnLogFiles(List<Path> logFilesToUpdate);
}
