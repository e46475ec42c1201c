package com.ixdaro.database.composite.private_.stream;

/**
 * Functional interface to notify registration end.
 */
@FunctionalInterface
public interface IRegistrationEndNotifier {

	/**
	 * Called when an attachment process ends, whether it succeeded or failed. It may run more than
	 * once.
	 */
	void notifyEnd();
}
