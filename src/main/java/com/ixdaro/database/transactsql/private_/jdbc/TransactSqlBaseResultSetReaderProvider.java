/*
 * Chooses how a JDBC result column is read from a Transact-SQL source. The choice is keyed by the
 * pair of the column's external type and the local field's content type. A static registry, filled
 * once during class initialization, maps each supported pair to a factory that builds a reader for
 * a given JDBC column index. resolveBaseReader looks up that pair and falls back to a generic
 * object reader for any pair that is not registered, so an unknown combination never fails at
 * resolution time.
 */
package com.ixdaro.database.transactsql.private_.jdbc;

import com.ixdaro.database.sql.internal.jdbc.BaseResultSetReaderFactory;
import com.ixdaro.database.sql.internal.jdbc.ExternalFieldDescriptor;
import com.ixdaro.database.sql.internal.jdbc.ExternalFieldType;
import com.ixdaro.database.sql.internal.jdbc.reader.ASingleResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.BooleanFromIntResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.DateResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.DateTimeResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.DoubleResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.FloatResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.IntFromLongResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.IntResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.JsonDoubleArrayResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.JsonFloatArrayResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.JsonIntArrayResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.JsonLongArrayResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.JsonObjectArrayResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.LongFromDoubleResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.LongResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.ObjectResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.StringResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.TimeResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.TimestampToInstantResultSetReader;
import com.ixdaro.database.transactsql.private_.jdbc.reader.DateTimeOffsetResultSetReader;
import com.ixdaro.type.IFieldType;
import com.selsaren.store.ExtendedContentType;
import com.syvirel.fwk.impl.Pair;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.IntFunction;

/**
 * Utility class to provide Transact-Sql native {@link ASingleResultSetReader}.
 * <p>
 * The mapping is provide by the map {@link #READERS_REGISTRY} which maps:
 * <ol>
 *     <li>Tuples of {@link ExternalFieldType} and {@link ExtendedContentType} to the type of {@link ASingleResultSetReader} which handles the required translation.
 *     <li>Transact-Sql specific readers are implemented in {@link com.ixdaro.database.transactsql.private_.jdbc.reader}
 *     <li>Some types of readers are generic and are implemented in {@link com.ixdaro.database.sql.internal.jdbc.reader}
 * </ol>
 *
 */
public class TransactSqlBaseResultSetReaderProvider {

	/**
	 * Hidden constructor.
	 */
	private TransactSqlBaseResultSetReaderProvider() {
	}

	/**
	 * Registry linking an External Field Type and Content Type to the provider of a result set reader
	 */
	private static final ConcurrentMap<Pair<ExternalFieldType, ExtendedContentType>, BaseResultSetReaderFactory> READERS_REGISTRY =
			new ConcurrentHashMap<>();


	static {
		// Each key is an (external column type, local content type) pair. Putting the same pair
		// twice would silently replace the earlier factory, so every pair appears once.
		READERS_REGISTRY.put(new Pair<>(TransactSqlExternalFieldTypes.BIT, ExtendedContentType.BOOLEAN), BooleanFromIntResultSetReader::new);
		READERS_REGISTRY.put(new Pair<>(TransactSqlExternalFieldTypes.BIGINT, ExtendedContentType.LONG), LongResultSetReader::new);
		// BIGINT mapped to a DOUBLE field is read with the double reader.
		READERS_REGISTRY.put(new Pair<>(TransactSqlExternalFieldTypes.BIGINT, ExtendedContentType.DOUBLE), DoubleResultSetReader::new);
		READERS_REGISTRY.put(new Pair<>(TransactSqlExternalFieldTypes.INT, ExtendedContentType.INTEGER), IntResultSetReader::new);
		// int and bigint columns both feed LONG fields through the same reader.
		READERS_REGISTRY.put(new Pair<>(TransactSqlExternalFieldTypes.INT, ExtendedContentType.LONG), LongResultSetReader::new);
		// The DOUBLE external type carries JDBC DOUBLE but the type name float, the same name as
		// FLOAT. It gets its own entries here and below.
		READERS_REGISTRY.put(new Pair<>(TransactSqlExternalFieldTypes.DOUBLE, ExtendedContentType.LONG), LongFromDoubleResultSetReader::new);
		// This is a narrowing from bigint to an INTEGER field; no range check happens at this
		// level.
		READERS_REGISTRY.put(new Pair<>(TransactSqlExternalFieldTypes.BIGINT, ExtendedContentType.INTEGER), IntFromLongResultSetReader::new);
		READERS_REGISTRY.put(new Pair<>(TransactSqlExternalFieldTypes.FLOAT, ExtendedContentType.DOUBLE), DoubleResultSetReader::new);
		// Both FLOAT and DOUBLE external types feed DOUBLE fields through the same double reader,
		// whichever one the descriptor resolves to.
		READERS_REGISTRY.put(new Pair<>(TransactSqlExternalFieldTypes.DOUBLE, ExtendedContentType.DOUBLE), DoubleResultSetReader::new);
		// numeric columns are registered only for DOUBLE fields. A numeric column feeding any
		// other content type falls back to the object reader.
		READERS_REGISTRY.put(new Pair<>(TransactSqlExternalFieldTypes.NUMERIC, ExtendedContentType.DOUBLE), DoubleResultSetReader::new);
		READERS_REGISTRY.put(new Pair<>(TransactSqlExternalFieldTypes.VARCHAR, ExtendedContentType.STRING), StringResultSetReader::new);
		// varchar and nvarchar feeding STRING fields share one reader.
		READERS_REGISTRY.put(new Pair<>(TransactSqlExternalFieldTypes.NVARCHAR, ExtendedContentType.STRING), StringResultSetReader::new);
		// The same float column type gets the float reader for FLOAT fields, but the double reader
		// above for DOUBLE fields.
		READERS_REGISTRY.put(new Pair<>(TransactSqlExternalFieldTypes.FLOAT, ExtendedContentType.FLOAT), FloatResultSetReader::new);
		// Temporal columns are registered only for OBJECT fields, and each temporal type has its
		// own reader.
		READERS_REGISTRY.put(new Pair<>(TransactSqlExternalFieldTypes.DATE, ExtendedContentType.OBJECT), DateResultSetReader::new);
		READERS_REGISTRY.put(new Pair<>(TransactSqlExternalFieldTypes.TIME, ExtendedContentType.OBJECT), TimeResultSetReader::new);
		READERS_REGISTRY.put(new Pair<>(TransactSqlExternalFieldTypes.DATETIME, ExtendedContentType.OBJECT), DateTimeResultSetReader::new);
		// datetime and datetime2 share JDBC TIMESTAMP but differ in type name, and they get
		// different readers.
		READERS_REGISTRY.put(new Pair<>(TransactSqlExternalFieldTypes.DATETIME2, ExtendedContentType.OBJECT), TimestampToInstantResultSetReader::new);
		// datetimeoffset uses the only reader in this table that comes from the Transact-SQL
		// reader package.
		READERS_REGISTRY.put(new Pair<>(TransactSqlExternalFieldTypes.DATETIME_OFFSET, ExtendedContentType.OBJECT), DateTimeOffsetResultSetReader::new);
		// Array content types are registered only with NVARCHAR. An array field read from a
		// varchar or any other column type falls back to the object reader.
		READERS_REGISTRY.put(new Pair<>(TransactSqlExternalFieldTypes.NVARCHAR, ExtendedContentType.INTEGER_ARRAY), JsonIntArrayResultSetReader::new);
		READERS_REGISTRY.put(new Pair<>(TransactSqlExternalFieldTypes.NVARCHAR, ExtendedContentType.LONG_ARRAY), JsonLongArrayResultSetReader::new);
		READERS_REGISTRY.put(new Pair<>(TransactSqlExternalFieldTypes.NVARCHAR, ExtendedContentType.DOUBLE_ARRAY), JsonDoubleArrayResultSetReader::new);
		READERS_REGISTRY.put(new Pair<>(TransactSqlExternalFieldTypes.NVARCHAR, ExtendedContentType.FLOAT_ARRAY), JsonFloatArrayResultSetReader::new);
		// String and object arrays share one reader class, parameterized by element class. The
		// cast gives each lambda the factory type the map stores.
		READERS_REGISTRY.put(new Pair<>(TransactSqlExternalFieldTypes.NVARCHAR, ExtendedContentType.STRING_ARRAY), (BaseResultSetReaderFactory) index -> new JsonObjectArrayResultSetReader(index, String.class));
		READERS_REGISTRY.put(new Pair<>(TransactSqlExternalFieldTypes.NVARCHAR, ExtendedContentType.OBJECT_ARRAY), (BaseResultSetReaderFactory) index -> new JsonObjectArrayResultSetReader(index, Object.class));
	}

	/**
	 * Resolves the corresponding {@link ASingleResultSetReader} based on the specified column type and expected type.
	 *
	 * @param externalFieldDesc Transact-Sql field type.
	 * @param localType ActivePivot Field type.
	 * @param jdbcIndex JDBC column index
	 * @return Corresponding {@link ASingleResultSetReader}
	 */
	public static ASingleResultSetReader resolveBaseReader(
			final ExternalFieldDescriptor externalFieldDesc,
			final IFieldType localType,
			final int jdbcIndex
	) {
		// The content type comes from the local field and the external type from the descriptor;
		// together they form the lookup key.
		final ExtendedContentType contentType = localType.getContentType();
		final ExternalFieldType externalFieldType = externalFieldDesc.resolveType();
		// A new Pair is built for each lookup. It matches a registered key only through equality,
		// not identity.
		final IntFunction<ASingleResultSetReader> readerProvider = READERS_REGISTRY.get(new Pair<>(externalFieldType, contentType));
		// Pairs with no entry, such as (TINYINT, INTEGER) or any pair starting with SMALLINT, get
		// the generic object reader instead of an error.
		if (null == readerProvider) {
			return new ObjectResultSetReader(jdbcIndex);
		} else {
			// Each call builds a new reader bound to the given index. For example, (INT, LONG)
			// with index 3 yields a LongResultSetReader for column 3.
			return readerProvider.apply(jdbcIndex);
		}
	}
}
