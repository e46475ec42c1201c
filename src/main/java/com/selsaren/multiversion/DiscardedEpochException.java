package com.selsaren.multiversion;

import com.ixdaro.memory.DiscardedDataException;

/**
 * An exception that is thrown when trying to use an {@link IEpoch epoch} or {@link IVersion version} that has been
 * garbage collected.
 */
public class DiscardedEpochException extends DiscardedDataException {

	public DiscardedEpochException() {
		this("This epoch has been discarded");
	}

	public DiscardedEpochException(IEpoch epoch) {
		// The epoch is concatenated with its toString. A null epoch gives "The epoch null has been
		// discarded".
		this("The epoch " + epoch + " has been discarded");
	}

	public DiscardedEpochException(String errorMessage) {
		super(errorMessage);
	}

	public DiscardedEpochException(Throwable cause) {
		super("This epoch has been garbage collected", cause);
	}

	public DiscardedEpochException(String message, Throwable cause) {
		super(message, cause);
	}

	private static final long serialVersionUID = 51000L;
}
