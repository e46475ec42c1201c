/*
 * Checks that TransactionStream still delivers a commit to later listeners when an earlier
 * listener removes itself during delivery. The first listener unregisters and returns false. The
 * second must then receive the commit info itself as its event.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.query.aggregates.IStream;
import com.syvirel.biz.pivot.query.aggregates.IStreamListener;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class TransactionStreamTest {

	@Test
	void aListenerAlreadyRemovedWhenItAsksToBeRemovedLetsTheNextOnesReceiveTheCommit() {
		// The pivot answers every call with its transaction listeners, the only call the stream makes
		final List<Object> pivotListeners = new ArrayList<>();
		final TransactionStream stream = new TransactionStream(null, (IMultiVersionActivePivot) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { IMultiVersionActivePivot.class }, (p, m, args) -> pivotListeners));
		final List<Object> received = new ArrayList<>();
		// Removed while it handles the commit, as an unsubscription from another thread would do
		stream.addListener(new IStreamListener() {
			@Override
			public <E> boolean onEvent(IStream<E> s, E event, IEpoch epoch) {
				// The removal happens while the stream is going through its listeners for this
				// commit.
				s.removeListener(this);
				// Together with the removal above, this false return sets up the case in the
				// test's name: a listener that is already removed when it asks to be removed.
				return false;
			}
		});
		stream.addListener(new IStreamListener() {
			@Override
			public <E> boolean onEvent(IStream<E> s, E event, IEpoch epoch) {
				// List.add returns true, so this listener records the event and stays registered.
				return received.add(event);
			}
		});
		// The commit info answers every call with null; it is only compared by identity.
		final IActivePivotTransactionInfo commit = (IActivePivotTransactionInfo) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IActivePivotTransactionInfo.class }, (p, m, args) -> null);

		stream.transactionCommitted("tm", 1L, commit);

		// Exactly one delivery is expected, and it is the commit object unchanged.
		assertEquals(List.of(commit), received);
	}

}
