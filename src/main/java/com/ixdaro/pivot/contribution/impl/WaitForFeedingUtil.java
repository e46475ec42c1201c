package com.ixdaro.pivot.contribution.impl;

import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.IActivePivotSchema;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Utility class to wait for the feeding of all the schemas attached to a
 * {@link IActivePivotManager}.
 *
 */
public class WaitForFeedingUtil {

	/**
	 * Constructor.
	 */
	private WaitForFeedingUtil() {
		super();
	}

	/**
	 * Wait for the feeding of all schemas in the manager and specifically
	 * wait for cube feeding. (both the database and the cube feeding processes)
	 *
	 * @param manager the manager whose schemas we are waiting for
	 */
	public static void waitForAllSchemas(IActivePivotManager manager) {
		// Waits on the promise combining every schema's database attachment, built below.
		getManagerAttachCompletion(manager).waitForCompletion();
	}

	/**
	 * Gets all the operations needed to wait for all the schemas feeding
	 * to be done.
	 *
	 * @param manager the manager whose schemas we are waiting for
	 * @return a {@link CubeFeedingPromise}
	 */
	public static CubeFeedingPromise getManagerAttachCompletion(IActivePivotManager manager) {

		// One future per schema. With no schemas the array is empty, and allOf on an empty array
		// is already complete.
		CompletableFuture<?>[] attachmentProcesses = manager.getSchemas()
				.values()
				.stream()
				.map(IActivePivotSchema::getAttachDatabaseCompletion)
				.map(CompletionStage::toCompletableFuture)
				.toArray(CompletableFuture[]::new);

		// allOf completes only once every schema's attachment has completed, and completes
		// exceptionally if any of them does.
		return new CubeFeedingPromise(CompletableFuture.allOf(attachmentProcesses), manager.getName());
	}
}
