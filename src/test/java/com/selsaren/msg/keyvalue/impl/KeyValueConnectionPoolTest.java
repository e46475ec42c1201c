package com.selsaren.msg.keyvalue.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

/**
 * Tests the opening of connections by an {@link AKeyValueConnectionPool} when they are acquired.
 */
public class KeyValueConnectionPoolTest {

	@Test
	public void testAcquireFailsWhileNoConnectionCanBeOpened() throws InterruptedException {
		final AtomicBoolean reachable = new AtomicBoolean(false);
		final AKeyValueConnectionPool<String> pool = new AKeyValueConnectionPool<>(new KeyValueSourceConfiguration("kv://store", 2, 10), new KeyValueBufferPool(0)) {
			@Override
			public AKeyValueConnector<String> getConnector() {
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

		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(IllegalStateException.class, pool::acquireConnection));
		// The failure leaves the pool able to open connections later
		reachable.set(true);
		assertEquals("connection", pool.acquireConnection());
	}

}
