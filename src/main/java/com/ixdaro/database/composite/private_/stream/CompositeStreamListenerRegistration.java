/*
 * Combines several listener registrations into one: attaching waits for all of them and then calls
 * the end notifier, and closing closes each one.
 */
package com.ixdaro.database.composite.private_.stream;

import com.ixdaro.database.internal.schema.IStreamListenerRegistration;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * A registration which handles multiple registration and expose the result as one unique composite registration.
 */
public class CompositeStreamListenerRegistration implements IStreamListenerRegistration {

	private final List<IStreamListenerRegistration> registrations;
	private final IRegistrationEndNotifier registrationEndNotifier;

	public CompositeStreamListenerRegistration(List<IStreamListenerRegistration> registrations, IRegistrationEndNotifier registrationEndNotifier) {
		this.registrations = registrations;
		this.registrationEndNotifier = registrationEndNotifier;
	}

	@Override
	public CompletionStage<Void> getAttachmentProcess() {
		// Each call builds a fresh combined stage, so the notifier runs again on every call.
		CompletableFuture<?>[] futureRegistrations = this.registrations
				.stream()
				.map(IStreamListenerRegistration::getAttachmentProcess)
				.map(CompletionStage::toCompletableFuture)
				.toArray(CompletableFuture<?>[]::new);
		CompletableFuture<Void> completableFuture = CompletableFuture.allOf(futureRegistrations);
		// whenComplete runs the notifier on success and failure alike, and the returned stage
		// keeps the outcome of allOf; an empty list completes at once.
		return completableFuture.whenComplete((unused, error) -> registrationEndNotifier.notifyEnd());
	}

	@Override
	public void close() {
		// Closed in list order; an exception from one stops the rest from closing.
		this.registrations.forEach(IStreamListenerRegistration::close);
	}
}
