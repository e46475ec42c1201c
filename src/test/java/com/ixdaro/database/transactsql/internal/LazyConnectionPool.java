package com.ixdaro.database.transactsql.internal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

/**
 * Creates what builds a connection pool, with the pool set by its settings file to open no connection
 * until one is asked for: no test opens a connection.
 */
public final class LazyConnectionPool {

	/** The system property naming the settings file of the pools. */
	private static final String POOL_SETTINGS = "hikaricp.configurationFile";

	private LazyConnectionPool() {}

	/**
	 * @param creation creates what builds a pool, such as a {@link TransactSqlConfiguration}
	 * @return what it created
	 */
	public static <T> T create(final Supplier<T> creation) {
		try {
			final Path settings = Files.createTempFile("pool", ".properties");
			Files.writeString(settings, "initializationFailTimeout=-1\nminimumIdle=0\n");
			System.setProperty(POOL_SETTINGS, settings.toString());
			try {
				return creation.get();
			} finally {
				System.clearProperty(POOL_SETTINGS);
				Files.delete(settings);
			}
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
