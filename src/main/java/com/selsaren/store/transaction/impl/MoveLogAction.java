package com.selsaren.store.transaction.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.store.transaction.ILogAction;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Action that moves the log files into an archive directory after a replay
 *
 * @deprecated Unused class considered as internal, deprecated as part of the datastore module cleaning
 */
@Deprecated(since = "6.0.4", forRemoval = true)
@DeprecatedApi(forRemoval = "6.1.0", rationale = "Unused class considered as internal, deprecated as part of the datastore module cleaning")
public class MoveLogAction implements ILogAction {

	@Override
	public void runOnLogFiles(List<Path> replayPaths) {
		// One timestamp for the whole batch, so every file moved in this call gets the same
		// prefix.
		final Date now = new Date();
		final String prefix = getFilePrefix(now);
		for(final Path path: replayPaths){
			final Path folder = path.getParent();
			// Each file is archived in an archived_logs folder next to it, so files from different
			// folders go to different archives.
			final Path saveDir = folder.resolve("archived_logs");
			final Path archiveFile = saveDir.resolve(prefix + "_" + path.getFileName().toString());

			// Create the dir if necessary
			if(!Files.exists(saveDir)) {
				try {
					Files.createDirectory(saveDir);
				} catch(IOException e) {
					throw new IxdaRoRuntimeException("Unable to create the log archive directory " + saveDir + ".", e);
				}
			}

			// Move the log
			try {
				// With no copy options, the move fails if the target exists, for example when the
				// same name is archived twice within one second.
				Files.move(path, archiveFile);
			} catch(IOException e) {
				throw new IxdaRoRuntimeException("Unable to move the log file " + path + " at location " + archiveFile, e);
			}
		}
	}

	/**
	 * @param now the date used to build the prefix
	 * @return a prefix for the log file
	 */
	protected String getFilePrefix(Date now) {
		// The prefix has second precision. A new formatter is built on each call, because
		// SimpleDateFormat instances are not thread safe.
		return new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(now);
	}

}
