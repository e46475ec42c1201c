/*
 * Checks two failure paths of key-value loading. In the first, an AKeyValueConnectionPool's
 * createConnection throws while a flag is off, so acquireConnection must give up with an
 * IllegalStateException within ten seconds, then succeed once the flag is on. The second wires a
 * KeyValueSource to dynamic proxies: a connector whose every call throws, a pool that answers
 * getConnector with that connector and every other call with a configuration, and a channel that
 * answers every call with the topic name. Both loading calls must then end with an exception.
 */
package com.selsaren.msg.keyvalue.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.msg.IMessageChannel;
import com.selsaren.msg.KeyValueEntry;
import com.selsaren.msg.keyvalue.IKeyValueConnectionPool;
import com.selsaren.msg.keyvalue.IKeyValueConnector;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

/**
 * Tests the opening of connections by an {@link AKeyValueConnectionPool} when they are acquired,
 * and the loading of keys by a {@link KeyValueSource} through its connector.
 */
public class KeyValueConnectionPoolTest {

	@Test
	public void testAcquireFailsWhileNoConnectionCanBeOpened() throws InterruptedException {
		final AtomicBoolean reachable = new AtomicBoolean(false);
		final AKeyValueConnectionPool<String> pool = new AKeyValueConnectionPool<>(new KeyValueSourceConfiguration("kv://store", 2, 10), new KeyValueBufferPool(0)) {
			@Override
			public AKeyValueConnector<String> getConnector() {
				// No connector is needed, since this test only opens connections through
				// createConnection.
				return null;
			}

			@Override
			public String createConnection() throws Exception {
				if (!reachable.get()) {
					throw new IOException("The store is not reachable");
				}
				return "connection";
			}
		};

		// assertTimeoutPreemptively aborts the call after ten seconds, so a pool that retried
		// without end would fail here instead of hanging the build.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(IllegalStateException.class, pool::acquireConnection));
		// The failure leaves the pool able to open connections later
		reachable.set(true);
		assertEquals("connection", pool.acquireConnection());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void testLoadingFailsWhenTheConnectorFails() {
		// Every method of this connector throws, so any loading of keys through it fails.
		final IKeyValueConnector<String> connector = (IKeyValueConnector<String>) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {IKeyValueConnector.class}, (p, m, a) -> {
					throw new IllegalStateException("The store is not reachable");
				});
		final IKeyValueConnectionPool<String> pool = (IKeyValueConnectionPool<String>) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {IKeyValueConnectionPool.class},
				(p, m, a) -> m.getName().equals("getConnector") ? connector : new KeyValueSourceConfiguration("kv://store", 2, 10));
		final IMessageChannel<String, KeyValueEntry<?>> channel = (IMessageChannel<String, KeyValueEntry<?>>) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {IMessageChannel.class}, (p, m, a) -> "prices");
		final KeyValueSource<String> source = new KeyValueSource<>("source", pool);
		// The topic has the keys k1 and k2; loadKeys asks for k1 only, while fetch covers the
		// whole topic.
		source.addTopic(new KeyValueTopic("prices", List.of("k1", "k2"), null, new Object[] {"converter"}));

		// The keys were not loaded into the channel, so neither call may end as if they were.
		assertThrows(IxdaRoRuntimeException.class, () -> source.loadKeys(channel, List.of("k1")));
		assertThrows(IxdaRoRuntimeException.class, () -> source.fetch(List.of(channel)));
	}

}
