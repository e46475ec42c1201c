package com.selsaren.multiversion;

/**
 * Procedure applied to the {@link IVersion versions} of an {@link IVersionHistory}.
 *
 * @param <V> the type of the versions
 */
@FunctionalInterface
public interface IVersionProcedure<V extends IVersion> {

	/**
	 * Executes the procedure on the given version.
	 *
	 * @param version the version to process
	 * @return {@code true} if the processing should continue, {@code false} otherwise
	 */
	boolean execute(V version);

}
