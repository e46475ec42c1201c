/*
 * Registers a listener on a streamed view of a SqlDataStreamer built with null, closes the
 * registration and checks that the registry is empty again. It then checks that a registration
 * which fails leaves no entry behind. The listener is a proxy whose equals and hashCode go by
 * identity, so it works as a map key; any other method returns the string "listener".
 */
package com.ixdaro.database.sql.internal.schema.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.internal.schema.IStreamListenerRegistration;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Tests the registrations of the listeners of the views of a SQL database.
 */
public class SqlDataStreamerTest {

	@Test
	public void testClosedRegistrationNoLongerListens() {
		final SqlDataStreamer streamer = new SqlDataStreamer(null);
		// The view is built from a null query and serves only as a key of the registration map.
		final IStreamedView view = streamer.createStreamedView((IPreparedListQuery) null);
		// A listener that is only compared, never notified without an initial view.
		final IAsyncCompositeViewListener listener = (IAsyncCompositeViewListener) Proxy.newProxyInstance(
				IAsyncCompositeViewListener.class.getClassLoader(), new Class<?>[] {IAsyncCompositeViewListener.class},
				(proxy, method, args) -> switch (method.getName()) {
					// Identity hashing and equality let Set.of(listener) compare equal to the
					// registry's key set.
					case "hashCode" -> System.identityHashCode(proxy);
					case "equals" -> proxy == args[0];
					default -> "listener";
				});
		// The view is mapped to a fresh StreamingViewId for this registration.
		final IStreamListenerRegistration registration =
				streamer.registerListener(Map.of(view, StreamingViewId.create()), listener, false, null);
		assertEquals(Set.of(listener), streamer.getListeners().getRegisteredListeners().keySet());

		// Closing the registration removes the listener from the streamer's registry.
		registration.close();

		assertEquals(Map.of(), streamer.getListeners().getRegisteredListeners());
		// A view of another streamer fails the registration, which leaves no listener behind.
		final IStreamedView otherView = new SqlDataStreamer(null).createStreamedView((IPreparedListQuery) null);
		// A view created by a different streamer is rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class,
				() -> streamer.registerListener(Map.of(otherView, StreamingViewId.create()), listener, false, null));
		// The registry is still empty, so the rejection happens before a listener is stored or
		// undoes it.
		assertEquals(Map.of(), streamer.getListeners().getRegisteredListeners());
	}
}
