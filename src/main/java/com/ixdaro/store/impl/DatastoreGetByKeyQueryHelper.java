package com.ixdaro.store.impl;

import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.api.query.IPreparedGetByKeyQuery;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.query.ICompiledGetByKey;
import com.selsaren.store.query.impl.CompiledGetByKey;

import java.util.List;

/**
 * Helper class that builds a {@link IGetByKeyQueryBuilder} from either a {@link GetByKeyQuery} or a {@link IPreparedGetByKeyQuery}
 * executed against a given {@link IDatastoreVersion}.
 */
public class DatastoreGetByKeyQueryHelper {

	/** The version on which queries are run */
	protected final IDatastoreVersion datastoreVersion;

	/**
	 * Constructor.
	 *
	 * @param datastoreVersion the datastoreVersion to run the queries into.
	 */
	public DatastoreGetByKeyQueryHelper(IDatastoreVersion datastoreVersion) {
		this.datastoreVersion = datastoreVersion;
	}

	/**
	 * Compiles the given query, and returns a {@link IGetByKeyQueryBuilder.INeedDictionarizedValues} builder.
	 *
	 * @param query the {@link GetByKeyQuery} to continue with.
	 * @return An {@link IGetByKeyQueryBuilder.INeedDictionarizedValues} builder for this query.
	 */
	protected IGetByKeyQueryBuilder.INeedDictionarizedValues continueWithQuery(final GetByKeyQuery query) {
		// Compiled against the query metadata of this version's schema, so the query must refer to
		// tables and fields that exist there.
		final ICompiledGetByKey pq = CompiledGetByKey.compileGetByKeyQuery(
				this.datastoreVersion.getSchema().getQueryMetadata(),
				query);
		return toRunner(this.datastoreVersion, pq);
	}

	/**
	 * @param datastoreVersion the version to run the query into.
	 * @param query            a {@link IPreparedGetByKeyQuery} to convert.
	 * @return A queryRunner corresponding to the {@link IPreparedGetByKeyQuery}.
	 */
	protected static IGetByKeyQueryBuilder.INeedDictionarizedValues toRunner(final IDatastoreVersion datastoreVersion,
	                                                                         final IPreparedGetByKeyQuery query) {
		// A prepared query that is not an ICompiledGetByKey fails here with a ClassCastException.
		return PreparedGetByKeyQueryRunnerAdapter.build(datastoreVersion, (ICompiledGetByKey) query);
	}

	/**
	 * Implementation of {@link IGetByKeyQueryBuilder.INeedDictionarizedValues} running a compiled query in a given version.
	 */
	static class PreparedGetByKeyQueryRunnerAdapter implements IGetByKeyQueryBuilder.INeedDictionarizedValues {

		/**
		 * The initial query.
		 */
		private final ICompiledGetByKey query;

		/**
		 * The executed version.
		 */
		private final IDatastoreVersion datastoreVersion;

		/**
		 * Constructor.
		 *
		 * @param datastoreVersion the version to run the query into.
		 * @param query            the compiled query to run.
		 */
		public PreparedGetByKeyQueryRunnerAdapter(final IDatastoreVersion datastoreVersion,
		                                          final ICompiledGetByKey query) {
			this.datastoreVersion = datastoreVersion;
			this.query = query;
		}

		@Override
		public IGetByKeyQueryBuilder.IGetByKeyQueryRunner withKey(final List<Object> key) {
			// List.toArray returns a new array, so later changes to the list do not affect the
			// lookup.
			return withKey(key.toArray());
		}

		@Override
		public IGetByKeyQueryBuilder.IGetByKeyQueryRunner withKey(final Object... key) {
			// The lookup runs only when the returned runner is invoked, not here. The varargs
			// array is captured by reference, so a caller that changes it before running changes
			// the key.
			return () -> this.query.runInVersion(this.datastoreVersion, key);
		}

		@Override
		public IGetByKeyQueryBuilder.IGetByKeyQueryRunner withDictionarizedKey(final int[] keyIds) {
			// keyIds are dictionary ids, not raw key values. Execution is deferred and the array
			// is captured in the same way as in withKey.
			return () -> this.query.runInVersionWithDictionarizedKey(this.datastoreVersion, keyIds);
		}

		public static PreparedGetByKeyQueryRunnerAdapter build(IDatastoreVersion datastoreVersion, ICompiledGetByKey query) {
			return new PreparedGetByKeyQueryRunnerAdapter(datastoreVersion, query);
		}
	}
}
