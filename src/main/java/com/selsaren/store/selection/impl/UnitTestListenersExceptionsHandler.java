package com.selsaren.store.selection.impl;

import com.selsaren.store.selection.IAsyncCompositeSelectionListener;
import com.selsaren.store.selection.IListenersExceptionsHandler;

/**
 * Implementation of {@link IListenersExceptionsHandler} made for use in unit testing.
 *
 */
public class UnitTestListenersExceptionsHandler implements IListenersExceptionsHandler {

	@Override
	public void handle(IAsyncCompositeSelectionListener listener, Throwable ex) {
		// Fails the test at once, naming the listener in the message and keeping the original
		// exception as the cause.
		throw new AssertionError("Datastore Selection listener failed: " + listener, ex);
	}

}
