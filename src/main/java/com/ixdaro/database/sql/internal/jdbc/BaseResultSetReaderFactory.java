package com.ixdaro.database.sql.internal.jdbc;

import com.ixdaro.database.sql.internal.jdbc.reader.ASingleResultSetReader;

import java.util.function.IntFunction;

/**
 * Creates the reader of a single column, from its JDBC index.
 */
@FunctionalInterface
public interface BaseResultSetReaderFactory extends IntFunction<ASingleResultSetReader> {
}
