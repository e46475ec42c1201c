package com.selsaren.util.impl;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayInputStream;
import java.io.InterruptedIOException;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

/**
 * Tests the reading of a {@link BackgroundInputStream}.
 */
public class BackgroundInputStreamTest {

	@Test
	public void testInterruptedReadingEndsTheStream() throws Exception {
		final ExecutorService pool = Executors.newSingleThreadExecutor();
		final byte[] data = new byte[(BackgroundInputStream.BLOCK_COUNT + 2) * BackgroundInputStream.BLOCK_SIZE];
		try (final BackgroundInputStream in = new BackgroundInputStream(new ByteArrayInputStream(data), pool)) {
			// The queue is full: the background task waits for room, and is interrupted there.
			while (in.blocks.remainingCapacity() > 0) {
				Thread.sleep(1);
			}
			pool.shutdownNow();
			// The blocks read ahead are served, then the interruption, instead of waiting forever.
			final byte[] buffer = new byte[BackgroundInputStream.BLOCK_SIZE];
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(InterruptedIOException.class, () -> {
				while (in.read(buffer, 0, buffer.length) >= 0) {
					// Consumes the stream.
				}
			}));
		}
	}

}
