package com.selsaren.plan.impl;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaro.store.IDatastoreView;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.store.IStorePartitionVersion;
import com.syvirel.fwk.impl.Pair;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/**
 * Tests the publish tasks of the partition transaction contents.
 */
public class PartitionTransactionContentTest {

	/** Empty partition view: the flatteners of a content without flattening instructions only ask for it. */
	private static final IDatastoreView VIEW = (IDatastoreView) Proxy.newProxyInstance(
			IDatastoreView.class.getClassLoader(),
			new Class<?>[] { IDatastoreView.class },
			(proxy, method, args) -> null);

	/**
	 * Runs the publish task after a sibling task failed, so it never creates its reader, and checks
	 * that the failure still completes the parent.
	 */
	private static void assertSiblingFailureCompletesTheParent(
			final Function<CountedCompleter<?>, CountedCompleter<Void>> publishTask) {
		final IllegalStateException failure = new IllegalStateException("sibling failure");
		final CancellableCountedCompleter<Void> parent = new CancellableCountedCompleter<Void>((CountedCompleter<?>) null) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void computeSafely() {
				final CountedCompleter<Void> publish = publishTask.apply(this);
				cancel(failure);
				publish.compute();
			}
		};

		final ExecutionException thrown = assertThrows(
				ExecutionException.class,
				() -> ForkJoinPool.commonPool().submit(parent).get(10, TimeUnit.SECONDS));
		// The failure is rethrown from another thread, so it may come wrapped in a copy.
		Throwable cause = thrown.getCause();
		while (cause != failure && cause.getCause() != null) {
			cause = cause.getCause();
		}
		assertSame(failure, cause);
	}

	@Test
	void dropContentWithoutReaderPassesTheFailureOn() {
		final IStorePartitionVersion dropped = (IStorePartitionVersion) Proxy.newProxyInstance(
				IStorePartitionVersion.class.getClassLoader(),
				new Class<?>[] { IStorePartitionVersion.class },
				(proxy, method, args) -> null);
		final DropPartitionTransactionContent content = new DropPartitionTransactionContent(
				VIEW, "Trades", 0, 0, null, new int[0], new Pair<>(List.of(), dropped));

		assertSiblingFailureCompletesTheParent(parent -> content.createPublishTask(List.of(), parent));
	}

	@Test
	void deleteFirstContentWithoutReaderPassesTheFailureOn() {
		final IncrementalPartitionTransactionContentDeleteFirst content = new IncrementalPartitionTransactionContentDeleteFirst(
				VIEW, VIEW, "Trades", 0, 0, null, null, new int[0], null, null, null, null);

		assertSiblingFailureCompletesTheParent(parent -> content.createPublishTask(List.of(), parent));
	}

	@Test
	void initialContentWithoutReaderPassesTheFailureOn() {
		final InitialPartitionTransactionContent content = new InitialPartitionTransactionContent(
				VIEW, "Trades", 0, 0, null, new int[0], null, null);

		assertSiblingFailureCompletesTheParent(parent -> content.createPublishTask(List.of(), parent));
	}
}
