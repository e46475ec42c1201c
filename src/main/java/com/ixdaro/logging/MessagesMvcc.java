package com.ixdaro.logging;

import com.ixdaro.annotations.InternalApi;

import java.util.logging.Logger;

/**
 * Messages of the MVCC module.
 */
@InternalApi(since = "6.0.5")
public class MessagesMvcc {

	/**
	 * <b>Exception</b> thrown if there's no existing active snapshot at the given epoch.
	 * <p>Parameters: epoch
	 */
	public static final String EXC_NO_VERSION_AT_EPOCH = "No version is available at epoch {0}";

	/**
	 * <b>Exception</b> thrown if there's no epoch with a timestamp equals or before to the given
	 * time.
	 * <p>Parameters: time
	 */
	public static final String EXC_NO_VERSION_AT_TIME = "No version is available at time {0}.";

	/**
	 * <b>Exception</b> thrown if an epoch name is resolved to epoch id but the epoch is not found.
	 * <p>Parameters: epoch name
	 */
	public static final String EXC_NO_EPOCH_WITH_NAME =
			"There is no known recorded version with name \"{0}\". "
					+ "The version may have been abandoned or never have existed.";

	/**
	 * <b>Exception</b> thrown when trying to access to an unavailable branch.
	 * <p>Parameters: branch name
	 */
	public static final String EXC_NO_EPOCH_WITH_BRANCH =
			"There is no branch \"{0}\". Its versions may have been abandoned or never have existed.";

	/**
	 * <b>Exception</b> thrown when trying to start a branch on a non-existing epoch.
	 * <p>Parameters: requested epoch, closest epoch
	 */
	public static final String EXC_NO_VERSION_WITH_EXACT_EPOCH =
			"There is no version with exact epoch {0}. The epoch of the closest one is {1}.";

	/**
	 * <b>Exception</b> thrown when trying to drop the main branch.
	 * <p>Parameters: name of the branch we try to drop
	 */
	public static final String EXC_CANNOT_DROP_MAIN = "Cannot drop the main branch: {0}";

	/**
	 * <b>Error</b> thrown on startup when the recovered epoch info refers to an unknown parent
	 * branch.
	 *
	 * <p>Parameters: name of the branch, name of the (unknown) parent
	 */
	public static final String ERR_UNKNOWN_PARENT =
			"Cannot start \"{0}\" branch because its parent does not exist: \"{1}\"";

	/**
	 * <b>Error</b> thrown on startup when the recovered epoch info refers to an existing branch with
	 * the same name.
	 *
	 * <p>Parameters: name of the existing branch
	 */
	public static final String ERR_EXISTING_BRANCH = "The \"{0}\" branch already exists";

	/**
	 * Returns {@link Logger#getLogger(String)} for the provided {@link Class class}'s {@link
	 * Class#getName name}.
	 *
	 * @param clazz The {@link Class} for which to get a logger.
	 * @return The {@link Logger}.
	 */
	public static Logger getLogger(final Class<?> clazz) {
		// Uses java.util.logging keyed by the fully qualified class name. Levels and handlers are
		// therefore configured under that name; for this class it would be
		// com.ixdaro.logging.MessagesMvcc. Logger.getLogger returns the same logger for the
		// same name, so repeated calls share one instance. A null clazz throws
		// NullPointerException when getName is called.
		return Logger.getLogger(clazz.getName());
	}
}
